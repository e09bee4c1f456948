package maux.widgets;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for Android's widget service, in place of Robolectric's: Android ignores an update for a
 * widget id that no widget holds, where Robolectric's AppWidgetManager throws. Registered in
 * robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class LenientAppWidgetManager extends ShadowAppWidgetManager
{
	@Implementation
	@Override
	protected void updateAppWidget(int appWidgetId, RemoteViews views)
	{
		if (getAppWidgetInfo(appWidgetId) != null)
			super.updateAppWidget(appWidgetId, views);
	}
}
