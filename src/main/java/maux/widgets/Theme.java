/*
 * Holds one clock look: layout, digit images and date text style, filled in by InitThemes and read
 * on each widget update.
 */
package maux.widgets;

import android.graphics.Typeface;

public class Theme 
{
	public String Name  = "Unknown Theme";
	/**
	 * -1 means no layout, so UpdateWidget returns early while the current theme still holds it.
	 */
	public int LayoutID = -1;
	/**
	 * Indexes 0 to 9 hold digit images and 10 the separator, as UpdateTime reads them.
	 */
	public int[] DigitsArray = null;
	public Typeface DateFont = null;
	public int DateFontSize = 20;
	public int DateColor = android.graphics.Color.WHITE;
	public int DateShadowColor = android.graphics.Color.BLACK;
	public int DateXoffset = 0;
	public int DateYoffset = 0;
	
	public Theme()
	{		
	}	
};
