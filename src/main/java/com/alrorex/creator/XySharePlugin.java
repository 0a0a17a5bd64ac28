/*
 * Shares a piece of text. It first copies the text to the clipboard, then tries to send it
 * straight to one activity in the WECHAT package, and falls back to the system chooser. toWechat
 * resolves with mode "wechat", "chooser" or "copied" and never rejects. status reports whether the
 * WECHAT package is installed.
 */
package com.alrorex.creator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 小圆创作 · 微信分享（文字版「发给他」）。
 *  - 优先直接拉起微信分享面板（com.tencent.mm）。
 *  - 微信没装或拉起失败 → 回落到系统分享面板。
 *  - 全程把文案复制到剪贴板做兜底。
 */
@CapacitorPlugin(name = "XyShare")
public class XySharePlugin extends Plugin {

  private static final String WECHAT = "com.tencent.mm";

  /**
   * getPackageInfo throws NameNotFoundException when the package is absent, and that exception is
   * the whole check.
   */
  private boolean wechatInstalled() {
    try {
      getContext().getPackageManager().getPackageInfo(WECHAT, 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignore) {
      return false;
    }
  }

  /** 微信是否已安装 */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("wechat", wechatInstalled());
    call.resolve(ret);
  }

  /**
   * 唤起分享文案：先写剪贴板（兜底），再优先直拉微信；微信没装 → 回落系统分享面板。
   * 参数 text：要分享的整段文案。
   */
  @PluginMethod
  public void toWechat(PluginCall call) {
    // A missing text option shares "".
    final String text = call.getString("text", "");
    JSObject ret = new JSObject();

    // 0) 复制到剪贴板兜底
    try {
      // Any clipboard error is swallowed so sharing still goes ahead.
      ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm != null) {
        cm.setPrimaryClip(ClipData.newPlainText("小圆创作邀请", text));
      }
    } catch (Exception ignore) { /* 复制失败不阻断拉起 */ }

    // This one base intent serves both targets; the direct intent is a copy with a component set.
    Intent base = new Intent(Intent.ACTION_SEND);
    base.setType("text/plain");
    base.putExtra(Intent.EXTRA_TEXT, text);

    // 1) 微信装了 → 直接拉微信分享面板
    if (wechatInstalled()) {
      try {
        Intent wx = new Intent(base);
        // An explicit component skips the chooser. If that activity cannot be started,
        // startActivity throws and control falls through to the chooser.
        wx.setComponent(new ComponentName(WECHAT, "com.tencent.mm.ui.tools.ShareImgUI"));
        wx.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(wx);
        ret.put("mode", "wechat");
        call.resolve(ret);
        // Returning here keeps the chooser from opening as well.
        return;
      } catch (Exception ignore) { /* 拉起失败 → 回落系统面板 */ }
    }

    // 2) 微信没装或拉起失败 → 系统分享面板
    try {
      Intent chooser = Intent.createChooser(base, "发给他");
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(chooser);
      ret.put("mode", "chooser");
    } catch (Exception e) {
      // 3) 连面板都拉不起来 → 只剩复制兜底
      ret.put("mode", "copied");
    }
    // Always resolves. "copied" means neither activity started and only the clipboard copy, if it
    // succeeded, holds the text.
    call.resolve(ret);
  }
}
