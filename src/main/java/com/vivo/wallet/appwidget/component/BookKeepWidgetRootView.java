/*
 * Hosts a launcher widget that binds to a bookkeeping service in its own package, gets data from
 * it through a callback, and shows either a default page or a paged set of cards with a dot
 * indicator. On attach, a worker thread registers a night-mode observer and binds the service. On
 * connect, the view registers its callback and broadcasts a data request; data that arrives is
 * posted to the UI thread and applied at once, or queued while the launcher is animating. Taps run
 * on a worker thread, open a page tagged with an f_spm value, broadcast a report, and rebind if
 * the service call fails. Host state codes set the visibility and animation flags, drain the queue
 * and check whether the binder is alive or the data is stale; detach reports dismissal and
 * unbinds.
 */
package com.vivo.wallet.appwidget.component;

import app.resource.ids.DimenIds;

import app.util.Logger;
import app.util.WalletUtils;
import app.util.WidgetUtils;

import app.util2.BlurManager;
import app.util2.LiveBlurUtils;
import app.util2.ScreenshotUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.evmerel.widget.common.IVivoWidgetBase;
import com.evmerel.widget.common.util.Logit;
import com.evmerel.widget.common.util.TraceUtils;
import com.evmerel.widget.common.util.detector.DetectManager;
import com.evmerel.widget.common.util.detector.DetectParam;
import com.evmerel.widget.common.util.detector.DetectParamBuilder;
import com.evmerel.widget.common.util.thread.HeavyWorkerThread;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vivo.wallet.appwidget.BookKeepDataCallback;
import com.vivo.wallet.appwidget.BookKeepWidgetInterface;
import com.vivo.wallet.appwidget.adapter.BookKeepPageAdapter;
import com.vivo.wallet.appwidget.bean.BookKeepInfo;
import com.vivo.wallet.appwidget.bean.IBookKeepData;
import com.vivo.wallet.appwidget.utils.SerializableStringMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The RemoteView annotation is what allows RemoteViews to inflate this class inside the host,
 * which then drives it through the IVivoWidgetBase callbacks below.
 */
@RemoteViews.RemoteView
public class BookKeepWidgetRootView extends ConstraintLayout implements IVivoWidgetBase {
    private static final String TAG = "BookKeepWidgetRootView";
    /**
     * Action of every broadcast built by sendViewEvent; the extras copied onto it say which kind
     * of event it is.
     */
    static final String REPORT_ACTION = "com.vivo.wallet.action.BOOK_KEEP_VIEW_EVENT";
    /**
     * Extra key whose value is either REQUEST_DATA_EVENT or DATA_REPORT_EVENT, set on each intent
     * passed to sendViewEvent.
     */
    private static final String EVENT_TYPE = "eventType";
    private static final String REFRESH_ALL = "refreshAll";
    private static final String DATA_REPORT_EVENT = "dataReport";
    private static final String REQUEST_DATA_EVENT = "requestData";
    private static final String PARAMS_APM = "params";
    private static final String PARAMS_EVENT_ID = "eventId";
    private static final String PARAMS_TRACE_EVENT = "traceEvent";
    static final String SPM_DEFAULT_DETAIL_PAGE = "29_58_234_257_226_20210810";
    static final String SPM_DEFAULT_EDIT_PAGE = "29_58_234_254_189_20210810";
    private static final String SPM_CLICK_LIST = "29_58_234_257_226_20210810";
    private static final String SPM_CLICK_REPORT = "29_58_234_255_356_20210810";
    private static final String SPM_CLICK_EDIT = "29_58_234_256_189_20210810";
    private static final String SPM_CLICK_EDIT_DEFAULT = "29_58_234_258_189_20210913";
    private static final String VIEW_ID = "2X1";
    /**
     * Values sent under PARAMS_EVENT_ID: CLICK_EVENT_ID once the service connects, CLICK_ACTIVE on
     * taps, and DISMISS_ACTIVE on detach.
     */
    private static final String CLICK_EVENT_ID = "00114|033";
    private static final String CLICK_ACTIVE = "593|001|01|033";
    private static final String DISMISS_ACTIVE = "593|001|07|033";

    private final Context context;
    // actions deferred while the launcher animation runs
    private final ConcurrentLinkedQueue<Runnable> mPendingActions = new ConcurrentLinkedQueue();
    /**
     * Handed to the service in onServiceConnected and removed in onDetachedFromWindow; it holds
     * this view only weakly.
     */
    private final BookKeepDataCallback callback = new WeakDataCallback(this);
    private BookKeepPageAdapter pageAdapter;
    private BookKeepWidgetInterface service;
    private BookKeepDefaultPageView defaultPageView;
    private BounceBackViewPager viewPager;
    private CircleIndicator circleIndicator;
    private BlurManager widgetHelper;
    /**
     * Set by onPageSelected; page 0 picks the list URL and edit tag in the click handlers, and the
     * index is reported as show_date.
     */
    private int currentPage = 0;
    private volatile boolean nightMode;
    /**
     * Starts true, so the default page counts as showing until updateBookKeepInfo calls
     * showDataPages; it is reported as atomic_status "0" or "1".
     */
    private boolean showingDefault = true;
    /**
     * Set by bindService and cleared by onServiceConnected or resetBinding, so a second bind
     * request is skipped while one is still pending.
     */
    boolean isBinding = false;
    /**
     * Android calls these methods on the main thread, so each one moves binder calls and
     * broadcasts onto HeavyWorkerThread.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            ServiceConnection.super.onBindingDied(name);
            Logit.d(TAG, "onBindingDied");
            // Clears service and the flag, so the next failed service call or liveness check
            // starts a fresh bind.
            BookKeepWidgetRootView.this.resetBinding();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logit.d(TAG, "onServiceConnected");
            // Connection arrived in time, so the bind timeout is cancelled and the binder is
            // wrapped as the service interface.
            BookKeepWidgetRootView.this.isBinding = false;
            BookKeepWidgetRootView.this.service = BookKeepWidgetInterface.BookKeepWidgetStub.asInterface(service);
            HeavyWorkerThread.getInstance().removeTask(BookKeepWidgetRootView.this.bindTimeoutTask);
            // Registering the callback first means it is in place before the data request is
            // broadcast; the report that follows carries size_style only.
            HeavyWorkerThread.getInstance().post(() -> {
                try {
                    BookKeepWidgetRootView.this.service.registerCallback(BookKeepWidgetRootView.this.callback);
                    Intent intent = new Intent();
                    intent.putExtra(EVENT_TYPE, REQUEST_DATA_EVENT);
                    BookKeepWidgetRootView.this.sendViewEvent(intent);
                    intent = new Intent();
                    intent.putExtra(EVENT_TYPE, DATA_REPORT_EVENT);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("size_style", VIEW_ID);
                    intent.putExtra(PARAMS_APM, new SerializableStringMap(params));
                    intent.putExtra(PARAMS_EVENT_ID, CLICK_EVENT_ID);
                    intent.putExtra(PARAMS_TRACE_EVENT, -1);
                    BookKeepWidgetRootView.this.sendViewEvent(intent);
                } catch (Exception e) {
                    Logit.e(TAG, "onServiceConnected error:", e);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logit.d(TAG, "onServiceDisconnected");
            // Dropping service makes isRemoteBinderAlive return false, so the next visible state
            // change rebinds.
            BookKeepWidgetRootView.this.resetBinding();
        }
    };
    /**
     * Set and cleared by host codes 40 and 41; while it is true, UI updates go into
     * mPendingActions instead of running.
     */
    private volatile boolean launcherAnimating = false;
    /**
     * The handler runs on the main looper, so onChange starts on the UI thread; the settings read
     * is moved to the worker thread.
     */
    private final ContentObserver nightModeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logit.d(TAG, "onChange selfChange=" + selfChange);
            WalletUtils.adjustDensity(BookKeepWidgetRootView.this.getContext());
            HeavyWorkerThread.getInstance().post(() -> {
                // The queued or posted lambda reads nightMode again when it runs, so a deferred
                // switch uses the latest value, not the one from this read.
                nightMode = WalletUtils.isNightMode(context);
                Logit.i(TAG, "ContentObserver mIsLauncherAnimation=" + launcherAnimating);
                if (launcherAnimating) {
                    mPendingActions.offer(() -> switchNightMode(nightMode));
                } else {
                    post(() -> switchNightMode(nightMode));
                }
            });
        }
    };
    /**
     * Set by codes 10 and 11; onWidgetStateChange refreshes only while it is true.
     */
    private volatile boolean widgetVisible = false;
    /**
     * Posted by bindService with a 1500 ms delay and removed in onServiceConnected; if it fires,
     * isBinding is cleared so a later bindService can try again.
     */
    private final Runnable bindTimeoutTask = new Runnable() {
        @Override
        public void run() {
            resetBinding();
        }
    };

    public BookKeepWidgetRootView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookKeepWidgetRootView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public String getWidgetDeepShortcutsData() {
        return null;
    }

    @Override
    public Bundle getWidgetExtraData(int key, Bundle widgetBundle) {
        Logger.debug(TAG, "getWidgetExtraData i " + key + " bundle " + widgetBundle);
        Bitmap bitmap = ScreenshotUtils.takeScreenShot(this.context, this, true);
        if (bitmap == null) {
            return null;
        }
        Bitmap mColorBitmap = null;
        try {
            try {
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                // Draws onto a new ARGB_8888 bitmap of the same size, because the clipping needs
                // an alpha channel outside the shape.
                mColorBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(mColorBitmap);
                Paint mPaint = new Paint();
                mPaint.setAntiAlias(true);
                // The path is filled first, and the screenshot is then drawn with SRC_IN, so only
                // the pixels inside the path keep their colour and everything else stays
                // transparent.
                mCanvas.drawPath(com.torviria.core.utils.OooO0O0_2.OooO0OO(bitmapWidth, bitmapHeight, LiveBlurUtils.getCornerRadius()), mPaint);
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                mCanvas.drawBitmap(bitmap, 0.0f, 0.0f, mPaint);
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "getWidgetExtraData  getG2RoundConerPath error = ", e);
                // Each recycle is guarded by isRecycled, so the screenshot is freed once whether
                // the clipping worked, failed or returned early.
                if (!bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
            if (!bitmap.isRecycled()){
                bitmap.recycle();
            }
            Logger.debug(TAG, "getWidgetExtraData  bitmap = " + mColorBitmap);
            if (mColorBitmap != null) {
                widgetBundle.putParcelable("widgetBitmap", mColorBitmap);
                return widgetBundle;
            } else {
                return null;
            }
        } finally {
            if (!bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logit.d(TAG, "onAttachedToWindow: ");
        DetectParam detectParam = new DetectParamBuilder().setBasePackage("com.vivo.wallet.appwidget").setBaseDetectorId(-1).setVersionCode(103500).setVersionName("1.0.3.5").setFFPMType(10128).setFFPMAnimType("10128_2").setFFPMViewDrawType("10128_3").setFFPMMemoryType("10128_4").build();
        DetectManager.getInstance().initDetector(this.context, detectParam, this);
        HeavyWorkerThread.getInstance().post(this::handleAttached);
        WalletUtils.adjustDensity(this.context);
        // A new BlurManager is made on every attach and released in onDetachedFromWindow, so a
        // re-attach does not reuse a released instance.
        this.widgetHelper = new BlurManager(getContext(), this);
        this.widgetHelper.registerListenersAsync();
        this.widgetHelper.dealRealTimeBlurring();
    }

    @Override
    public void updateWidgetId(int layoutId) {
    }

    @Override
    public void onCommandToWidgetExtra(int command, Bundle extraData) {
        DetectManager.getInstance().notifyCommandToWidgetExtra(command, extraData);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.widgetHelper != null) {
            this.widgetHelper.release();
            this.widgetHelper = null;
        }
        super.onDetachedFromWindow();
        Logit.d(TAG, "onDetachedFromWindow: ");
        DetectManager.getInstance().removeDetector(this.context, this);
        try {
            if (this.context != null) {
                // The observer registered in handleAttached is removed here, so a detached view
                // gets no more night-mode changes.
                this.context.getContentResolver().unregisterContentObserver(this.nightModeObserver);
            }
            if (this.service != null) {
                Intent intent = new Intent();
                intent.putExtra(EVENT_TYPE, DATA_REPORT_EVENT);
                HashMap<String, String> params = new HashMap<>();
                // show_date is reported only while data pages show, because currentPage means
                // nothing on the default page.
                if (!showingDefault) {
                    params.put("show_date", String.valueOf(currentPage));
                }
                params.put("size_style", VIEW_ID);
                params.put("atomic_status", showingDefault ? "0" : "1");
                intent.putExtra(PARAMS_APM, new SerializableStringMap(params));
                intent.putExtra(PARAMS_EVENT_ID, DISMISS_ACTIVE);
                intent.putExtra(PARAMS_TRACE_EVENT, 2);
                sendViewEvent(intent);
                // Unregistering comes after the dismiss broadcast, and both happen only when a
                // service is bound.
                this.service.unregisterCallback(this.callback);
            }
            if (this.context != null) {
                // Runs even when service is null; the error Android throws for a connection that
                // is not bound is caught below.
                this.context.unbindService(this.serviceConnection);
            }
        } catch (Exception e) {
            Logit.e(TAG, "onDetachedFromWindow error:", e);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Logit.d(TAG, "onFinishInflate");
        TraceUtils.traceBegin("trace_inflateView");
        DetectManager.getInstance().viewDrawDetect("viewDraw_inflateView", this, true, null);
        DetectManager.getInstance().runTimeDetectorBegin("runTime_inflateView", null);
        this.defaultPageView = findViewById(DimenIds.defaultPageViewId);
        this.defaultPageView.setOnClickListener(this::onDefaultPageClick);
        findViewById(DimenIds.openButtonId).setOnClickListener(this::onOpenClick);
        this.viewPager = findViewById(DimenIds.viewPagerId);
        this.circleIndicator = findViewById(DimenIds.indicatorId);
        // Starts at two dots; updateBookKeepInfo changes the count only when more than one page
        // arrives.
        this.circleIndicator.setCircleCount(2);
        this.circleIndicator.setFollowTouch(false);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                BookKeepWidgetRootView.this.circleIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                Logit.d(TAG, "onPageSelected position=" + position);
                BookKeepWidgetRootView.this.circleIndicator.onPageSelected(position);
                // Kept in step with the pager so the click handlers and reports, which run on the
                // worker thread, know which card is showing.
                BookKeepWidgetRootView.this.currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                BookKeepWidgetRootView.this.circleIndicator.onPageScrollStateChanged(state);
            }
        });
        DetectManager.getInstance().runTimeDetectorEnd("runTime_inflateView");
        TraceUtils.traceEnd();
    }

    @Override
    public void onWidgetColorChange(String style, Bundle widgetColor) {
        DetectManager.getInstance().notifyWidgetColorChange(style, widgetColor);
    }

    @Override
    public void onWidgetStateChange(int statusCode, Bundle widgetBundle) {
        Logit.i(TAG, "onWidgetStateChange statusCode=" + statusCode);
        DetectManager.getInstance().notifyWidgetStateChange(statusCode, widgetBundle);
        this.onWidgetStatusCode(statusCode);
        Logit.i(TAG, "mIsWidgetVisible=" + widgetVisible + ",mIsLauncherAnimation=" + launcherAnimating);
        // Example: code 41 while visible clears launcherAnimating, then refreshOnVisible drains
        // the queued updates and refreshWidgetState checks the binder on the worker thread.
        if (this.widgetVisible) {
            post(this::refreshOnVisible);
            HeavyWorkerThread.getInstance().post(this::refreshWidgetState);
        }
    }

    /**
     * Runs on the UI thread: a showDefault flag of 1, bad JSON or an empty list shows the default
     * page; otherwise the pager is filled from the JSON list.
     */
    public void updateBookKeepInfo(IBookKeepData bookKeepData) {
        if (bookKeepData.getShowDefault() == 1) {
            Logit.e(TAG, "updateBookKeepInfo showDefault is true");
            showDefaultPage();
            return;
        }
        List<BookKeepInfo> bookKeepInfoList = new ArrayList<>();
        try {
            // A parse error is logged and leaves the list empty, which the next check turns into
            // the default page.
            bookKeepInfoList.addAll(new Gson().<List<BookKeepInfo>>fromJson(bookKeepData.getData(), new TypeToken<List<BookKeepInfo>>() {
            }.getType()));
        } catch (Exception e) {
            Logger.infoWithThrowable(TAG, "getWidgetDataFromCache error:", e);
        }
        if (bookKeepInfoList.isEmpty()) {
            Logit.e(TAG, "updateBookKeepInfo bookKeepInfoList is null");
            showDefaultPage();
            return;
        }
        TraceUtils.traceBegin("trace_updateBookKeepInfo");
        DetectManager.getInstance().viewDrawDetect("viewDraw_updateBookKeepInfo", this, true, null);
        DetectManager.getInstance().runTimeDetectorBegin("runTime_updateBookKeepInfo", null);
        this.showDataPages();
        int pageSize = bookKeepInfoList.size();
        // Example: 3 items with 2 dots sets 3 dots; a single item leaves the count as it was,
        // since one page needs no indicator change.
        if (pageSize > 1 && pageSize != circleIndicator.getCircleCount()) {
            circleIndicator.setCircleCount(bookKeepInfoList.size());
            circleIndicator.setNightMode(nightMode);
        }
        // The adapter and its listener are created only once; later updates reuse it and refresh
        // its data.
        if (pageAdapter == null) {
            pageAdapter = new BookKeepPageAdapter(bookKeepInfoList, context);
            pageAdapter.setNightMode(nightMode);
            viewPager.setAdapter(pageAdapter);
            pageAdapter.setListener(new BookKeepPageAdapter.BookKeepPageListener() {
                @Override
                public void onCardClick() {
                    HeavyWorkerThread.getInstance().post(() -> {
                        try {
                            String url;
                            // Page 0 opens the bill list tagged SPM_CLICK_LIST, and any other page
                            // opens the month report tagged SPM_CLICK_REPORT; the same choice sets
                            // the reported spm.
                            if (currentPage == 0) {
                                url = WidgetUtils.getBillListUrl(context, service.isEnabled());
                                WalletUtils.jumpToDetailPage(context, getJumpUrl(url, SPM_CLICK_LIST), BookKeepWidgetRootView.this);
                            } else {
                                url = WidgetUtils.getMonthReportUrl(context, service.isEnabled());
                                WalletUtils.jumpToDetailPage(context, getJumpUrl(url, SPM_CLICK_REPORT), BookKeepWidgetRootView.this);
                            }
                            Intent intent = new Intent();
                            intent.putExtra(EVENT_TYPE, DATA_REPORT_EVENT);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("spm", currentPage == 0 ? SPM_CLICK_LIST : SPM_CLICK_REPORT);
                            if (!showingDefault) {
                                params.put("show_date", String.valueOf(currentPage));
                            }
                            params.put("size_style", VIEW_ID);
                            params.put("atomic_status", showingDefault ? "0" : "1");
                            params.put("btn_name", "0");
                            intent.putExtra(PARAMS_APM, new SerializableStringMap(params));
                            intent.putExtra(PARAMS_EVENT_ID, CLICK_ACTIVE);
                            intent.putExtra(PARAMS_TRACE_EVENT, 2);
                            sendViewEvent(intent);
                        } catch (Exception e) {
                            Logit.e(TAG, "onItemLeftClick error:", e);
                            // service.isEnabled() throws when service is null or the binder is
                            // dead, so a failed tap ends in a rebind and not in navigation.
                            bindService();
                        }
                    });
                }

                @Override
                public void onDetailClick() {
                    HeavyWorkerThread.getInstance().post(() -> {
                        try {
                            // The edit page is opened from every page; only the tracking tag
                            // depends on whether page 0 is showing.
                            String trackId = currentPage == 0 ? SPM_CLICK_EDIT_DEFAULT : SPM_CLICK_EDIT;
                            WalletUtils.jumpToDetailPage(context, getJumpUrl(WidgetUtils.getBookKeepEditUrl(context, service.isEnabled()), trackId), BookKeepWidgetRootView.this);
                            Intent intent = new Intent();
                            intent.putExtra(EVENT_TYPE, DATA_REPORT_EVENT);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("spm", trackId);
                            if (!showingDefault) {
                                params.put("show_date", String.valueOf(currentPage));
                            }
                            params.put("size_style", VIEW_ID);
                            params.put("atomic_status", showingDefault ? "0" : "1");
                            params.put("btn_name", "1");
                            intent.putExtra(PARAMS_APM, new SerializableStringMap(params));
                            intent.putExtra(PARAMS_EVENT_ID, CLICK_ACTIVE);
                            intent.putExtra(PARAMS_TRACE_EVENT, 2);
                            sendViewEvent(intent);
                        } catch (Exception e) {
                            Logit.e(TAG, "onItemRightClick error:", e);
                            bindService();
                        }
                    });
                }

                @Override
                public void onItemClick() {
                    HeavyWorkerThread.getInstance().post(() -> {
                        try {
                            WalletUtils.jumpToDetailPage(context, getJumpUrl(WidgetUtils.getBillListUrl(context, service.isEnabled()), SPM_DEFAULT_DETAIL_PAGE), BookKeepWidgetRootView.this);
                        } catch (Exception e) {
                            Logit.e(TAG, "onItemRightClick error:", e);
                            bindService();
                        }
                    });
                }
            });
        } else {
            // Night mode is set before refreshData, so the cards rebuilt from the new list use the
            // current theme.
            pageAdapter.setNightMode(nightMode);
            pageAdapter.refreshData(bookKeepInfoList);
        }
        DetectManager.getInstance().runTimeDetectorEnd("runTime_updateBookKeepInfo");
        TraceUtils.traceEnd();
    }

    /**
     * The service keeps this stub for as long as it is registered, so it holds the view only
     * through a WeakReference; once the view is collected, incoming data is dropped.
     */
    static class WeakDataCallback extends BookKeepDataCallback.DataCallbackStub {
        private final WeakReference<BookKeepWidgetRootView> viewRef;

        public WeakDataCallback(BookKeepWidgetRootView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onBookKeepData(IBookKeepData bookKeepData) throws RemoteException {
            // Binder callbacks arrive off the UI thread; postBookKeepInfo moves the work onto the
            // view's thread.
            BookKeepWidgetRootView view = viewRef == null ? null : viewRef.get();
            if (view != null) {
                view.postBookKeepInfo(bookKeepData);
            }
        }
    }

    /**
     * Only the default page or only the pager with its indicator is visible at a time, and
     * showingDefault tracks which one.
     */
    private void showDefaultPage() {
        showingDefault = true;
        defaultPageView.setVisibility(VISIBLE);
        viewPager.setVisibility(GONE);
        circleIndicator.setVisibility(GONE);
    }

    private void showDataPages() {
        showingDefault = false;
        defaultPageView.setVisibility(GONE);
        viewPager.setVisibility(VISIBLE);
        circleIndicator.setVisibility(VISIBLE);
    }


    /**
     * Opens the edit page from the default page with the transition anchored on defaultPageView,
     * then broadcasts a tap report with btn_name "1".
     */
    private void onDefaultPageClick(View view) {
        HeavyWorkerThread.getInstance().post(() -> {
            try {
                WalletUtils.jumpToDetailPage(context, getJumpUrl(WidgetUtils.getBookKeepEditUrl(context, service.isEnabled()), SPM_DEFAULT_EDIT_PAGE), defaultPageView);
                Intent intent = new Intent();
                intent.putExtra(EVENT_TYPE, DATA_REPORT_EVENT);
                HashMap<String, String> params = new HashMap<>();
                params.put("spm", SPM_DEFAULT_EDIT_PAGE);
                if (!showingDefault) {
                    params.put("show_date", String.valueOf(currentPage));
                }
                params.put("size_style", VIEW_ID);
                params.put("atomic_status", showingDefault ? "0" : "1");
                params.put("btn_name", "1");
                intent.putExtra(PARAMS_APM, new SerializableStringMap(params));
                intent.putExtra(PARAMS_EVENT_ID, CLICK_ACTIVE);
                intent.putExtra(PARAMS_TRACE_EVENT, 2);
                sendViewEvent(intent);
            } catch (Exception e) {
                Logit.e(TAG, "onClick error:", e);
                bindService();
            }
        });
    }

    /**
     * The open button goes to the bill list tagged SPM_DEFAULT_DETAIL_PAGE and sends no report,
     * unlike the other tap handlers.
     */
    private void onOpenClick(View view) {
        HeavyWorkerThread.getInstance().post(() -> {
            try {
                WalletUtils.jumpToDetailPage(context, getJumpUrl(WidgetUtils.getBillListUrl(context, service.isEnabled()), SPM_DEFAULT_DETAIL_PAGE), this);
            } catch (Exception e) {
                Logit.e(TAG, "onClick error:", e);
                bindService();
            }
        });
    }

    /**
     * Adds spm to the target URL as the f_spm query parameter, so the opened page can tell which
     * part of the widget was tapped.
     */
    private String getJumpUrl(String oldUrl, String spm) {
        Map<String, String> map = new HashMap<>();
        map.put("f_spm", spm);
        String newUrl = WalletUtils.appendQueryParams(oldUrl, map);
        Logit.d(TAG, "getJumpUrl url=" + newUrl);
        return newUrl;
    }


    /**
     * Copies every extra of the given intent onto a new REPORT_ACTION intent, so callers build
     * only the payload.
     */
    private void sendViewEvent(Intent intent) {
        Intent viewEventIntent = new Intent(REPORT_ACTION);
        viewEventIntent.putExtras(intent);
        viewEventIntent.setPackage("com.vivo.wallet.appwidget");
        // Delivery is limited to this package, and only receivers that hold the named permission
        // get the broadcast.
        context.sendBroadcast(viewEventIntent, "com.vivo.wallet.widget.permission.UPDATE_BOOK_KEEP_INFO");
    }


    /**
     * Shared by the timeout, disconnect, binding-died and unbind paths; cancelling the timeout
     * keeps a stale one from clearing a later bind.
     */
    private void resetBinding() {
        this.isBinding = false;
        this.service = null;
        HeavyWorkerThread.getInstance().removeTask(this.bindTimeoutTask);
    }

    /**
     * Synchronized with unbindService, because taps, state changes and attach can all call it from
     * worker tasks.
     */
    private synchronized void bindService() {
        Logit.d(TAG, "bind service");
        if (this.isBinding) {
            Logger.info(TAG, "Service is Binding, wait after bind success");
        } else {
            if (this.context != null) {
                // Drops any old connection and its state before binding again, so only one
                // connection is active at a time.
                unbindService();
                this.isBinding = true;
                Intent intent = new Intent();
                intent.setAction("com.vivo.wallet.appwidget.action.BOOK_KEEP_WIDGET_SERVICE");
                intent.setPackage(this.context.getPackageName());
                this.context.bindService(intent, this.serviceConnection, 1);
                // The timeout task is removed in onServiceConnected; if no connection arrives
                // within 1500 ms, it clears isBinding.
                HeavyWorkerThread.getInstance().postDelayed(this.bindTimeoutTask, 1500L);
            }

        }
    }

    private synchronized void unbindService() {
        Logit.d(TAG, "unbind service");
        if (this.context != null) {
            try {
                this.context.unbindService(this.serviceConnection);
            } catch (Exception e) {
                Logit.d(TAG, "unBindService: error:" + e);
            } finally {
                // Runs even when unbinding throws, so the state is cleared whether or not the
                // service was bound.
                this.resetBinding();
            }
        }
    }

    /**
     * A null service or any binder error counts as not alive, which makes refreshWidgetState
     * rebind.
     */
    private boolean isRemoteBinderAlive() {
        try {
            IBinder binder = service.asBinder();
            // Both checks must pass: the binder is still alive locally and it answers a ping.
            return binder.isBinderAlive() && binder.pingBinder();
        } catch (Exception e) {
            Logit.e(TAG, "isRemoteBinderAlive error:", e);
        }
        return false;
    }

    /**
     * Asks the service for new data when it was last fetched on an earlier day, or when the page
     * shown does not match the service's enabled flag.
     */
    private void requestUpdateIfNeeded() {
        try {
            long requestTime = this.service.getRequestTime();
            // True when the default page shows while the service is enabled, or data pages show
            // while it is disabled; for example showingDefault true and isEnabled true give true.
            boolean switchShowMode = showingDefault == service.isEnabled();
            // data was last requested before today and it is already past 5 o'clock
            boolean newDay = !DateUtils.isToday(requestTime) && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 5;
            if (newDay || switchShowMode) {
                Logit.d(TAG, "onWidgetStateChange need update");
                Intent intent = new Intent();
                intent.putExtra(EVENT_TYPE, REQUEST_DATA_EVENT);
                // refreshAll is true only for a display mismatch, so a plain new-day request sends
                // false.
                intent.putExtra(REFRESH_ALL, switchShowMode);
                sendViewEvent(intent);
            }
        } catch (Exception e) {
            Logit.e(TAG, "onWidgetStateChange error:", e);
            // Any failure in these binder calls is treated as a lost connection and triggers a
            // rebind.
            bindService();
        }
    }


    /**
     * Runs the actions queued during launcher animation on the UI thread, in the order they were
     * offered.
     */
    private void executePendingActions() {
        try {
            // poll removes each action before it runs, so no action runs twice; an exception stops
            // the loop and leaves later actions queued.
            for (Runnable action = mPendingActions.poll(); action != null; action = mPendingActions.poll()) {
                Logit.i(TAG, "executePendingAction pending task:" + action);
                action.run();
            }
        } catch (Exception e) {
            Logit.i(TAG, "executePendingAction error:", e);
        }

    }

    /**
     * Runs on the worker thread because both branches make binder calls or bind the service.
     */
    private void refreshWidgetState() {
        boolean isAlive = isRemoteBinderAlive();
        Logit.d(TAG, "onWidgetStateChange isAlive=" + isAlive);
        if (!isAlive) {
            bindService();
        } else {
            requestUpdateIfNeeded();
        }
    }

    // 10/11: widget shown/hidden, 40/41: launcher animation started/finished
    private void onWidgetStatusCode(int statusCode) {
        // Codes other than these four leave both flags unchanged.
        switch (statusCode) {
            case 10: {
                widgetVisible = true;
                break;
            }
            case 11: {
                widgetVisible = false;
                break;
            }
            case 40: {
                launcherAnimating = true;
                break;
            }
            case 41: {
                launcherAnimating = false;
                break;
            }
        }
    }


    /**
     * Called from the binder thread through WeakDataCallback; the decision to apply or defer
     * happens on the UI thread.
     */
    private void postBookKeepInfo(IBookKeepData data) {
        post(() -> handleBookKeepInfoUpdate(data));
    }

    /**
     * Launcher animation is checked on the UI thread, so an update arriving mid-animation waits in
     * mPendingActions until refreshOnVisible drains it.
     */
    private void handleBookKeepInfoUpdate(IBookKeepData data) {
        Logit.d(TAG, "onBookKeepInfoUpdate mIsLauncherAnimation=" + this.launcherAnimating);
        if (this.launcherAnimating) {
            this.mPendingActions.offer(() -> applyBookKeepInfo(data));
        } else {
            this.updateBookKeepInfo(data);
        }

    }

    /**
     * Queued form of updateBookKeepInfo, used when an update arrives while the launcher is
     * animating.
     */
    private void applyBookKeepInfo(IBookKeepData data) {
        this.updateBookKeepInfo(data);
    }

    /**
     * Each child is checked for null because this can be posted from the observer or from attach
     * before the children or the adapter exist.
     */
    private void switchNightMode(boolean isNightMode) {
        if (this.context == null) {
            Logit.i(TAG, "switchNightNode context null");
            return;
        }
        Logit.d(TAG, "isNightMode=" + isNightMode);
        if (defaultPageView != null) {
            defaultPageView.switchNightNode(this.nightMode);
        }
        if (pageAdapter != null) {
            pageAdapter.setNightMode(isNightMode);
            pageAdapter.notifyDataSetChanged();
        }
        if (circleIndicator != null) {
            circleIndicator.setNightMode(this.nightMode);
        }
    }

    /**
     * Runs on the worker thread after attach; unregistering first keeps repeated attaches from
     * registering the observer twice.
     */
    private void handleAttached() {
        if (this.context != null) {
            this.context.getContentResolver().unregisterContentObserver(this.nightModeObserver);
            this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor("vivo_nightmode_used"), false, this.nightModeObserver);
        }
        this.bindService();
        // Read after binding starts and before the theme is applied, so the first theme switch
        // uses the current setting.
        this.nightMode = WalletUtils.isNightMode(this.context);
        Logit.i(TAG, "onAttachedToWindow mIsLauncherAnimation=" + launcherAnimating);
        if (this.launcherAnimating) {
            this.mPendingActions.offer(this::applyNightModeLater);
        } else {
            post(this::applyNightMode);
        }
    }

    /**
     * Reads the field when it runs, not when it is posted, so it applies the latest value read by
     * the observer or by attach.
     */
    private void applyNightMode() {
        this.switchNightMode(this.nightMode);
    }

    /**
     * Same as applyNightMode, but queued in mPendingActions while the launcher animates.
     */
    private void applyNightModeLater() {
        this.switchNightMode(this.nightMode);
    }

    /**
     * Runs on the UI thread after a state change while the widget is visible; it drains the queue
     * only when no animation is running and always redraws the cards.
     */
    private void refreshOnVisible() {
        if (!launcherAnimating) {
            this.post(this::executePendingActions);
        }
        if (this.pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();
        }
    }
}
