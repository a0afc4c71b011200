/*
 * Home-screen widget provider. On each update it gives every widget instance a layout with two
 * buttons: one opens CostInputActivity in a freshly cleared task, the other opens
 * InitializeActivity. Its other lifecycle callbacks only log.
 */
package com.meldeza.pf.recivers.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.CostInputActivity;
import com.meldeza.pf.activity.InitializeActivity;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetSimpleProvider extends AppWidgetProvider {

    private static final String TAG = "SimpleWidget";

    @Override
    public void onEnabled(Context context) {
        App.SystemLog(TAG, "WidgetSimpleProvider.onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        new AppPreferences(context);
        App.SystemLog(TAG, "WidgetSimpleProvider.onUpdate");
        // Each widget id gets its own RemoteViews, but the PendingIntents match for every id,
        // because request code 0 and identical intents resolve to the same PendingIntent.
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, CostInputActivity.class);
            // NEW_TASK is required when starting an activity from outside an activity, and
            // together with CLEAR_TASK it clears any existing task, so cost input starts on a
            // fresh stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Flags 0 reuses a matching existing PendingIntent rather than replacing it.
            PendingIntent intentService = PendingIntent.getActivity(context, 0, intent, 0);
            PendingIntent openAppPending = PendingIntent.getActivity(context, 0,
                    new Intent(context, InitializeActivity.class), 0);
            // Get the layout for the App Widget and attach on-click listeners
            // to the buttons
            RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_simple_widget);
            // These view ids must exist in app_widget_simple_widget, or the click bindings fail
            // when the layout is applied.
            rViews.setOnClickPendingIntent(R.id.add_to_card, intentService);
            rViews.setOnClickPendingIntent(R.id.btn_lunch_app, openAppPending);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, rViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass onReceive dispatches widget broadcasts to onUpdate, onDeleted, onEnabled
        // and onDisabled, so dropping this call would stop those callbacks from running.
        super.onReceive(context, intent);
        App.SystemLog(TAG, "WidgetSimpleProvider.onReceive");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // No per-widget state is kept, so deleting a widget requires only this log entry.
        App.SystemLog(TAG, "WidgetSimpleProvider.onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        App.SystemLog(TAG, "WidgetSimpleProvider.onDisabled");
    }
}
