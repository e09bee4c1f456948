/*
 * Checks the widget provider through the HomeScreen helpers: how placing a widget schedules the
 * alarm, what each tick draws, how the date bitmap is sized, and how the alarm behaves when
 * widgets are removed. RestartProcess wipes the provider's static fields between steps, to show
 * that themes and alarm handling come back from saved preferences and the system's records.
 */
package maux.widgets;

import static maux.widgets.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DigitalClockWidgetProviderTest
{
	@Test
	public void PlacingAWidgetSchedulesTheOneSecondAlarmAndDrawsTheFirstTheme() throws Exception
	{
		PlaceWidget(1);

		ScheduledAlarm alarm = Alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The alarm repeats every 1000 ms.
		assertEquals(1000, alarm.interval);
		assertEquals(DigitalClockWidgetProvider.WIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(R.layout.widget_layout_theme_1, Layout(1));
	}

	@Test
	public void EachTickShowsTheTimeInTheSavedThemeOnEveryWidgetAndBlinksTheSeparator() throws Exception
	{
		// Theme index 3 is saved before placing, so even the first updates must draw theme 3
		// digits.
		SettingsActivity.SavePreferences(App(), SettingsActivity.SELECTED_THEME_KEY, 3);
		PlaceWidget(1);
		PlaceWidget(2);

		boolean[] separatorSeen = new boolean[2];
		// Loops until one even and one odd second have been seen. Sleeping 300 ms gets both within
		// a few seconds. At 12:05:08 the separator is VISIBLE, and at 12:05:09 it is INVISIBLE.
		while (!separatorSeen[0] || !separatorSeen[1])
		{
			Date time = TickAt();
			for (int widgetId : new int[] { 1, 2 })
			{
				AssertShowsTime(widgetId, 3, time);
				View separator = Widgets().getViewFor(widgetId).findViewById(R.id.separator);
				assertEquals(time.getSeconds() % 2 == 0 ? View.VISIBLE : View.INVISIBLE, separator.getVisibility());
			}
			separatorSeen[time.getSeconds() % 2] = true;
			Thread.sleep(300);
		}
		assertEquals("digit_separator_theme_3", Name(Shows(1, R.id.separator)));
	}

	@Test
	public void WithinFiveUpdatesTheDateBitmapTakesTheWidgetInfoSize() throws Exception
	{
		PlaceWidget(1);
		// Ticks at most five times and stops once a bitmap appears. If none appears, the null
		// bitmap fails the test below.
		for (int i = 0; i < 5 && DateBitmap(1) == null; i++)
			Tick();

		AppWidgetProviderInfo info = AppWidgetManager.getInstance(App()).getAppWidgetInfo(1);
		Bitmap date = DateBitmap(1);
		assertEquals(info.minWidth, date.getWidth());
		assertEquals(info.minHeight, date.getHeight());
	}

	@Test
	public void AfterAProcessRestartTheNextTickDrawsTheSavedTheme() throws Exception
	{
		PlaceWidget(1);
		RestartProcess();
		// The theme is saved only after the restart, so the tick must read it from preferences and
		// not from a cached theme.
		SettingsActivity.SavePreferences(App(), SettingsActivity.SELECTED_THEME_KEY, 3);

		AssertShowsTime(1, 3, TickAt());
	}

	@Test
	public void OnlyRemovingTheLastWidgetCancelsTheAlarmEvenAfterAProcessRestart() throws Exception
	{
		PlaceWidget(1);
		PlaceWidget(2);
		RemoveWidget(1);
		assertEquals(1, Alarms().getScheduledAlarms().size());

		RestartProcess();
		RemoveWidget(2);
		// Passing this assertion requires the provider to cancel the scheduled alarm even though
		// its static alarm manager and PendingIntent are gone.
		assertTrue(Alarms().getScheduledAlarms().isEmpty());
	}

	/** Clears the provider's static state, as a new process would, while the alarm and widgets stay. */
	static void RestartProcess()
	{
		// Only the provider's statics are reset. The shadows that hold the scheduled alarm and the
		// bound widgets keep their state.
		ReflectionHelpers.setStaticField(DigitalClockWidgetProvider.class, "CurrentTheme", new Theme());
		ReflectionHelpers.setStaticField(DigitalClockWidgetProvider.class, "Themes", new ArrayList<Theme>());
		ReflectionHelpers.setStaticField(DigitalClockWidgetProvider.class, "almManager", null);
		ReflectionHelpers.setStaticField(DigitalClockWidgetProvider.class, "pendingIntent", null);
	}

	/** Ticks once within one second, and returns that second. */
	static Date TickAt() throws Exception
	{
		// Retries until the tick begins and ends in the same wall-clock second, so the returned
		// Date is the second the provider drew. A tick from 10:00:00.950 to 10:00:01.020 is
		// retried.
		while (true)
		{
			Date before = new Date();
			Tick();
			if (new Date().getTime() / 1000 == before.getTime() / 1000)
				return before;
		}
	}

	static void AssertShowsTime(int widgetId, int digitsTheme, Date time)
	{
		// Uses local time. 09:47 gives digits 0, 9, 4, 7 and expected names such as
		// digit_0_theme_3.
		int[] digits = { time.getHours() / 10, time.getHours() % 10, time.getMinutes() / 10, time.getMinutes() % 10 };
		int[] views = { R.id.Hour_digit_1, R.id.Hour_digit_2, R.id.Minute_digit_1, R.id.Minute_digit_2 };
		for (int i = 0; i < 4; i++)
			assertEquals("digit_" + digits[i] + "_theme_" + digitsTheme, Name(Shows(widgetId, views[i])));
		int hourDigit1 = Widgets().getViewFor(widgetId).findViewById(R.id.Hour_digit_1).getVisibility();
		// A leading hour zero keeps its digit image but must be INVISIBLE.
		assertEquals(digits[0] == 0 ? View.INVISIBLE : View.VISIBLE, hourDigit1);
	}
}
