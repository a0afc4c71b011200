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
public class Widget3BtnProvider extends AppWidgetProvider {

    private static final String TAG = "Widget3BtnProvider";

    @Override
    public void onEnabled(Context context) {
        App.SystemLog(TAG, "WidgetSimpleProvider.onEnabled");
    }

    /**
     * Every widget id gets the same two click targets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        new AppPreferences(context);
        App.SystemLog(TAG, "Widget3BtnProvider.onUpdate");
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, CostInputActivity.class);
            // Launching an activity from a widget needs NEW_TASK. CLEAR_TASK works only together
            // with it and makes CostInputActivity the root of a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Both PendingIntents use request code 0 but target different activities, so they stay
            // distinct. Flag 0 reuses an existing matching PendingIntent unchanged.
            PendingIntent intentService = PendingIntent.getActivity(context, 0, intent, 0);
            PendingIntent openAppPending = PendingIntent.getActivity(context, 0,
                    new Intent(context, InitializeActivity.class), 0);
            // Get the layout for the App Widget and attach on-click listeners
            // to the buttons
            RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_3_btn);

            rViews.setOnClickPendingIntent(R.id.add_to_card, intentService);
            rViews.setOnClickPendingIntent(R.id.btn_lunch_app, openAppPending);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, rViews);
        }
    }
}
