package com.alrorex.creator;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** 小圆创作 · 启动页：把三个原生插件交给 Capacitor 的 bridge。 */
public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge that creates the plugins and calls load().
    registerPlugin(XyPushPlugin.class);
    registerPlugin(XySaverPlugin.class);
    registerPlugin(XySharePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
