/*
 * Hosts a widget's content in a transparent, titleless window and hands that window to SDKManager.
 * onCreate requires "widgetId" and "provider" extras and finishes without them. When a "resId"
 * extra is present, it inflates that layout into root_layout. The first attach calls
 * SDKManager.showWindow, and onDestroy calls closeWindow with the same extras. postTouchEvent and
 * postKeyEvent replay injected input on the UI thread.
 */
package com.evmerel.widget.common;

import app.widget.SDKManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evmerel.widget.common.util.VivoLog;

import widget.NightModeHelper;

public final class FullScreenActivity extends Activity {
    public static final String TAG = "FullScreenActivity";

    public Bundle extras;
    public int resId;
    public FrameLayout rootLayout;
    public boolean windowShown = false;
    public View childView;
    public int widgetId;
    public ComponentName provider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and attributes are set before super.onCreate and setContentView,
        // because requesting a feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.0f;
        // The OR keeps the existing flags. The first flag lets the transparent bar colors below
        // take effect, and FLAG_NOT_TOUCH_MODAL passes touches outside this window to the windows
        // behind it.
        attributes.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        super.onCreate(savedInstanceState);
        int transparent = getResources().getColor(android.R.color.transparent, getTheme());
        window.setNavigationBarColor(transparent);
        window.setStatusBarColor(transparent);
        VivoLog.d(TAG, "statusBarColor " + transparent + ";navigationBarColor " + transparent);
        setContentView(R.layout.layout);
        Intent intent = getIntent();
        windowShown = false;
        rootLayout = findViewById(R.id.root_layout);
        NightModeHelper.setNightMode(rootLayout, NightModeHelper.nightMode);
        try {
            if (intent == null || intent.getExtras() == null) {
                finish();
                return;
            }
            Bundle extras = intent.getExtras();
            // Both keys are checked, because getIntExtra would otherwise quietly return 0 as the
            // id.
            if (!extras.containsKey("widgetId") || !extras.containsKey("provider")) {
                finish();
                return;
            }
            widgetId = intent.getIntExtra("widgetId", 0);
            provider = intent.getParcelableExtra("provider");
            this.extras = intent.getExtras();
            if (intent.hasExtra("resId")) {
                // With attachToRoot true, inflate returns rootLayout itself, so childView is the
                // root and not the inflated layout's top view.
                resId = intent.getIntExtra("resId", Integer.MIN_VALUE);
                childView = LayoutInflater.from(this).inflate(resId, rootLayout, true);
            }
        } catch (Exception e) {
            VivoLog.e(TAG, "onCreate error", e);
            finish();
            return;
        }
        VivoLog.d(TAG, "onCreate resId " + resId + ";child is " + childView);
    }

    @Override
    public void onAttachedToWindow() {
        VivoLog.d(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        // The flag limits showWindow to the first attach of this instance.
        if (!windowShown) {
            SDKManager.getInstance().showWindow(this, rootLayout, extras);
            windowShown = true;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        VivoLog.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    public void onDestroy() {
        VivoLog.d(TAG, "onDestroy");
        super.onDestroy();
        // Passes the same extras object that showWindow received.
        SDKManager.getInstance().closeWindow(this, extras);
        windowShown = false;
    }

    @Override
    public void onStart() {
        VivoLog.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        VivoLog.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        VivoLog.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        VivoLog.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onRestart() {
        VivoLog.d(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    public void onResume() {
        VivoLog.d(TAG, "onResume");
        super.onResume();
    }

    /**
     * The event is dispatched later on the UI thread, so true is returned before any view has
     * handled it.
     */
    public boolean postTouchEvent(ComponentName appWidget, int id, final MotionEvent ev) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FullScreenActivity.this.dispatchTouchEvent(ev);
            }
        });
        return true;
    }

    public boolean postKeyEvent(ComponentName appWidget, int id, final KeyEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FullScreenActivity.this.dispatchKeyEvent(event);
            }
        });
        return true;
    }

    /**
     * Returns 0 if onCreate finished before reading the id.
     */
    public int getAppWidgetId() {
        return widgetId;
    }
}
