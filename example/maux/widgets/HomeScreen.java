/*
 * Drives the clock widget through a home screen's steps under Robolectric and prints what it
 * shows, and its static helpers repeat those steps for the tests. Widgets are bound in
 * Robolectric's widget shadow. Every broadcast or alarm is followed by idling the main looper, so
 * each helper returns only after the provider has handled it. Tick, Shows, Layout and DateBitmap
 * read a bound widget and the alarm that placing it schedules, so PlaceWidget must come first.
 */
package maux.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stands in for Android's home screen under Robolectric: it places the clock widget, lets its
 * configure screen choose a theme (-Dposition=0..3, or cancel), fires the app's alarm, taps a
 * digit and removes the widget, printing what the widget shows. The tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen
{
	/**
	 * Namespace of the android: attributes, used to read initialLayout and configure from the
	 * provider's meta-data XML.
	 */
	static final String ANDROID = "http://schemas.android.com/apk/res/android";

	/**
	 * Runs the Run test outside a build tool, printing each failure's trace and exiting with 0
	 * only if every test passed.
	 */
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(HomeScreen.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void Run() throws Exception
	{
		// Any value other than "cancel" must parse as an int, or Configure throws
		// NumberFormatException.
		String choice = System.getProperty("position", "0");
		int widgetId = PlaceWidget(1);
		System.out.println("Placed widget " + widgetId);

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(AppWidgetManager.getInstance(App()).getAppWidgetInfo(widgetId).configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		if (!Configure(configure, choice))
		{
			RemoveWidget(widgetId);
			System.out.println("Cancelled: widget removed, alarms left " + Alarms().getScheduledAlarms().size());
			return;
		}
		// Sleeping one second between ticks makes each tick fall in a new second, so the printout
		// shows the separator alternating.
		for (int i = 0; i < 6; i++)
		{
			Tick();
			PrintWidget(widgetId);
			Thread.sleep(1000);
		}
		System.out.println("Widget drawn to " + DrawWidget(widgetId));

		// The click fires the widget's tap intent, which Robolectric records instead of starting;
		// getNextStartedActivity takes it off that record.
		Widgets().getViewFor(widgetId).findViewById(R.id.Hour_digit_2).performClick();
		Intent tap = shadowOf(App()).getNextStartedActivity();
		System.out.println("Tap on Hour_digit_2 starts " + tap.getComponent().getClassName());
		// Moves to the next theme and wraps around, so choice "3" reopens the screen at position
		// "0". Its result is not checked here.
		Configure(tap, String.valueOf((Integer.parseInt(choice) + 1) % 4));
		Tick();
		PrintWidget(widgetId);

		RemoveWidget(widgetId);
		System.out.println("Widget removed, alarms left " + Alarms().getScheduledAlarms().size());
	}

	/** Opens the configure screen, chooses the gallery position or cancel, and returns whether the result was RESULT_OK. */
	static boolean Configure(Intent intent, String choice)
	{
		SettingsActivity activity = Open(intent);
		Gallery gallery = activity.findViewById(R.id.theme_gallery);
		System.out.println(((TextView) activity.findViewById(R.id.title_textView)).getText()
				+ ": gallery of " + gallery.getCount() + " themes, theme " + gallery.getSelectedItemPosition() + " selected");
		if (choice.equals("cancel"))
			activity.findViewById(R.id.cancel_btn).performClick();
		else
		{
			gallery.setSelection(Integer.parseInt(choice));
			activity.findViewById(R.id.select_btn).performClick();
		}
		// Any code other than RESULT_OK is printed as RESULT_CANCELED.
		int resultCode = shadowOf(activity).getResultCode();
		System.out.println((choice.equals("cancel") ? "Cancel" : "Select " + choice) + " returns "
				+ (resultCode == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED") + ", finishing " + activity.isFinishing());
		return resultCode == Activity.RESULT_OK;
	}

	/**
	 * All five views go through Shows, so each must be an ImageView. A missing drawable prints as
	 * no-image because Name(0) would throw.
	 */
	static void PrintWidget(int widgetId)
	{
		StringBuilder line = new StringBuilder("Tick: " + Name(Layout(widgetId)));
		for (int viewId : new int[] { R.id.Hour_digit_1, R.id.Hour_digit_2, R.id.separator, R.id.Minute_digit_1, R.id.Minute_digit_2 })
		{
			View view = Widgets().getViewFor(widgetId).findViewById(viewId);
			int image = Shows(widgetId, viewId);
			line.append(" ").append(image == 0 ? "no-image" : Name(image)).append(view.getVisibility() == View.VISIBLE ? "" : "(invisible)");
		}
		System.out.println(line + ", date bitmap " + (DateBitmap(widgetId) != null));
	}

	static String DrawWidget(int widgetId) throws Exception
	{
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(App()).getAppWidgetInfo(widgetId);
		View view = Widgets().getViewFor(widgetId);
		// Measuring with EXACTLY specs at the provider's minimum size, then laying out, gives the
		// view the size the bitmap has. Without both steps, draw would paint nothing.
		view.measure(View.MeasureSpec.makeMeasureSpec(info.minWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(info.minHeight, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, info.minWidth, info.minHeight);
		Bitmap bitmap = Bitmap.createBitmap(info.minWidth, info.minHeight, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory and overwrites any earlier file. For PNG,
		// compress ignores the quality of 100.
		File file = new File("target/widget.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	//----------------------------------------------------- the home screen's part, shared with the tests

	static Application App()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Fetches the shadow on every call, so the helpers always see the same widget registry that
	 * the provider writes to.
	 */
	static ShadowAppWidgetManager Widgets()
	{
		return shadowOf(AppWidgetManager.getInstance(App()));
	}

	static ShadowAlarmManager Alarms()
	{
		return shadowOf((AlarmManager) App().getSystemService(Context.ALARM_SERVICE));
	}

	static ComponentName Provider()
	{
		return new ComponentName(App(), DigitalClockWidgetProvider.class);
	}

	/** Starts the settings screen with the intent, as Android would. */
	static SettingsActivity Open(Intent intent)
	{
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Binds the widget id with the provider info that the receiver's meta-data names, then enables and updates it. */
	static int PlaceWidget(int widgetId) throws Exception
	{
		PackageManager pm = App().getPackageManager();
		XmlResourceParser xml = pm.getReceiverInfo(Provider(), PackageManager.GET_META_DATA)
				.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the first start tag, the root element, whose attributes hold the widget sizes,
		// layout and configure class.
		while (xml.next() != XmlPullParser.START_TAG) { }
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = Provider();
		// Resolves the attributes in the order of this array, so index 0 is minWidth and index 1
		// is minHeight, converted to pixels. A missing attribute gives 0.
		TypedArray size = App().getResources().obtainAttributes(Xml.asAttributeSet(xml),
				new int[] { android.R.attr.minWidth, android.R.attr.minHeight });
		info.minWidth = size.getDimensionPixelSize(0, 0);
		info.minHeight = size.getDimensionPixelSize(1, 0);
		size.recycle();
		info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
		info.configure = new ComponentName(App(), xml.getAttributeValue(ANDROID, "configure"));

		// Counted before binding, so ENABLED goes out only when this provider had no widget, then
		// UPDATE. This is the order Android uses for a first widget.
		boolean first = AppWidgetManager.getInstance(App()).getAppWidgetIds(Provider()).length == 0;
		Widgets().addBoundWidget(widgetId, info);
		if (first)
			SendToProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widgetId);
		SendToProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId);
		return widgetId;
	}

	/** Unbinds the widget id and tells the provider, with disabled too once no widget is left. */
	static void RemoveWidget(int widgetId)
	{
		((Map<?, ?>) ReflectionHelpers.getField(Widgets(), "widgetInfos")).remove(widgetId);
		SendToProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED, widgetId);
		if (AppWidgetManager.getInstance(App()).getAppWidgetIds(Provider()).length == 0)
			SendToProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED, widgetId);
	}

	static void SendToProvider(String action, int widgetId)
	{
		// The explicit component sends the broadcast only to this provider. Both the single id and
		// the id array are set, so handlers that read either one find the widget.
		App().sendBroadcast(new Intent(action).setComponent(Provider())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires the app's repeating alarm once through its own PendingIntent. */
	static void Tick() throws Exception
	{
		// Throws NullPointerException if nothing is scheduled. The alarm stays scheduled after
		// firing, so repeated ticks reuse it.
		Alarms().peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable resource that a view of the widget shows, or 0 for none. */
	static int Shows(int widgetId, int viewId)
	{
		ImageView view = Widgets().getViewFor(widgetId).findViewById(viewId);
		// The id is the one the shadow drawable records for the resource it was loaded from.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The layout that the widget's last update put on it. */
	static int Layout(int widgetId)
	{
		// Reads the shadow's private per-widget record. The widget must still be bound, since a
		// removed id yields no record to read layoutId from.
		Object widget = ((Map<?, ?>) ReflectionHelpers.getField(Widgets(), "widgetInfos")).get(widgetId);
		return ReflectionHelpers.getField(widget, "layoutId");
	}

	static Bitmap DateBitmap(int widgetId)
	{
		ImageView date = Widgets().getViewFor(widgetId).findViewById(R.id.date);
		// The date view is expected to hold a BitmapDrawable once set, and the cast fails
		// otherwise.
		return date.getDrawable() == null ? null : ((BitmapDrawable) date.getDrawable()).getBitmap();
	}

	static String Name(int resId)
	{
		// Gives the entry name alone, such as digit_3_theme_3, which the tests compare against. An
		// id of 0 throws Resources.NotFoundException.
		return App().getResources().getResourceEntryName(resId);
	}
}
