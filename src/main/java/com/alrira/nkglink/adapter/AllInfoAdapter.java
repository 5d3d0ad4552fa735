/*
 * Binds a list of string maps to rows of the all_infos layout, one row per map. getView reuses a
 * recycled row's ViewHolder tag when it can, and otherwise inflates the layout and caches its four
 * text views. It then writes the name, message and time, and dims both texts when TO_RECEIVE is
 * "0". The unread marker follows the same IS_READ and TALK_NAME test as the chat rows. Binding
 * errors are caught and printed, so one bad map does not stop the list.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrira.nkglink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AllInfoAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> allInfosList;
	private LayoutInflater inflater = null;

    public AllInfoAdapter(Context context, ArrayList<HashMap<String, String>> allInfosList) {
        this.allInfosList = allInfosList;    	
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
	public int getCount() {
		return allInfosList.size();
	}

	@Override
	public Object getItem(int position) {
		return allInfosList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if( convertView == null ) {
        	// Inflated with a null root, so the layout is not measured against the list parent at
        	// inflation time.
        	convertView = inflater.inflate(R.layout.all_infos, null);
        	viewHolder = new ViewHolder();
        	viewHolder.name_tv = (TextView) convertView.findViewById( R.id.adapter_info_name_textView );
        	viewHolder.lastTalk_tv = (TextView) convertView.findViewById( R.id.adapter_info_talk_textView );
        	viewHolder.dateTime_tv = (TextView) convertView.findViewById( R.id.adapter_info_datetime_textView );
        	viewHolder.isRead_tv = (TextView) convertView.findViewById(R.id.adapter_info_is_read_textView);
        	convertView.setTag( viewHolder );
        }
        else 
            viewHolder = (ViewHolder)convertView.getTag();
        
        try {
        	HashMap<String, String> myhash = allInfosList.get(position);
        	viewHolder.name_tv.setText(myhash.get("NAME"));
        	
        	viewHolder.lastTalk_tv.setText(myhash.get("TALK"));
        	// TO_RECEIVE "0" uses the same colours with alpha 0x55 (about a third opaque) instead
        	// of 0xFF; for example, the name becomes 0x550000AA instead of 0xFF0000AA.
        	if (myhash.get("TO_RECEIVE").equals("0")) {
        		viewHolder.name_tv.setTextColor(0x550000AA);
        		viewHolder.lastTalk_tv.setTextColor(0x55AA0000);
        	}
        	else {
        		viewHolder.name_tv.setTextColor(0xFF0000AA);
        		viewHolder.lastTalk_tv.setTextColor(0xFFAA0000);
        	}
        	viewHolder.dateTime_tv.setText(myhash.get("DATE_TIME"));
        	// Both branches set visibility, so a recycled row never keeps a marker from an earlier
        	// item.
        	if (myhash.get("IS_READ").compareTo("0") == 0 && myhash.get("TALK_NAME").length() > 0)
        		viewHolder.isRead_tv.setVisibility(View.VISIBLE);
        	else
        		viewHolder.isRead_tv.setVisibility(View.GONE);

        } catch (Exception ex) {
        	// A missing key or other error is printed, and the row is returned partly bound.
        	ex.printStackTrace();
        }

        return convertView;
	}
	
    public static class ViewHolder {
    	public TextView name_tv;
    	TextView lastTalk_tv;
    	TextView dateTime_tv;
    	TextView isRead_tv;
    }	
}
