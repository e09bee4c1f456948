package maux.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * This is the configuration screen, and it is also opened by clicking a widget digit.
 */
public class SettingsActivity extends Activity {

	Gallery themeGallery = null;
	int WidgetId = 0;
	int SelTheme = 0;
	public static final String PREFS_NAME = "maux_digitalclock_prefs";  // store preferences
	public static final String SELECTED_THEME_KEY = "selected_theme";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the result of this activity to "CANCELED" to ensure widget not created if user presses "BACK"
		setResult(RESULT_CANCELED);
		setContentView(R.layout.settings_activity_layout);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras at all, WidgetId stays 0 and setup continues. Only an explicit invalid id
		// finishes.
		if (extras != null) 
		{
			WidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (WidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				// finish() does not return from onCreate, so the rest of setup still runs.
				finish();
			}
		}

		try {
			// Set Application name and version on the top view
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView titleTextView = findViewById(R.id.title_textView);
			titleTextView.setText("Maux Simple Digital Clock " + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Create Gallery with images
		themeGallery =  findViewById(R.id.theme_gallery);
		themeGallery.setAdapter(new GalleryImageViewAdapter(this));

		// Get last saved setting
		SelTheme = GetPreferences(this, SELECTED_THEME_KEY);

		// Set last saved setting
		themeGallery.setSelection(SelTheme) ;
	}


	void ForceWidgetUpdate()
	{
		// Store widget's instance of Android desktop location
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		// Choose the selected layout for the widget - each item has name e.g. layout_1, layout_2, etc.
		// They are stored in a list of themes custom made for each theme defining (Digits/Background/Date look)
		int ThemeLayoutID = -1;
		// The positions must match the gallery order and InitThemes. Any other position leaves -1.
		switch(SelTheme)
		{
		case 0: ThemeLayoutID = R.layout.widget_layout_theme_1;
		break;
		case 1: ThemeLayoutID = R.layout.widget_layout_theme_2;
		break;
		case 2: ThemeLayoutID = R.layout.widget_layout_theme_4;
		break;
		case 3: ThemeLayoutID = R.layout.widget_layout_theme_3;
		break;
		}

		// Set the xml Layout corresponding to the chosen Theme id
		RemoteViews views = new RemoteViews(getPackageName(), ThemeLayoutID);

		// Update the widget instance
		appWidgetManager.updateAppWidget(WidgetId, views);
	}

	/* On Click when Select button clicked */
	public void OnClickSelectButton(View v) {

		// Get Theme from Gallery
		SelTheme = themeGallery.getSelectedItemPosition();

		// Save selected theme id to SharedPreferences
		SavePreferences(this,SELECTED_THEME_KEY, SelTheme);

		// Force widget to redraw with new theme
		ForceWidgetUpdate();

		// Return result to the widget host
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);
		// RESULT_OK carrying the widget id is what makes the host keep a newly placed widget. Any
		// other exit leaves RESULT_CANCELED.
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/* On Click when Cancel button clicked */
	public void OnClickCancelButton(View v) 
	{
		// Removing the widget so that it won't be shown in Android desktop/home screens
		setResult(RESULT_CANCELED);
		finish();
	}



	// Utility func for store/load preferences
	public static void SavePreferences(Context context, String Key, int Val) 
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(Key, Val);
		// commit writes synchronously, so the provider reads the new value right away.
		ed.commit();
		DebugLog("Saving preferences ["+Key+"]="+Val);
	}


	public static int GetPreferences(Context context, String Key)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields 0, the first theme.
		int Val = pref.getInt(Key, 0);
		DebugLog("Getting preferences ["+Key+"]="+Val);
		return Val;
	}


	private static void DebugLog(String Msg)
	{
		Log.d("DIGITALCLOCK", Msg);
	}
}
