/*
 * Runs a face-verification pre-check. appendParams adds clientId and bizScene, and on a stat 0
 * reply onCallBack starts the faceVerify activity with the returned randomNum, packing in a
 * FaceVerifyResultReceiver that carries the listener. Any other stat, or a caller activity that is
 * gone, is reported straight to the listener.
 */
package com.evmerel.account.base.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evmerel.account.base.OnFaceVerifyResultListener;
import com.evmerel.account.base.resultreceiver.FaceVerifyResultReceiver;

import java.lang.ref.WeakReference;

/**
 * 人脸校验
 */
public class FaceVerifyCommand extends CommandBase {

    public final String clientId;
    public final String bizScene;
    public final OnFaceVerifyResultListener listener;
    /**
     * Held weakly so a pending command does not keep the caller's activity alive; the reference
     * may already be cleared when the reply arrives.
     */
    public final WeakReference<Activity> activityRef;

    public FaceVerifyCommand(String clientId, String bizScene, Activity activity, OnFaceVerifyResultListener listener) {
        this.clientId = clientId;
        this.bizScene = bizScene;
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    @Override
    public void appendParams(Bundle bundle) {
        bundle.putString("clientId", clientId);
        bundle.putString("bizScene", bizScene);
    }

    @Override
    public String getCommandId() {
        return "faceVerifyPreCheck";
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        // A missing stat reads as -1, which takes the error branch.
        int stat = result.getInt("stat", -1);
        String msg = result.getString("msg");
        if (stat == 0) {
            String randomNum = result.getString("randomNum");
            Activity activity = activityRef.get();
            WeakReference<Activity> activityRef1 = null;
            if (activity != null) {
                activityRef1 = new WeakReference<>(activity);
            }
            String clientId = this.clientId;
            String bizScene = this.bizScene;
            OnFaceVerifyResultListener listener = this.listener;
            // If the activity has been collected, no screen is started and the listener gets code
            // -2 with an empty third argument.
            if (activityRef1 == null || activityRef1.get() == null) {
                listener.faceVerifyResult(-2, "校验客户端异常", "");
            } else {
                // The receiver is packed into extra_bundle as a Parcelable, and the listener is
                // attached to it before packing.
                FaceVerifyResultReceiver resultReceiver = new FaceVerifyResultReceiver(null);
                resultReceiver.setResultListener(listener);
                Intent intent = new Intent("com.evmerel.account.faceVerify");
                Bundle bundleExtra = new Bundle();
                bundleExtra.putParcelable("result_receiver", resultReceiver);
                bundleExtra.setClassLoader(FaceVerifyResultReceiver.class.getClassLoader());
                intent.putExtra("extra_bundle", bundleExtra);
                intent.putExtra("clientId", clientId);
                intent.putExtra("bizScene", bizScene);
                intent.putExtra("randomNum", randomNum);
                // NEW_TASK lets the intent start outside the caller's task, and CLEAR_TOP drops
                // any activities above an existing instance of the target.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((Activity) activityRef1.get()).startActivity(intent);
            }
        } else {
            listener.faceVerifyResult(stat, msg, "");
        }
    }
}
