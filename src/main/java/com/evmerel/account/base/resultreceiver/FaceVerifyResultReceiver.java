package com.evmerel.account.base.resultreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.evmerel.account.base.OnFaceVerifyResultListener;

/**
 * Travels to the account app's face-verify screen, which sends the outcome back through it: the
 * result code, and msg and data in the bundle.
 */
public class FaceVerifyResultReceiver extends ResultReceiver {
    /**
     * Set after construction; results that arrive before it is set are dropped.
     */
    private OnFaceVerifyResultListener listener;

    /**
     * With a Handler, results are delivered on its thread; without one, on the thread that sends
     * them.
     */
    public FaceVerifyResultReceiver(Handler handler) {
        super(handler);
    }

    public void setResultListener(OnFaceVerifyResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            // A missing bundle gives null msg and data rather than an error.
            listener.faceVerifyResult(resultCode, resultData == null ? null : resultData.getString("msg"),
                    resultData == null ? null : resultData.getString("data"));
        }
    }
}
