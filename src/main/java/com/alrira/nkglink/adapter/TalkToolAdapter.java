/*
 * Shows tool entries as tinted icons with captions taken from two parallel arrays, and can hide
 * the last entry. The haveSoftPhone value sets the count, so the final pair in the arrays is shown
 * only while that value is positive.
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

public class TalkToolAdapter extends BaseAdapter {

	private Integer[] myToolImageID = null;
	private String[] myToolText     = null;
	private Context context         = null;
	private LayoutInflater inflater = null;
	/**
	 * Only whether it is above zero matters: above zero shows every entry, while zero or less
	 * hides the last one.
	 */
	private int haveSoftPhone 		= 0;
	
	public TalkToolAdapter(Context context, Integer[] myToolImageID, String[] myToolText, int haveSoftPhone) {
		
		this.context          = context;
		this.myToolImageID    = myToolImageID;
		this.myToolText       = myToolText;
		inflater              = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.haveSoftPhone = haveSoftPhone;
	}

	/**
	 * The adapter does not refresh itself; the caller must notify a data change before the new
	 * count shows.
	 */
	public void setHaveSoftPhone(int haveSoftPhone) {
		this.haveSoftPhone = haveSoftPhone;
	}
	
	@Override
	public int getCount() {
		// With five icons and a value of 0 the count is 4, so positions 0 to 3 are shown and the
		// fifth icon and caption never are.
		if(haveSoftPhone > 0)
			return myToolImageID.length;
		else
			return myToolImageID.length - 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.talk_tool, parent, false);
		}
		
		ImageView img_iv = ((ImageView)convertView.findViewById(R.id.adapter_talk_tool_imageView));
		img_iv.setImageResource(myToolImageID[position]);
		img_iv.setColorFilter(context.getResources().getColor(R.color.main_menu_background));
		TextView text_tv = ((TextView)convertView.findViewById(R.id.adapter_talk_tool_textView));
		text_tv.setText(myToolText[position]);

		return convertView;
	}
	
}
