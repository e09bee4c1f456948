/*
 * Supplies the four theme screenshots to the settings Gallery, one ImageView per position. Item
 * and id are both the position itself, so position N is index N of the screenshot array.
 */
package maux.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Gives the settings Gallery one screenshot per theme. Position N is Themes.get(N) in the
 * provider, the index that SettingsActivity saves.
 */
public class GalleryImageViewAdapter extends BaseAdapter 
{
	private Context mContext;
	private int[] ScreenshotsArray = 
		{
			R.drawable.theme_1_screenshot,
			R.drawable.theme_2_screenshot,
			R.drawable.theme_3_screenshot,
			R.drawable.theme_4_screenshot
		};

	public GalleryImageViewAdapter(Context context)
	{
		mContext = context;
	}

	public int getCount()
	{
		return ScreenshotsArray.length;
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Ignores convertView and builds a new view on every call. A position outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		ImageView imageView = new ImageView(mContext);
		imageView.setImageResource(ScreenshotsArray[position]);
		return imageView;
	}
}
