package com.evmerel.widget.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the launcher's activity start booster, which speeds up starting an activity from a
 * widget view on the vendor launcher only: it starts the activity plainly with the given options.
 * A start that Android refuses throws, as Context.startActivity does.
 */
public final class ActivityStartBooster {
    private ActivityStartBooster() {
    }

    public static boolean startActivityBoost(Context context, Intent intent, View view, Bundle options) {
        context.startActivity(intent, options);
        return true;
    }
}
