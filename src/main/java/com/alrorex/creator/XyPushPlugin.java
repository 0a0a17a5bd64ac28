/*
 * Bridges the TIMPush SDK to the JS side: it registers and unregisters push, checks and requests
 * notification permission, opens the system settings, and delivers notification clicks. A single
 * static listener is attached to the push manager at most once per process. That happens either in
 * register or in load, when the "registered" flag saved by an earlier successful registration is
 * present. A click stores its ext in static pendingExt and fires a "click" event that carries no
 * data to the live instance. JS then pulls the ext with takeClick, which also covers a cold start
 * where no instance existed when the click happened.
 */
package com.alrorex.creator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.tencent.qcloud.tim.push.TIMPushCallback;
import com.tencent.qcloud.tim.push.TIMPushListener;
import com.tencent.qcloud.tim.push.TIMPushManager;

/**
 * 小圆创作 · 腾讯 TIMPush 推送 Capacitor 插件
 * ------------------------------------------------------------
 * 用法（前端 JS）：
 *   1. 登录后：XyPush.register({ sdkAppId, appKey }) → 取到 regId（推送设备号）。
 *   2. 监听通知栏点击：XyPush.addListener('click', cb)
 *   3. APP冷启动后：XyPush.takeClick() → 取走待处理的点击 ext
 */
@CapacitorPlugin(
  name = "XyPush",
  permissions = {
    // Android 13+ 通知授权
    @Permission(
      alias = "notifications",
      strings = { android.Manifest.permission.POST_NOTIFICATIONS }
    )
  }
)
public class XyPushPlugin extends Plugin {

    // SharedPreferences file that holds only the "registered" flag. The flag is written after
    // registerPush succeeds and removed after unRegisterPush succeeds, and load reads it to
    // reattach the listener.
    private static final String PREFS = "xy_push";

    // 待消费的 click 通知（冷启动后前端来要）
    private static String pendingExt = null;

    // One shared object, so listen() together with the listening flag keeps it from being added to
    // the push manager twice across plugin reloads.
    private static final TIMPushListener LISTENER = new TIMPushListener() {
        @Override
        public void onNotificationClicked(String ext) {
            // pendingExt is static so it outlives any plugin instance. A null ext is stored as ""
            // so takeClick can tell a click without ext ("") from no pending click (null).
            pendingExt = ext == null ? "" : ext;
            // 活着时直接推送，没活时由 takeClick 来要
            XyPushPlugin current = instance;
            if (current != null) {
                // The ext is left in pendingExt rather than sent in the event, so the JS handler
                // must call takeClick to read it. It stays there until that call.
                current.notifyListeners("click", new JSObject());
            }
        }
    };

    // Set by load and never cleared, so it points to the most recently loaded plugin.
    private static XyPushPlugin instance;
    // Read and set only inside the synchronized listen(). It is never reset, because unregister
    // does not remove the listener.
    private static boolean listening = false;

    private static synchronized void listen() {
        if (listening) return;
        TIMPushManager.getInstance().addPushListener(LISTENER);
        listening = true;
    }

    @Override
    public void load() {
        // Set before listen() so a click arriving after load reaches this instance.
        instance = this;
        // 若之前已注册过，重新挂上监听
        SharedPreferences sp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only reattaches the listener; registerPush is not called again here.
        if (sp.getBoolean("registered", false)) {
            listen();
        }
    }

    /** 注册推送 SDK + 取推送设备号（regId） */
    @PluginMethod
    public void register(PluginCall call) {
        // Defaults of 0 and "" make a missing option fall into the reject branch below.
        int sdkAppId = call.getInt("sdkAppId", 0);
        String appKey = call.getString("appKey", "");
        if (sdkAppId == 0 || appKey == null || appKey.isEmpty()) {
            call.reject("缺少推送配置");
            return;
        }
        // The listener is attached before registration starts and stays attached even if
        // registration fails.
        listen();
        Context ctx = getContext();
        TIMPushManager.getInstance().registerPush(ctx, sdkAppId, appKey, new TIMPushCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                // Persisting only on success means load and unregister see "registered" only after
                // registerPush actually succeeded.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("registered", true).apply();
                // 取设备号回传给前端
                TIMPushManager.getInstance().getRegistrationID(new TIMPushCallback<Object>() {
                    @Override
                    public void onSuccess(Object regId) {
                        JSObject ret = new JSObject();
                        // A null ID resolves as ""; any other object is turned into text with
                        // String.valueOf.
                        ret.put("regId", regId == null ? "" : String.valueOf(regId));
                        call.resolve(ret);
                    }

                    @Override
                    public void onError(int code, String msg, Object payload) {
                        call.reject("读取推送设备号失败：" + code + " " + msg);
                    }
                });
            }

            @Override
            public void onError(int code, String msg, Object payload) {
                call.reject("推送注册失败：" + code + " " + msg);
            }
        });
    }

    /** 取消推送 */
    @PluginMethod
    public void unregister(PluginCall call) {
        // Without the flag, the call resolves at once without touching the SDK.
        boolean had = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("registered", false);
        if (!had) { call.resolve(); return; }
        TIMPushManager.getInstance().unRegisterPush(new TIMPushCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                // The flag is removed only on success.
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("registered").apply();
                call.resolve();
            }

            @Override
            public void onError(int code, String msg, Object payload) {
                // A failure also resolves, with no error sent to JS. The flag stays set, so a
                // later unregister tries again.
                call.resolve();
            }
        });
    }

    private JSObject state() {
        JSObject o = new JSObject();
        // App-level notification switch; checkNotify, requestNotify and notifyResult all return
        // this same shape.
        o.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        return o;
    }

    /** 当前是否已开启通知权限（仅查询不弹窗） */
    @PluginMethod
    public void checkNotify(PluginCall call) {
        call.resolve(state());
    }

    /** 主动申请通知权限：Android 13+ 未授权时弹系统窗 */
    @PluginMethod
    public void requestNotify(PluginCall call) {
        // Runtime notification permission exists only on API 33+. Below that, or when the
        // permission is already granted, the call resolves with the current state and no dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                // Capacitor calls notifyResult with this same call once the user answers.
                requestPermissionForAlias("notifications", call, "notifyResult");
                return;
            }
        }
        call.resolve(state());
    }

    @PermissionCallback
    private void notifyResult(PluginCall call) {
        // Resolves with the state re-read whether the user granted or denied, so JS checks enabled
        // instead of handling an error.
        call.resolve(state());
    }

    /** 跳出系统通知设置页（被拒后引导用户手动开） */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Context ctx = getContext();
        Intent intent;
        // API 26+ has a per-app notification settings screen; older versions get the app details
        // page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
        }
        // startActivity is called on a Context rather than through getActivity, and NEW_TASK lets
        // it start an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            // If the first screen cannot be opened, this falls back to the app details page. An
            // exception from this second start is not caught here.
            Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(fb);
        }
        // Resolves once the screen is started; whether the user changed anything is read later
        // through checkNotify.
        call.resolve();
    }

    /** 取走并清掉待消费的 click 通知 ext（冷启动被通知点击时用） */
    @PluginMethod
    public void takeClick(PluginCall call) {
        JSObject ret = new JSObject();
        String ext = pendingExt;
        // Take and clear: a second call returns ext null until the next click.
        pendingExt = null;
        ret.put("ext", ext);
        call.resolve(ret);
    }
}
