// Stands in for the push SDK's (com.tencent.android.tpush) operation callback: the outcome of a
// push registration.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
