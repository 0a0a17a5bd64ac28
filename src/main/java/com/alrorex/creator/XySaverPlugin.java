/*
 * Downloads a video over HTTP(S) on a background thread and inserts it into shared storage through
 * MediaStore under Movies/小圆创作, on API 29+ only. The entry is inserted as pending, filled from the
 * response stream, then marked not pending. On any failure the entry is deleted and the call
 * rejected. supported lets JS check the API level before calling saveVideo.
 */
package com.alrorex.creator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 小圆创作 · 保存成片到系统相册（MediaStore，Movies/小圆创作）。
 * 走 native HTTP 拉成片写入公共相册，保存即可在系统相册里看到。
 * 仅 Android 10+（API 29）。
 */
@CapacitorPlugin(name = "XySaver")
public class XySaverPlugin extends Plugin {

  @PluginMethod
  public void supported(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    call.resolve(ret);
  }

  /** 用 HTTP(S) 下载视频到 Movies/小圆创作 */
  @PluginMethod
  public void saveVideo(PluginCall call) {
    final String url = call.getString("url");
    final String name = call.getString("name", "小圆成片");
    if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
      call.reject("视频地址不正确");
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // RELATIVE_PATH and IS_PENDING need API 29, the same level supported reports.
      call.reject("unsupported", "UNSUPPORTED");
      return;
    }

    // Network and file I/O run off the calling thread, and the call is resolved or rejected from
    // this thread.
    new Thread(() -> {
      ContentResolver resolver = getContext().getContentResolver();
      Uri target = null;
      HttpURLConnection con = null;
      try {
        ContentValues cv = new ContentValues();
        // The millisecond suffix keeps names distinct; e.g. name "a b" becomes "a_b_<millis>.mp4".
        cv.put(MediaStore.Video.Media.DISPLAY_NAME, safe(name) + "_" + System.currentTimeMillis() + ".mp4");
        cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/小圆创作");
        // IS_PENDING 1 hides the entry from other apps until it is cleared after the copy.
        cv.put(MediaStore.Video.Media.IS_PENDING, 1);
        target = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        if (target == null) throw new Exception("无法写入相册");

        con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        int code = con.getResponseCode();
        // Any non-2xx status aborts, e.g. 404 / 100 = 4, and the catch then deletes the entry.
        if (code / 100 != 2) throw new Exception("下载失败（" + code + "）");

        try (InputStream in = con.getInputStream(); OutputStream out = resolver.openOutputStream(target)) {
          if (out == null) throw new Exception("无法写入相册");
          // Copies in 64 KiB chunks until read signals end of stream.
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }

        ContentValues clear = new ContentValues();
        clear.put(MediaStore.Video.Media.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the finished file.
        resolver.update(target, clear, null, null);

        JSObject ret = new JSObject();
        ret.put("saved", true);
        ret.put("uri", target.toString());
        call.resolve(ret);
      } catch (Exception e) {
        if (target != null) {
          // Removes the pending entry so a failed download leaves no partial file. A delete error
          // is ignored so the original message still reaches JS.
          try { resolver.delete(target, null, null); } catch (Exception ignore) { }
        }
        call.reject(e.getMessage() == null ? "保存失败" : e.getMessage());
      } finally {
        if (con != null) con.disconnect();
      }
    }).start();
  }

  /** 文件名去非法字符 */
  private static String safe(String s) {
    // Each run of path separators, wildcard or quote characters, whitespace and # becomes one "_".
    // For example, "my/clip 1" becomes "my_clip_1", and the result is cut to 40 characters.
    String r = s.replaceAll("[\\\\/:*?\"<>|\\s#]+", "_");
    // Reached only when name is passed as an empty string.
    if (r.isEmpty()) r = "小圆成片";
    return r.length() > 40 ? r.substring(0, 40) : r;
  }
}
