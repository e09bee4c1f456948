/*
 * Checks the configure screen through Robolectric: the title and the gallery start at the saved
 * theme, select saves the position and redraws the widget, and cancel or an invalid id finishes
 * the screen. It reuses the HomeScreen helpers and the provider test's TickAt and AssertShowsTime.
 */
package maux.widgets;

import static maux.widgets.DigitalClockWidgetProviderTest.*;
import static maux.widgets.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	static Intent ConfigureWidget(int widgetId)
	{
		// Targets the class directly, not the provider's configure component, so these tests work
		// without placing a widget first.
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(App(), SettingsActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}

	@Test
	public void ShowsTitleWithVersionAndTheGalleryAtTheSavedTheme()
	{
		SettingsActivity.SavePreferences(App(), SettingsActivity.SELECTED_THEME_KEY, 2);
		SettingsActivity activity = Open(ConfigureWidget(1));

		assertEquals("Maux Simple Digital Clock 1.0", ((TextView) activity.findViewById(R.id.title_textView)).getText().toString());
		Gallery gallery = activity.findViewById(R.id.theme_gallery);
		assertEquals(4, gallery.getCount());
		// The gallery starts at the saved index 2 rather than at 0.
		assertEquals(2, gallery.getSelectedItemPosition());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void SelectPutsTheLayoutThatTheNextTickDrawsAndReturnsTheWidgetId() throws Exception
	{
		PlaceWidget(1);
		// Gallery position to expected layout and digit theme. Position 2 gives the theme_4 layout
		// with theme 2 digits, and position 3 gives the theme_3 layout with theme 3 digits.
		int[] layouts = { R.layout.widget_layout_theme_1, R.layout.widget_layout_theme_2, R.layout.widget_layout_theme_4, R.layout.widget_layout_theme_3 };
		int[] digitsThemes = { 1, 2, 2, 3 };
		for (int position = 0; position < 4; position++)
		{
			SettingsActivity activity = Open(ConfigureWidget(1));
			((Gallery) activity.findViewById(R.id.theme_gallery)).setSelection(position);
			activity.findViewById(R.id.select_btn).performClick();

			assertEquals(position, SettingsActivity.GetPreferences(App(), SettingsActivity.SELECTED_THEME_KEY));
			// The layout changes as soon as select is pressed, before any tick. The second check
			// at the end of the loop shows that a tick keeps it.
			assertEquals(layouts[position], Layout(1));
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			// The default of -1 makes a result without the widget id fail the test.
			assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			assertTrue(activity.isFinishing());
			AssertShowsTime(1, digitsThemes[position], TickAt());
			assertEquals(layouts[position], Layout(1));
		}
	}

	@Test
	public void CancelReturnsCanceledAndFinishes()
	{
		SettingsActivity activity = Open(ConfigureWidget(1));
		activity.findViewById(R.id.cancel_btn).performClick();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void AnInvalidWidgetIdFinishes()
	{
		// With an invalid id, the activity finishes during setup without any button being pressed.
		assertTrue(Open(ConfigureWidget(AppWidgetManager.INVALID_APPWIDGET_ID)).isFinishing());
	}

	@Test
	public void TappingADigitOpensSettingsWhereSelectChangesTheTheme() throws Exception
	{
		PlaceWidget(1);
		// Tapping a digit only records the settings intent. Opening it is left to the test.
		Widgets().getViewFor(1).findViewById(R.id.Minute_digit_2).performClick();
		Intent tap = shadowOf(App()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), tap.getComponent().getClassName());

		SettingsActivity activity = Open(tap);
		((Gallery) activity.findViewById(R.id.theme_gallery)).setSelection(3);
		activity.findViewById(R.id.select_btn).performClick();

		assertEquals(3, SettingsActivity.GetPreferences(App(), SettingsActivity.SELECTED_THEME_KEY));
		AssertShowsTime(1, 3, TickAt());
	}
}
