/*
 * Binds a list of emoticon maps to rows that each show an image, a name and a total. The adapter
 * reads the caller's list directly, so changes to it appear once the view is notified. Rows are
 * recycled through a ViewHolder stored as the view's tag, so the child views are looked up only
 * once for each inflated row.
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
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectNewEmoticonsAdapter extends BaseAdapter {

	private LayoutInflater inflater; 
	private ArrayList<HashMap<String, Object>> allList;
	private Context myContext = null;

	/**
	 * The context is kept because binding uses it to load images and to read string resources.
	 */
	public SelectNewEmoticonsAdapter(Context context, ArrayList<HashMap<String, Object>> allList) {

		this.allList = allList;
		myContext = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}

	@Override
	public int getCount() {

		return allList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return  allList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder h;

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.select_new_emoticons_item, parent, false);
			
			h = new ViewHolder();

			h.image      = ((ImageView)convertView.findViewById(R.id.adapter_select_new_emoticons_imageView));
			h.name_tv    = ((TextView)convertView.findViewById(R.id.adapter_select_new_emoticons_name_textView));
			h.count_tv   = ((TextView)convertView.findViewById(R.id.adapter_select_new_emoticons_total_textView));
	
			convertView.setTag(h);
		} else {
			h = (ViewHolder)convertView.getTag();
		}

		// Any failure while binding, such as a map value of the wrong type, is printed, and the
		// row is returned with whatever was already set.
		try {

			HashMap<String, Object> map = allList.get(position);
			
			Utl.loadBitmap(myContext, (String)map.get("FILE_NAME"), h.image);
			
			h.name_tv.setText((CharSequence)map.get("NAME"));
			// The total is the resource text followed directly by NUMBER, with no separator, so a
			// NUMBER of 12 shows as that text followed by 12.
			h.count_tv.setText(String.format("%s%s", myContext.getResources().getString(R.string.emoticons_total), map.get("NUMBER")));

		} catch(Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {

		ImageView image;
		TextView name_tv;
		TextView count_tv;
	}
}
