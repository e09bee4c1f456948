package maux.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All state is static, so every placed widget shares one theme, one alarm, one date counter and
 * the widget info of whichever widget was updated last.
 */
public class DigitalClockWidgetProvider extends AppWidgetProvider 
{  
	/**
	 * Starts as a default Theme with LayoutID -1, so UpdateWidget draws nothing until InitThemes
	 * has replaced it.
	 */
	private static Theme CurrentTheme = new Theme();
	/**
	 * Stays empty until onEnabled, or UpdateWidget after a process restart, calls InitThemes, and
	 * GetPreferences indexes into it with the saved theme number.
	 */
	private static List<Theme> Themes = new ArrayList<Theme>();
	/**
	 * This counter is shared by all widgets: with two widgets each tick adds 2, so the date is
	 * drawn on every 5th call overall, not every 5th tick.
	 */
	private static int SetDateCnt = 0;
	/**
	 * Both the alarm intent and the check in onReceive use this action, so the two always agree.
	 */
	public static String WIDGET_UPDATE = "DIGITALCLOCK_WIDGET_UPDATE";
	private static AlarmManager almManager;     
	private static PendingIntent pendingIntent; 
	private static AppWidgetProviderInfo widgetInfo;

	@Override
	public void onEnabled(Context context) 
	{
		super.onEnabled(context);

		// On first widget start we initialize all themes
		InitThemes(context);

		// Start Alarm Set
		SetAlarmManager(context);

		DebugLog("onEnabled");
	}


	/**
	 * Request code 0 and flags 0 make getBroadcast return the same PendingIntent for this action,
	 * which is what lets onDisabled cancel the alarm.
	 */
	void SetAlarmManager(Context context)
	{
		// Start Alarm to wake up every second to refresh the screen
		Intent intent = new Intent(WIDGET_UPDATE);
		pendingIntent = PendingIntent.getBroadcast(context,
				0, 
				intent,
				0);
		almManager = (AlarmManager)(context.getSystemService( Context.ALARM_SERVICE ));
		// Trigger time 0 is already past, so the first broadcast fires at once. RTC alarms are not
		// delivered while the device sleeps and arrive when it wakes.
		almManager.setRepeating(
				AlarmManager.RTC, 
				0, 
				1000, 
				pendingIntent );
	}

	@Override
	public void onDisabled(Context context) 
	{
		super.onDisabled(context);

		// Remove Alarm once the last widget is gone. The static fields are null after a process
		// restart, so the manager and the PendingIntent are fetched again.
		((AlarmManager)(context.getSystemService( Context.ALARM_SERVICE ))).cancel(
				PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_UPDATE), 0));
		DebugLog("onDisabled");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{		
		// almManager is only set by SetAlarmManager, so while it is null super.onDeleted is skipped.
		// The alarm serves every widget, so onDisabled cancels it.
		if(context != null && almManager != null)
		{
			super.onDeleted(context, appWidgetIds);
			DebugLog("onDeleted");
		}
	}


	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Only the alarm action is handled here. Every other broadcast goes to super.onReceive,
		// which dispatches the standard widget callbacks.
		if(WIDGET_UPDATE.equals(intent.getAction()))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), DigitalClockWidgetProvider.class.getName());
			// Asks for every instance of this provider, so one alarm tick refreshes all placed
			// widgets.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			onUpdate(context, appWidgetManager, appWidgetIds);
		}

		DebugLog("onReceive - "+intent.getAction());

		super.onReceive(context, intent);
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)  
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Perform this loop procedure for each App Widget that belongs to this provider  
		for (int appWidgetId : appWidgetIds) 
		{
			// Update widget
			UpdateWidget(context, appWidgetManager, appWidgetId);
		}
		DebugLog("onUpdate");
	} 


	/**
	 * The order matters. GetPreferences must pick the theme before its LayoutID is used, and
	 * widgetInfo must be set before UpdateDate, because RenderTextOnBitmap reads its size.
	 */
	public void UpdateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) 
	{
		// After a process restart the alarm and updates arrive without onEnabled, so the themes
		// are loaded here.
		if(Themes.isEmpty())
			InitThemes(context);

		// This check sees the theme from before GetPreferences.
		if(CurrentTheme == null || CurrentTheme.LayoutID<0)
			return;

		Log.d("DIGITALCLOCK", "UpdateWidget - CurrentTheme = " + CurrentTheme);
		
		GetPreferences(context);

		widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), CurrentTheme.LayoutID);

		// This updates every item
		SetOnClickEvent(context,updateViews);
		UpdateTime(updateViews);
		UpdateDate(updateViews);

		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}
	
	void GetPreferences(Context context)
	{
		int SelTheme = SettingsActivity.GetPreferences(context,SettingsActivity.SELECTED_THEME_KEY);
		// The saved value is a position in Themes, 0 to 3 in the order InitThemes adds them. When
		// nothing is saved it is 0. An index outside the list throws.
		CurrentTheme =  Themes.get(SelTheme);
	}


	/**
	 * The body is empty, so this class's messages are discarded.
	 */
	private static void DebugLog(String Msg)
	{
	}


	void UpdateTime(RemoteViews updateViews)
	{
		// Get current time
		Date dt = new Date();
		// getHours is 0 to 23 in local time, so the display is always 24-hour and HourDigit1 is 0,
		// 1 or 2.
		int hours = dt.getHours();
		int minutes = dt.getMinutes();
		int seconds = dt.getSeconds();

		// Remove first zero Hour hours. Insert blank or another correct image.
		int HourDigit1,HourDigit2,MinDigit1,MinDigit2;

		HourDigit1 = hours / 10;
		// For example, 21:07 gives HourDigit1 2, HourDigit2 1, MinDigit1 0 and MinDigit2 7.
		HourDigit2 = hours - (HourDigit1*10);
		MinDigit1 = minutes / 10;
		MinDigit2 = minutes - (MinDigit1*10);


		// Set hours digits and if it is the first digit then if it is =0 then set image to (blank image)
		updateViews.setImageViewResource(R.id.Hour_digit_1, CurrentTheme.DigitsArray[HourDigit1]);
		// INVISIBLE keeps the view's space, so "9:05" stays in the same place that "19:05" would
		// use.
		if(HourDigit1 != 0)
			updateViews.setViewVisibility(R.id.Hour_digit_1, View.VISIBLE);
		else
			updateViews.setViewVisibility(R.id.Hour_digit_1, View.INVISIBLE);

		// Set Hours second digit
		updateViews.setImageViewResource(R.id.Hour_digit_2, CurrentTheme.DigitsArray[HourDigit2]);

		// Set Minutes digits
		updateViews.setImageViewResource(R.id.Minute_digit_1, CurrentTheme.DigitsArray[MinDigit1]);
		updateViews.setImageViewResource(R.id.Minute_digit_2, CurrentTheme.DigitsArray[MinDigit2]);


		// Set Middle separator ":" and blinking effect
		// Blink every 2 seconds
		if( (seconds % 2) == 0 )
		{
			// Index 10 is the separator image, so every DigitsArray needs 11 entries: digits 0 to
			// 9, then the separator.
			updateViews.setImageViewResource(R.id.separator, CurrentTheme.DigitsArray[10]);
			updateViews.setViewVisibility(R.id.separator, View.VISIBLE);
		}
		else
		{	// Hide the separator for Odd seconds
			updateViews.setViewVisibility(R.id.separator, View.INVISIBLE);
		}

	}


	void UpdateDate(RemoteViews updateViews)
	{
		// Get date string e.g. "Saturday, January 21, 2012"
		Date CurrDate = new Date();
		String CurrDateStr = DateFormat.format("EEEE", CurrDate)+" "+
				java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(CurrDate);

		// Rendering the date bitmap is costly, so it is redrawn only on every 5th update
		SetDateCnt++;
		// With one widget the calls go 1 to 4 skipped, then 5 draws and resets, so the date is
		// redrawn every 5 seconds.
		if(SetDateCnt >= 5)
		{
			SetDateCnt = 0;
			updateViews.setImageViewBitmap(R.id.date, RenderTextOnBitmap(CurrDateStr));
		}
	}


	/**
	 * Only the four digit views get the click. The intent carries no widget id extra.
	 */
	void SetOnClickEvent(Context context, RemoteViews updateViews)
	{
		// Intent for the SettingsActivity, sent on item click
		Intent intent = new Intent(context, SettingsActivity.class);

		// Wrap intent as PendingIntent, for RemoteViews
		PendingIntent pendingIntent = 
				PendingIntent.getActivity(context, 0, intent, 0);

		// Bind intent to each digit on the widget
		updateViews.setOnClickPendingIntent(R.id.Hour_digit_1, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.Hour_digit_2, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.Minute_digit_1, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.Minute_digit_2, pendingIntent);
	}


	public Bitmap RenderTextOnBitmap(String Txt) 
	{
		// widgetInfo must already be set by UpdateWidget. The ARGB_8888 bitmap starts fully
		// transparent, so only the text and its shadow show.
		Bitmap tmpBitmap = Bitmap.createBitmap(widgetInfo.minWidth, widgetInfo.minHeight, Bitmap.Config.ARGB_8888);
		Canvas tmpCanvas = new Canvas(tmpBitmap);
		Paint paint = new Paint();

		paint.setTypeface(CurrentTheme.DateFont);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(CurrentTheme.DateColor);
		paint.setTextSize(CurrentTheme.DateFontSize); 
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setShadowLayer(2, 1.5f, 1.5f, CurrentTheme.DateShadowColor);
		Rect bounds = new Rect();
		paint.getTextBounds(Txt, 0, Txt.length(), bounds);

		int Xoffset = CurrentTheme.DateXoffset;
		int Yoffset = CurrentTheme.DateYoffset;

		// Center align.
		tmpCanvas.drawText(Txt, Xoffset + (widgetInfo.minWidth-bounds.width())/2, 
				(widgetInfo.minHeight-bounds.height()) + Yoffset, paint); 

		return tmpBitmap;
	}


	/**
	 * The order of Themes.add fixes the index that is saved in preferences and chosen in the
	 * settings gallery.
	 */
	void InitThemes(Context context)
	{
		// Do initial theme load and set to current theme.
		// 
		// Init first theme
		Theme Theme1 = new Theme();
		Theme1.Name = "Theme1";
		Theme1.LayoutID = R.layout.widget_layout_theme_1;
		Theme1.DateColor = Color.argb(195, 255, 255, 10);
		// createFromAsset throws if the font file is missing from assets.
		Theme1.DateFont = Typeface.createFromAsset(context.getAssets(), "fonts/digital7_mono.ttf");
		Theme1.DateFontSize = 19;
		Theme1.DateShadowColor = Color.BLACK;
		Theme1.DateXoffset = 20;
		Theme1.DateYoffset = -6;
		// Position equals the digit value, and position 10 holds the separator.
		Theme1.DigitsArray = new int[] 
				{ 
				R.drawable.digit_0_theme_1, 
				R.drawable.digit_1_theme_1, 
				R.drawable.digit_2_theme_1, 
				R.drawable.digit_3_theme_1, 
				R.drawable.digit_4_theme_1, 
				R.drawable.digit_5_theme_1, 
				R.drawable.digit_6_theme_1, 
				R.drawable.digit_7_theme_1, 
				R.drawable.digit_8_theme_1, 
				R.drawable.digit_9_theme_1, 
				R.drawable.digit_separator_theme_1 
		};
		//-----------------------------------------------------
		// Init second theme
		Theme Theme2 = new Theme();
		Theme2.Name = "Theme2";
		Theme2.LayoutID = R.layout.widget_layout_theme_2;
		Theme2.DateColor = Color.argb(195, 255, 255, 255);
		Theme2.DateFont = Typeface.DEFAULT_BOLD;
		Theme2.DateFontSize = 19;
		Theme2.DateShadowColor = Color.BLACK;
		Theme2.DateXoffset = 22;
		Theme2.DateYoffset = -6;
		Theme2.DigitsArray = new int[] 
				{
				R.drawable.digit_0_theme_2,
				R.drawable.digit_1_theme_2,
				R.drawable.digit_2_theme_2,
				R.drawable.digit_3_theme_2,
				R.drawable.digit_4_theme_2,
				R.drawable.digit_5_theme_2,
				R.drawable.digit_6_theme_2,
				R.drawable.digit_7_theme_2,
				R.drawable.digit_8_theme_2,
				R.drawable.digit_9_theme_2,
				R.drawable.digit_separator_theme_2
		};
		//-----------------------------------------------------
		// Init Four theme 
		Theme Theme3 = new Theme();
		Theme3.Name = "Theme3";
		// Index 2 uses widget_layout_theme_4 with the theme_2 digit images.
		Theme3.LayoutID = R.layout.widget_layout_theme_4;
		Theme3.DateColor = Color.argb(255, 255, 255, 255);
		Theme3.DateFont = Typeface.DEFAULT_BOLD;
		Theme3.DateFontSize = 19;
		Theme3.DateShadowColor = Color.BLACK;
		Theme3.DateXoffset = 22;
		Theme3.DateYoffset = -16;
		Theme3.DigitsArray = new int[] 
				{
				R.drawable.digit_0_theme_2,
				R.drawable.digit_1_theme_2,
				R.drawable.digit_2_theme_2,
				R.drawable.digit_3_theme_2,
				R.drawable.digit_4_theme_2,
				R.drawable.digit_5_theme_2,
				R.drawable.digit_6_theme_2,
				R.drawable.digit_7_theme_2,
				R.drawable.digit_8_theme_2,
				R.drawable.digit_9_theme_2,
				R.drawable.digit_separator_theme_2
		};
		
		//-----------------------------------------------------
		// Init third theme
		Theme Theme4 = new Theme();
		Theme4.Name = "Theme4";
		// Index 3 uses widget_layout_theme_3.
		Theme4.LayoutID = R.layout.widget_layout_theme_3;
		Theme4.DateColor = Color.argb(255, 0, 0, 0);
		Theme4.DateFont = Typeface.createFromAsset(context.getAssets(), "fonts/DS_DIGIT.TTF");
		Theme4.DateFontSize = 26;
		Theme4.DateShadowColor = Color.GRAY;
		Theme4.DateXoffset = 22;
		Theme4.DateYoffset = 1;
		Theme4.DigitsArray = new int[] 
				{
				R.drawable.digit_0_theme_3,
				R.drawable.digit_1_theme_3,
				R.drawable.digit_2_theme_3,
				R.drawable.digit_3_theme_3,
				R.drawable.digit_4_theme_3,
				R.drawable.digit_5_theme_3,
				R.drawable.digit_6_theme_3,
				R.drawable.digit_7_theme_3,
				R.drawable.digit_8_theme_3,
				R.drawable.digit_9_theme_3,
				R.drawable.digit_separator_theme_3
		};

		//-----------------------------------------------------
		Themes.add(Theme1);
		Themes.add(Theme2);
		Themes.add(Theme3);
		Themes.add(Theme4);

		// Set current theme
		CurrentTheme = Themes.get(0);
	}


};
