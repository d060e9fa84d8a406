package com.evmerel.launcher2;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import launcher.appwidget.host.view.AnimWidgetHostView;

/**
 * Stand-in for the launcher's widget host view (com.evmerel.launcher2), in which the launcher
 * hosts each widget. Widgets find its onCommandToLauncherExtra(int, Bundle) by reflection, declared
 * on this class, and send the launcher commands through it; it records each command with its
 * bundle.
 */
public class LauncherAppWidgetHostView extends AnimWidgetHostView {
    private final List<Pair<Integer, Bundle>> commands = new ArrayList<>();

    public LauncherAppWidgetHostView(Context context, int appWidgetId, AppWidgetProviderInfo info) {
        super(context, appWidgetId, info);
    }

    public List<Pair<Integer, Bundle>> getCommands() {
        return new ArrayList<>(commands);
    }

    public void onCommandToLauncherExtra(int command, Bundle extras) {
        commands.add(Pair.create(command, extras));
    }
}
