package com.evmerel.account.base;

/**
 * Outcome of face verification.
 */
public interface OnFaceVerifyResultListener {
    /**
     * FaceVerifyResultReceiver passes its result code; msg and data are null when no bundle came
     * back.
     */
    void faceVerifyResult(int code, String msg, String data);
}
