// Stand-in for the Tencent TIMPush SDK, which no registry here serves: see TIMPushManager.
package com.tencent.qcloud.tim.push;

/** The answer to one push-service request. */
public interface TIMPushCallback<T> {
  void onSuccess(T data);

  void onError(int code, String msg, T data);
}
