// Stand-in for the Tencent TIMPush SDK, which no registry here serves: see TIMPushManager.
package com.tencent.qcloud.tim.push;

/** Told of push events on the device. */
public interface TIMPushListener {
  /** A pushed notification was clicked; ext is the payload it carried. */
  void onNotificationClicked(String ext);
}
