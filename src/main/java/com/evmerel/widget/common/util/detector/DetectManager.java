/*
 * Keeps process-wide detection state in one lazily created instance and decides whether frame,
 * view-draw and run-time detection may run. On the main thread, initDetector stores the
 * DetectParam, builds the FFPMCollectManager and may register a memory broadcast receiver, and it
 * records each decor view it is given by tag. removeDetector drops those tags and tears everything
 * down once none are left. The two notify methods set host visibility, loading, logging and
 * support flags from status codes and bundle keys, and hiding the host resets frame state and
 * force-completes a pending view-draw detection. Detection calls pass isDetectorSupport and the
 * visibility, loading and skip flags before reaching FrameDetector, ViewDrawDetector or
 * RunTimeDetector, and calls made while the host is hidden go to the collector instead.
 */
package com.evmerel.widget.common.util.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.view.View;

import com.evmerel.widget.common.util.Logit;
import com.evmerel.widget.common.util.thread.HeavyWorkerThread;
import com.evmerel.widget.common.util.thread.LightWorkerThread;
import com.evmerel.widget.common.util.thread.WidgetThreadPool;

import java.util.HashSet;
import java.util.Set;

public class DetectManager {
    public static final String TAG = "DetectManager";
    /**
     * This class only reads the flag, in destroyDetector, to decide whether to destroy
     * WidgetThreadPool.
     */
    public static boolean sHasInitThreadPool = false;
    public String mBasePackage;
    /**
     * -1 means no id is set. initDetector copies the id from DetectParam and destroyDetector
     * restores -1. It is part of every frame event tag built by makeEventTag.
     */
    public int mBaseDetectorId = -1;
    /**
     * Set from the hostDetectId bundle key, which gives -1 when the key is missing.
     */
    public int mHostDetectorId = -1;
    /**
     * destroyDetector destroys the matching worker thread only when its flag is true, then clears
     * both flags.
     */
    public volatile boolean mHasInitHeavy = false;
    public volatile boolean mHasInitLight = false;
    /**
     * Makes initDetector set up the parameters, collector and receiver only once, until
     * destroyDetector clears the flag.
     */
    public volatile boolean mHasInitDetector = false;
    /**
     * These four flags are written by the notify methods and cleared on destroy. Frame and
     * view-draw detection run only while mHostVisible is true and both mHostLoading and
     * mSkipDetect are false.
     */
    public volatile boolean mHostVisible = false;
    public volatile boolean mHostLoading = false;
    public volatile boolean mSkipDetect = false;
    public volatile boolean mDebugDetect = false;

    /**
     * Holds the tags of decor views registered through initDetector, as built by getDetectViewTag,
     * and a null view adds the empty string. Because this is a set, registering the same view
     * twice adds one entry, so a single removeDetector releases it.
     */
    public final Set<String> mDetectorsSet = new HashSet<>();

    /**
     * At most one view-draw detection is held. viewDrawDetect replaces it only after the previous
     * one has completed.
     */
    public ViewDrawDetector mViewDrawDetector;
    public RunTimeDetector mRunTimeDetector;
    public DetectParam mDetectParam;
    public FFPMCollectManager mFFPMCollectManager;

    /**
     * Set only by status 1000. When true, isDetectorSupport skips the ROM version check but still
     * needs mHostDetectSupport.
     */
    public boolean mForceEnableDetector = false;
    public boolean mHostDetectSupport = false;

    /**
     * Holder class: the JVM creates sInstance once, under the class-initialization lock, on first
     * access to Instance, so getInstance is lazy and needs no explicit locking.
     */
    private static final class Instance {
        public static final DetectManager sInstance = new DetectManager();
    }

    public static DetectManager getInstance() {
        return Instance.sInstance;
    }

    private DetectManager() {

    }

    /**
     * Sets Logit's global debug switch and has Logit recompute whether logging is on, as
     * setLogEnable does for the host switch.
     */
    public void setDebugOn(boolean debugOn) {
        Logit.sDebugOn = debugOn;
        Logit.checkLogEnable();
    }

    public String getBasePackage() {
        return mBasePackage;
    }

    public int getBaseDetectorId() {
        return mBaseDetectorId;
    }

    public int getHostDetectorId() {
        return mHostDetectorId;
    }

    public void setHasInitHeavy(boolean hasInitHeavy) {
        mHasInitHeavy = hasInitHeavy;
    }

    public void setHasInitLight(boolean hasInitLight) {
        mHasInitLight = hasInitLight;
    }

    public boolean isHostVisible() {
        return mHostVisible;
    }

    public boolean isHostLoading() {
        return mHostLoading;
    }

    public boolean isForceEnableDetector() {
        return mForceEnableDetector;
    }

    public boolean isHostDetectSupport() {
        return mHostDetectSupport;
    }

    public boolean isDebugDetect() {
        return mDebugDetect;
    }

    public boolean isSkipDetect() {
        return mSkipDetect;
    }

    /**
     * Unlike isRunOnUIThread, this throws instead of logging and returning false.
     */
    public void assertUIThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("DetectManager must run on UI Thread");
        }
    }

    /**
     * A thread without a Looper gets null from myLooper, which differs from the main Looper, so it
     * fails this check.
     */
    private boolean isRunOnUIThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Logit.e(TAG, "detect must run on UIThread");
            return false;
        }
        return true;
    }

    /**
     * The first call stores the parameters and may register the memory receiver, and later calls
     * only add the decor view's tag. dtParam must be non-null, because toString is called on it
     * before the init check.
     */
    public void initDetector(Context context, DetectParam dtParam, View decorView) {
        if (!isRunOnUIThread()) {
            return;
        }
        Logit.d(TAG, "initDetector dtParam-" + dtParam.toString() + ",mHasInitDetector:"
                + mHasInitDetector + ",decorView:" + decorView);
        if (!mHasInitDetector) {
            mDetectParam = dtParam;
            mBasePackage = dtParam.getBasePackage();
            mBaseDetectorId = dtParam.getBaseDetectorId();
            Logit.setBasePackage(mBasePackage);
            mFFPMCollectManager = new FFPMCollectManager(dtParam);
            mHasInitDetector = true;
            registerMemoryInfoReceiver(context);
        }

        // Added on every call, including the first, so every registered window shares the one set
        // of state counted here.
        mDetectorsSet.add(DetectorHelper.getDetectViewTag(decorView));
    }

    /**
     * Counts windows by tag, and the shared state is destroyed only when the last tag is removed.
     * Removing an unknown tag while the set is already empty runs destroyDetector again.
     */
    public void removeDetector(Context context, View decorView) {
        if (!isRunOnUIThread()) {
            return;
        }
        String viewTag = DetectorHelper.getDetectViewTag(decorView);
        Logit.d(TAG, "removeDetector view_tag:" + viewTag + ",mDetectorSize:" +
                mDetectorsSet.size() + ",decorView:" + decorView);
        mDetectorsSet.remove(viewTag);
        if (mDetectorsSet.isEmpty()) {
            destroyDetector(context);
        }
    }

    /**
     * unRegisterMemoryInfoReceiver reads mFFPMCollectManager, so it must run before that field is
     * nulled below.
     */
    private void destroyDetector(Context context) {
        Logit.d(TAG, "destroyDetector sHasInitThreadPool:" + sHasInitThreadPool
                + ",mHasInitHeavy:" + mHasInitHeavy
                + ",mHasInitLight:" + mHasInitLight);
        mBasePackage = null;
        mBaseDetectorId = -1;
        unRegisterMemoryInfoReceiver(context);
        // Each pool or worker thread is destroyed only if its flag shows it was started.
        if (sHasInitThreadPool) {
            WidgetThreadPool.destroy();
        }
        if (mHasInitHeavy) {
            HeavyWorkerThread.getInstance().destroy();
        }
        if (mHasInitLight) {
            LightWorkerThread.getInstance().destroy();
        }
        mHasInitHeavy = false;
        mHasInitLight = false;
        mHasInitDetector = false;
        mViewDrawDetector = null;
        mRunTimeDetector = null;
        mDetectParam = null;
        mFFPMCollectManager = null;
        mHostVisible = false;
        mHostLoading = false;
        mSkipDetect = false;
        mDebugDetect = false;
    }

    /**
     * Reads the bundle in two passes. In the first, the motion key sets visibility: 4 shows the
     * host, 8 hides it, 0 also copies loading, support and host id, and 20 or 21 take visibility
     * from the bundle. In the second, statuses 720 and 1000 set visibility and logging, and 1000
     * also sets loading and the force flag; both then update support and host id. Statuses 730 and
     * 740 set only the skip or debug flag, and any other status returns. A null bundle changes
     * nothing.
     */
    public void notifyWidgetStateChange(int status, Bundle bundle) {
        Logit.d(TAG, "notifyWidgetStateChange statusCode:" + status + ",bundle:" + bundle);
        if (bundle != null) {
            if (bundle.containsKey("motion")) {
                int motion = bundle.getInt("motion", -1);
                if (motion == 4) {
                    boolean active = true;
                    setHostVisible(active);
                } else if (motion == 8) {
                    setHostVisible(false);
                } else if (motion == 0) {
                    setHostVisible(bundle.getBoolean("hostVisible", false));
                    setHostLoading(bundle.getBoolean("hostLoading", false));
                    mHostDetectSupport = bundle.getBoolean("hostDetectSupport", false);
                    mHostDetectorId = bundle.getInt("hostDetectId", -1);
                } else if (motion == 20
                        || motion == 21) {
                    setHostVisible(bundle.getBoolean("hostVisible", false));
                }
            }
            if (bundle.containsKey("logEnable")) {
                setLogEnable(bundle.getBoolean("logEnable", false));
            }
            if (bundle.containsKey("hostLoading")) {
                setHostLoading(bundle.getBoolean("hostLoading", false));
            }
            // Missing keys default to false, so status 720 with no hostVisible key hides the host
            // and stops detection.
            if (status == 720) {
                setHostVisible(bundle.getBoolean("hostVisible", false));
                setLogEnable(bundle.getBoolean("logEnable", false));
            } else if (status == 1000) {
                setHostVisible(bundle.getBoolean("hostVisible", false));
                setLogEnable(bundle.getBoolean("logEnable", false));
                setHostLoading(bundle.getBoolean("hostLoading", false));
                mForceEnableDetector = bundle.getBoolean("forceEnableDetector", false);
            } else if (status == 730) {
                mSkipDetect = bundle.getBoolean("skipDetect", false);
                return;
            } else if (status == 740) {
                mDebugDetect = bundle.getBoolean("debugDetect", false);
                return;
            } else {
                return;
            }

            // Only statuses 720 and 1000 reach this point.
            mHostDetectSupport = bundle.getBoolean("hostDetectSupport", false);
            mHostDetectorId = bundle.getInt("hostDetectId", -1);
        }
    }

    /**
     * Handles 720, 730, 740 and 1000 as in notifyWidgetStateChange's second pass. In addition, 700
     * sets visibility, logging and loading, 710 sets only loading, and 20 or 21 set visibility and
     * logging. Only 700, 720 and 1000 go on to update host support and id, and the others return.
     */
    public void notifyCommandLauncherToWidget(int status, Bundle bundle) {
        Logit.d(TAG, "notifyCommandLauncherToWidget statusCode:" + status + ",bundle:" + bundle);
        if (status == 700) {
            if (bundle == null) {
                return;
            }
            setHostVisible(bundle.getBoolean("hostVisible", false));
            setLogEnable(bundle.getBoolean("logEnable", false));
            setHostLoading(bundle.getBoolean("hostLoading", false));
        } else if (status == 710) {
            if (bundle != null) {
                setHostLoading(bundle.getBoolean("hostLoading", false));
            }
            return;
        } else if (status == 720) {
            if (bundle == null) {
                return;
            }
            setHostVisible(bundle.getBoolean("hostVisible", false));
            setLogEnable(bundle.getBoolean("logEnable", false));
        } else if (status == 20 || status ==
                21) {
            if (bundle != null) {
                setHostVisible(bundle.getBoolean("hostVisible", false));
                setLogEnable(bundle.getBoolean("logEnable", false));
            }
            return;
        } else if (status == 1000) {
            if (bundle == null) {
                return;
            }
            setHostVisible(bundle.getBoolean("hostVisible", false));
            setLogEnable(bundle.getBoolean("logEnable", false));
            setHostLoading(bundle.getBoolean("hostLoading",  false));
            mForceEnableDetector = bundle.getBoolean("forceEnableDetector", false);
        } else if (status == 730) {
            if (bundle != null) {
                mSkipDetect = bundle.getBoolean("skipDetect", false);
            }
            return;
        } else if (status == 740) {
            if (bundle != null) {
                mDebugDetect = bundle.getBoolean("debugDetect", false);
            }
            return;
        } else {
            return;
        }

        // bundle is non-null here, because each status that reaches this point has already
        // returned on a null bundle.
        mHostDetectSupport = bundle.getBoolean("hostDetectSupport", false);
        mHostDetectorId = bundle.getInt("hostDetectId", -1);
    }

    private void setLogEnable(boolean logEnabled) {
        Logit.sHostLogEnable = logEnabled;
        Logit.checkLogEnable();
    }

    /**
     * Every false value, even a repeated one, resets frame state and force-completes an unfinished
     * view-draw detection, so a measurement in progress ends when the host is hidden.
     */
    private void setHostVisible(boolean active) {
        mHostVisible = active;
        if (!mHostVisible) {
            forceStopDetectOnHostInvisible();
        }
    }

    public void setHostLoading(boolean loading) {
        mHostLoading = loading;
    }

    private void forceStopDetectOnHostInvisible() {
        resetFrameState("forceStopDetectOnHostInvisible");
        if (mViewDrawDetector != null && !mViewDrawDetector.isCompleted()) {
            mViewDrawDetector.forceComplete();
        }
    }

    /**
     * Only from == 4 has an effect, and type is ignored.
     */
    public void notifyActive(int from, int type) {
        if (from == 4) {
            Logit.d(TAG, "notifyActive host visible");
            setHostVisible(true);
        }
    }

    /**
     * Only from == 8 has an effect.
     */
    public void notifyInactive(int from) {
        if (from == 8) {
            Logit.d(TAG, "notifyInactive host invisible");
            setHostVisible(false);
        }
    }

    public void notifyCommandToWidgetExtra(int statusCode, Bundle extras) {

    }

    public void notifyWidgetColorChange(String packageName, Bundle bundle) {

    }

    /**
     * Needs host support plus either the force flag or a ROM version of at least
     * DetectorConstant.ROM_VERSION_14_1. Example: host support true, force false and version 0
     * (from an unreadable property) give false.
     */
    public boolean isDetectorSupport() {
        return mHostDetectSupport && (mForceEnableDetector ||
                DetectorHelper.getRomVersionFloat() >= DetectorConstant.ROM_VERSION_14_1);
    }

    /**
     * report chooses whether a refusal is logged, and only frameDetectBegin asks for that.
     */
    private boolean supportDetector(boolean report) {
        if (isDetectorSupport()) {
            return true;
        }
        if (report) {
            Logit.w(TAG, "supportDetector hostDetectSupport:" + mHostDetectSupport + ",forceEnable:" +
                    mForceEnableDetector + ",romVersion:" + DetectorHelper.getRomVersionFloat());
        }
        return false;
    }

    public void resetFrameState(String from) {
        FrameDetector.getInstance().resetState(from);
    }

    /**
     * When the host is hidden, the call is not measured and is passed to the collector as a
     * background animation, even when needCollect is false. frameDetectEnd builds the same type-2
     * tag from the same event and base id.
     */
    public void frameDetectBegin(String event, boolean needCollect) {
        if (!isRunOnUIThread()) {
            return;
        }
        if (!supportDetector(true)) {
            return;
        }
        if (mHostVisible) {
            if (mHostLoading || mSkipDetect) {
                Logit.w(TAG, "frameDetectBegin skipped for loading:"
                        + mHostLoading + ",skip:" + mSkipDetect);
                return;
            }
            if (needCollect) {
                FrameDetector.getInstance().beginDetect(DetectorHelper.makeEventTag(2, event, mBaseDetectorId));
            }
        } else {
            Logit.e(TAG, "frameDetectBegin illegal frame-detect detectTag:" + event);
            if (mFFPMCollectManager != null) {
                mFFPMCollectManager.collectBackgroundAnimation(event, mDetectParam);
            }
        }
    }

    /**
     * Checks no visibility, loading or skip flags, so an end call reaches FrameDetector even when
     * its begin call was skipped.
     */
    public void frameDetectEnd(String event) {
        if (!isRunOnUIThread()) {
            return;
        }
        if (!supportDetector(false)) {
            Logit.w(TAG, "frameDetectEnd unSupportDetector");
            return;
        }
        FrameDetector.getInstance().endDetect(DetectorHelper.makeEventTag(2, event, mBaseDetectorId), mDebugDetect);
    }

    /**
     * Unsupported, loading or skipped calls all end in the single warning at the bottom. Calls
     * made while the host is hidden go to the collector as background view updates. With a visible
     * host and needCollect set, a new ViewDrawDetector is attached to detectView, unless the
     * previous one is still pending, in which case the request is dropped.
     */
    public void viewDrawDetect(String event, View detectView, boolean needCollect, Bundle bundle) {
        if (!isRunOnUIThread()) {
            return;
        }

        String errMsg;
        if (!supportDetector(false)) {
            errMsg = "viewDrawDetect unSupportDetector";
        } else {
            if (!mHostVisible) {
                Logit.e(TAG, "viewDrawDetect illegal view-draw detectTag:" + event);
                if (mFFPMCollectManager != null) {
                    mFFPMCollectManager.collectBackgroundViewUpdate(event, detectView, mDetectParam);
                }
                return;
            }

            Logit.d(TAG, "viewDrawDetect detectTag:" + event + ",needDetect:" + needCollect + ",detectedView:" + detectView);
            if (mHostLoading || mSkipDetect) {
                errMsg = "viewDrawDetect skipped for loading:" + mHostLoading + ",skip:" + mSkipDetect;
            } else {
                if (needCollect) {
                    if (mViewDrawDetector == null) {
                        mViewDrawDetector = new ViewDrawDetector(event,
                                1,
                                1);
                    } else {
                        if (!mViewDrawDetector.isCompleted()) {
                            Logit.d(TAG, "viewDrawDetect last detect <"
                                    + mViewDrawDetector.getDetectTag()
                                    + ">not complete,skip");
                            return;
                        }
                        mViewDrawDetector = new ViewDrawDetector(event,
                                1,
                                1);
                    }
                    mViewDrawDetector.attachTo(detectView, null);
                }
                return;
            }
        }
        Logit.w(TAG, errMsg);
    }

    /**
     * Checks support and memory in the same way as registration, so it tries to unregister only
     * when registration would have been attempted. An exception, such as one thrown for a receiver
     * that is not registered, is logged and not rethrown.
     */
    private void unRegisterMemoryInfoReceiver(final Context context) {
        if (mFFPMCollectManager != null && mFFPMCollectManager.isSupportFFPM()
                && mFFPMCollectManager.isMemoryEnable()) {
            LightWorkerThread.getInstance().runOnTaskThread(new Runnable() {
                @Override
                public void run() {
                    if (context != null) {
                        Context appCtx = context.getApplicationContext();
                        Logit.d(TAG, "unRegisterMemoryInfoReceiver appCtx:" + appCtx);
                        try {
                            appCtx.unregisterReceiver(mMemoryInfoReceiver);
                        } catch (Exception e) {
                            Logit.e(TAG, "unRegisterMemoryInfoReceiver exception:", e);
                        }
                    }
                }
            });
        } else {
            Logit.w(TAG, "unRegisterMemoryInfoReceiver memory-detect unsupported");
        }
    }

    /**
     * Called only from initDetector, after the collector is created, so mFFPMCollectManager is
     * non-null here. The receiver is registered on the application context with no sender
     * permission, and broadcasts are delivered through the light worker thread's handler, so
     * onReceive runs there rather than on the main thread.
     */
    private void registerMemoryInfoReceiver(final Context context) {
        if (mFFPMCollectManager.isSupportFFPM() && mFFPMCollectManager.isMemoryEnable()) {
            LightWorkerThread.getInstance().runOnTaskThread(new Runnable() {
                @Override
                public void run() {
                    if (context != null) {
                        Context appCtx = context.getApplicationContext();
                        // mBasePackage is read when the task runs, not when it is posted.
                        String memoryInfoAction = DetectorHelper.makeNotifyAction(mBasePackage);
                        IntentFilter receiverFilter = new IntentFilter(memoryInfoAction);
                        Logit.d(TAG, "registerMemoryInfoReceiver appCtx:" + appCtx + ",action:" + memoryInfoAction);
                        appCtx.registerReceiver(mMemoryInfoReceiver, receiverFilter, null,
                                LightWorkerThread.getInstance().getHandler(), DetectorHelper.getReceiverExportedFlag());
                    }
                }
            });
        } else {
            Logit.w(TAG, "registerMemoryInfoReceiver memory-detect unsupported");
        }
    }

    /**
     * Receives the broadcasts sent by DetectorHelper.notifyMemoryToDetector. The same instance is
     * passed to register and unregister, so the unregister matches.
     */
    public final BroadcastReceiver mMemoryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logit.d(TAG, "onReceive<--->memoryInfo");
            reportWidgetProcessMemoryInfo(intent);
        }
    };

    /**
     * Ignores intents without a MemoryInfo extra. Otherwise it logs the PSS values and forwards
     * the info to the collector if one still exists, since destroyDetector nulls it.
     */
    private void reportWidgetProcessMemoryInfo(Intent intent) {
        if (intent != null) {
            Debug.MemoryInfo memoryInfo = intent.getParcelableExtra("key_memory_info");
            if (memoryInfo != null) {
                Logit.d(TAG, "reportWidgetProcessMemoryInfo totalPss:" + memoryInfo.getTotalPss() + ","
                        + "nativePss:" + memoryInfo.nativePss + ",dalvikPss:" + memoryInfo.dalvikPss
                        + ",otherPss:" + memoryInfo.otherPss);
                intent.getBundleExtra("key_memory_bundle");
                if (mFFPMCollectManager != null) {
                    mFFPMCollectManager.collectWidgetProcessMemory(memoryInfo, mDetectParam);
                }
            }
        }
    }

    /**
     * Unlike the frame and draw paths, this has no thread, visibility, loading or skip check. Only
     * one run-time detection is open at a time, and a begin that arrives while the previous one is
     * incomplete is dropped.
     */
    public void runTimeDetectorBegin(String event, Bundle bundle) {
        if (!supportDetector(false)) {
            Logit.w(TAG, "runTimeDetectorBegin unSupportDetector");
            return;
        }

        if (mRunTimeDetector == null) {
            mRunTimeDetector = new RunTimeDetector();
        } else {
            if (!mRunTimeDetector.isCompleted()) {
                Logit.d(TAG, "runTimeDetectorBegin last detect <"
                        + mRunTimeDetector.getDetectTag() + ">not complete,skip");
                return;
            }
            mRunTimeDetector = new RunTimeDetector();
        }
        mRunTimeDetector.beginDetect(event, 1);
    }

    /**
     * Ends whatever detection is current, and does nothing when there is none yet.
     */
    public void runTimeDetectorEnd(String event) {
        if (!supportDetector(false)) {
            Logit.w(TAG, "runTimeDetectorEnd unSupportDetector");
            return;
        }
        if (mRunTimeDetector != null) {
            mRunTimeDetector.endDetect(event, mDebugDetect);
        }
    }
}
