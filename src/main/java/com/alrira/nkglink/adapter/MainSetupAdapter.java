/*
 * Feeds setup menu entries, each an icon tinted with the menu background color plus a caption,
 * from two arrays that line up by position.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrira.nkglink.R;

public class MainSetupAdapter extends BaseAdapter
{
	private Context context;
	private String[] mySetupText;
	private Integer[] mySetupImageID;
	private LayoutInflater inflater;

	public MainSetupAdapter(Context c, Integer[] imageID, String[] text)
	{
		context = c;
		mySetupImageID = imageID;
		mySetupText = text;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		// Row count comes from the icon array, so the caption array must be at least as long.
		return mySetupImageID.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.main_setup, parent, false);
        }
    	
    	// Child views are looked up on every bind since no holder is stored in the row.
    	ImageView mySetupImage_iv = (ImageView)convertView.findViewById(R.id.adapter_main_setup_imageview);
    	mySetupImage_iv.setImageResource(mySetupImageID[position]);
        // Tints the icon through a color filter using the menu background color resource.
        mySetupImage_iv.setColorFilter(context.getResources().getColor(R.color.main_menu_background));
 
    	TextView mySetupText_tv = (TextView)convertView.findViewById(R.id.adapter_main_setup_textView);
    	mySetupText_tv.setText(mySetupText[position]);
        return convertView;
	}

}
