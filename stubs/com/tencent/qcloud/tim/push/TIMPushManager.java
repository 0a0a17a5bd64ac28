// Stand-in for the Tencent TIMPush SDK, which no registry here serves. It stands for the push service and the
// device: registering makes this install a registration ID, which getRegistrationID hands back until
// unRegisterPush forgets it, and notificationClicked is the device's click on a pushed notification.
package com.tencent.qcloud.tim.push;

import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMPushManager {

  private static final int ERR_INVALID_PARAMETERS = 6017;
  private static final int ERR_NOT_REGISTERED = 6014;

  private static final TIMPushManager INSTANCE = new TIMPushManager();

  private final List<TIMPushListener> listeners = new CopyOnWriteArrayList<>();
  private volatile String registrationId;

  public static TIMPushManager getInstance() {
    return INSTANCE;
  }

  public void addPushListener(TIMPushListener listener) {
    listeners.add(listener);
  }

  public void registerPush(Context context, int sdkAppId, String appKey, TIMPushCallback<Object> callback) {
    if (context == null || sdkAppId <= 0 || appKey == null || appKey.isEmpty()) {
      callback.onError(ERR_INVALID_PARAMETERS, "invalid sdkAppId or appKey", null);
      return;
    }
    synchronized (this) {
      if (registrationId == null) registrationId = UUID.randomUUID().toString().replace("-", "");
    }
    callback.onSuccess(null);
  }

  public void getRegistrationID(TIMPushCallback<Object> callback) {
    String id = registrationId;
    if (id == null) callback.onError(ERR_NOT_REGISTERED, "not registered", null);
    else callback.onSuccess(id);
  }

  public void unRegisterPush(TIMPushCallback<Object> callback) {
    registrationId = null;
    callback.onSuccess(null);
  }

  /** The device: a click on a pushed notification that carried ext. */
  public void notificationClicked(String ext) {
    for (TIMPushListener l : listeners) l.onNotificationClicked(ext);
  }
}
