/*
 * Drives the app end to end under Robolectric: start() launches the activity named by the launcher
 * intent and keeps its Capacitor bridge, and each test then sends plugin calls through post().
 * post() hands the page's JSON message to the WebView's "androidBridge" handler. answer() runs the
 * main looper through await() until the last evaluated script names that call's callback id, then
 * parses the JSON argument inside it. data() and error() pick the resolved payload or the
 * rejection message, and sdkRegId() reads the push manager's current registration ID to check what
 * the plugin did.
 */
package com.alrorex.creator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qcloud.tim.push.TIMPushCallback;
import com.tencent.qcloud.tim.push.TIMPushManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app from its launcher intent, as Android does, and calls the plugins as the web page does: a message to
 * the WebView's "androidBridge" interface, answered through window.Capacitor.fromNative(...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public class AppTest {

  /**
   * Written as a JavaScript-style literal with unquoted keys and single quotes, which org.json's
   * lenient parser accepts when post() builds the options.
   */
  private static final String REGISTER = "{sdkAppId: 1400000001, appKey: 'key'}";
  /**
   * Spliced between single quotes in shared(), so it must not contain a single quote.
   */
  private static final String TEXT = "来小圆创作一起玩";

  private MainActivity activity;
  private Bridge bridge;
  /**
   * Numbers callback ids within one test instance; answer() finds a call's answer only by this id,
   * so ids must not repeat.
   */
  private int calls;

  @Before
  public void start() throws Exception {
    // Gives Robolectric's WebView a provider package and version, so a lookup of the current
    // WebView package during bridge start finds one instead of nothing.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context app = RuntimeEnvironment.getApplication();
    // Resolves the activity from the manifest's launcher entry rather than naming MainActivity, so
    // a wrong launcher entry fails every test; setup() runs create, start and resume.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    activity = (MainActivity) Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    bridge = activity.getBridge();
  }

  @Test
  public void startLoadsTheThreePlugins() {
    for (String name : new String[] {"XyPush", "XySaver", "XyShare"}) {
      // A non-null instance shows the bridge created the plugin object, not just knew its name.
      assertNotNull(name, bridge.getPlugin(name).getInstance());
    }
  }

  @Test
  public void registerResolvesTheRegIdOrRejects() throws Exception {
    String regId = data(call("XyPush", "register", REGISTER)).getString("regId");
    assertEquals(sdkRegId(), regId);
    // A missing appKey is rejected with the plugin's own message, while sdkAppId -1 reaches the
    // push manager, whose error code 6017 leads the rejection text.
    assertEquals("缺少推送配置", error(call("XyPush", "register", "{sdkAppId: 1400000001}")));
    assertTrue(error(call("XyPush", "register", "{sdkAppId: -1, appKey: 'key'}")).startsWith("推送注册失败：6017 "));
  }

  @Test
  public void unregisterCallsTheSdkOnlyWhenThisInstallRegistered() throws Exception {
    call("XyPush", "register", REGISTER);
    String regId = sdkRegId();
    // Wiping the plugin's "xy_push" preferences makes this install look as if it never registered;
    // unregister must still succeed but leave the push manager's ID untouched.
    activity.getSharedPreferences("xy_push", Context.MODE_PRIVATE).edit().clear().commit();
    assertTrue(call("XyPush", "unregister", "{}").getBoolean("success"));
    assertEquals(regId, sdkRegId());
    call("XyPush", "register", REGISTER);
    assertTrue(call("XyPush", "unregister", "{}").getBoolean("success"));
    assertNull(sdkRegId());
    assertFalse(activity.getSharedPreferences("xy_push", Context.MODE_PRIVATE).getBoolean("registered", false));
  }

  @Test
  public void requestNotifyAsksThenResolvesTheState() throws Exception {
    // Before any request, the shadow notification manager reports notifications as enabled.
    assertTrue(data(call("XyPush", "checkNotify", "{}")).getBoolean("enabled"));
    ShadowActivity shadow = shadowOf(activity);
    // Runs the deny case first, then the grant case, each through a full request and result.
    for (boolean granted : new boolean[] {false, true}) {
      // The device: notifications are on once the user grants them.
      shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(granted);
      // Posted without waiting, since this call is answered only after the permission result
      // arrives.
      String id = post("XyPush", "requestNotify", "{}");
      // Idles the main looper until the plugin's permission request shows up as a
      // started-for-result activity; its intent carries the requested names.
      Intent asked = await(shadow::getNextStartedActivityForResult).intent;
      // The activity marks its request open after starting it, on the plugins' thread: let that finish.
      CountDownLatch requested = new CountDownLatch(1);
      // A task queued after the marking on the same thread runs only once the marking has
      // finished, so the latch opening means the result below finds the request open.
      bridge.execute(requested::countDown);
      assertTrue(requested.await(10, TimeUnit.SECONDS));
      String[] permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, permissions);
      // Returns the result the way the system permission screen does: the names and their grant
      // codes in arrays of matching order.
      shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
              granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
      // The held call resolves with the state the notification manager now reports, false when
      // denied and true when granted.
      assertEquals(granted, data(answer(id)).getBoolean("enabled"));
    }
  }

  @Test
  public void openSettingsOpensNotificationSettingsElseAppDetails() throws Exception {
    // With activity checks off, every start succeeds, so the first page opened is the app's
    // notification settings.
    call("XyPush", "openSettings", "{}");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals("com.alrorex.creator", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    // A device without the notification settings page.
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.alrorex.creator"));
    ResolveInfo page = new ResolveInfo();
    page.activityInfo = new ActivityInfo();
    page.activityInfo.packageName = "com.android.settings";
    // Only the app-details page resolves; with checks on, the notification-settings start fails
    // and the plugin must fall back to that page, compared here by its package Uri.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, page);
    shadowOf(activity.getApplication()).checkActivities(true);
    call("XyPush", "openSettings", "{}");
    assertEquals(details.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void aClickReachesThePageAndIsTakenOnce() throws Exception {
    call("XyPush", "register", REGISTER);
    // The click listener stays open; its answer appears only when a click is delivered.
    String listener = post("XyPush", "addListener", "{eventName: 'click'}");
    // With no click pending, takeClick resolves without an ext field.
    assertFalse(data(call("XyPush", "takeClick", "{}")).has("ext"));
    // Acts as the device: every listener added to the push manager is told of the click and its
    // payload.
    TIMPushManager.getInstance().notificationClicked("{\"postId\":42}");
    assertTrue(answer(listener).getBoolean("success"));
    assertEquals("{\"postId\":42}", data(call("XyPush", "takeClick", "{}")).getString("ext"));
    // A taken click is cleared, so a second take finds nothing.
    assertFalse(data(call("XyPush", "takeClick", "{}")).has("ext"));
  }

  @Test
  public void saveVideoDownloadsIntoTheAlbumOrRejects() throws Exception {
    byte[] video = "mp4 bytes".getBytes();
    // Port 0 picks a free port; the server answers /film.mp4 with the bytes and any other path
    // with 404 and no body, since length -1 means none.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/film.mp4");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? video.length : -1);
      exchange.getResponseBody().write(found ? video : new byte[0]);
      exchange.close();
    });
    server.start();
    // Left open on purpose: each call appends a path, the closing quote and any further options.
    String base = "{url: 'http://127.0.0.1:" + server.getAddress().getPort();
    ShadowContentResolver store = shadowOf(activity.getContentResolver());
    Uri entry = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // With the counter at 0, the first insert gets id 1, matching entry, and the next gets id 2,
    // matching the deleted Uri checked below.
    store.setNextDatabaseIdForInserts(0);
    // Captures whatever the plugin writes to the first album entry.
    store.registerOutputStream(entry, written);
    try {
      assertTrue(data(call("XySaver", "supported", "{}")).getBoolean("supported"));
      JSONObject saved = data(call("XySaver", "saveVideo", base + "/film.mp4', name: '我的 成片'}"));
      assertTrue(saved.getBoolean("saved"));
      assertEquals(entry.toString(), saved.getString("uri"));
      assertArrayEquals(video, written.toByteArray());
      ContentValues values = store.getInsertStatements().get(0).getContentValues();
      // The space in the name becomes an underscore and digits are added before ".mp4".
      assertTrue(values.getAsString(MediaStore.Video.Media.DISPLAY_NAME).matches("我的_成片_\\d+\\.mp4"));
      assertEquals("Movies/小圆创作", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
      // The entry is inserted pending and then updated with is_pending 0 once the bytes are
      // written.
      assertEquals(0, (int) store.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

      // Only http-style URLs pass; an ftp URL is rejected before any download.
      assertEquals("视频地址不正确", error(call("XySaver", "saveVideo", "{url: 'ftp://127.0.0.1/film.mp4'}")));
      assertEquals("下载失败（404）", error(call("XySaver", "saveVideo", base + "/gone.mp4'}")));
      // The 404 download's entry, the second insert, is deleted, so a failed save leaves nothing
      // in the album.
      assertEquals(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/2"), store.getDeletedUris().get(0));
    } finally {
      // Stops the server even when an assertion fails, freeing the port at once.
      server.stop(0);
    }
  }

  @Test
  public void shareTellsOfWechatAndOpensItOrTheChooser() throws Exception {
    // No package "com.tencent.mm" is installed yet, so WeChat is reported absent.
    assertFalse(data(call("XyShare", "status", "{}")).getBoolean("wechat"));
    // A device where not even the chooser opens: the text is only copied.
    shadowOf(activity.getApplication()).checkActivities(true);
    shared("copied");
    shadowOf(activity.getApplication()).checkActivities(false);
    shared("chooser");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // The chooser wraps the send intent, whose text is the shared text.
    assertEquals(TEXT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));

    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    // Once the package is installed, status reports WeChat and toWechat opens its share screen
    // directly.
    shadowOf(activity.getPackageManager()).installPackage(wechat);
    assertTrue(data(call("XyShare", "status", "{}")).getBoolean("wechat"));
    shared("wechat");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.tencent.mm.ui.tools.ShareImgUI", started.getComponent().getClassName());
    assertEquals(TEXT, started.getStringExtra(Intent.EXTRA_TEXT));
  }

  private void shared(String mode) throws Exception {
    // Clearing first shows that each mode copies the text itself.
    activity.getSystemService(ClipboardManager.class).clearPrimaryClip();
    assertEquals(mode, data(call("XyShare", "toWechat", "{text: '" + TEXT + "'}")).getString("mode"));
    assertEquals(TEXT, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
  }

  /** The registration ID that the push service holds now, or null. */
  private static String sdkRegId() {
    // The one-element array lets the callback hand its value back; this works because the manager
    // calls back before getRegistrationID returns.
    String[] id = new String[1];
    TIMPushManager.getInstance().getRegistrationID(new TIMPushCallback<Object>() {
      @Override
      public void onSuccess(Object data) {
        id[0] = (String) data;
      }

      @Override
      public void onError(int code, String msg, Object data) { }
    });
    return id[0];
  }

  /** Posts a call as the page does and returns its callback id. */
  private String post(String plugin, String method, String options) throws Exception {
    // Pre-increment makes the first id "cb1".
    String id = "cb" + ++calls;
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options))
        .toString());
    return id;
  }

  private JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(post(plugin, method, options));
  }

  /** Waits for the answer that the page is handed for this call. */
  private JSONObject answer(String id) throws Exception {
    String js = await(() -> {
      String last = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
      // Matching the quoted id keeps "cb1" from matching an answer for "cb10".
      return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
    });
    // The script calls a function with the JSON answer as its single argument; the text between
    // the first '(' and the last ')' is that JSON.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    return answer.getJSONObject("data");
  }

  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /** Runs the main thread until found gives a value. */
  private static <T> T await(Supplier<T> found) throws InterruptedException {
    // Polls every 5 ms for up to 10 seconds, each pass first running queued main-thread work so
    // answers posted there are delivered.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = found.get();
      if (value != null) return value;
    }
    throw new AssertionError("timed out");
  }

  /** The device's service worker controller, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // A fresh controller that reports no settings and ignores the client, enough for WebView
      // setup to proceed.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }
}
