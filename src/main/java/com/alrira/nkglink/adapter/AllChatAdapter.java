/*
 * Feeds a list with one row per chat, built from a list of string maps and an optional parallel
 * list of bitmaps. getView inflates the all_chats layout only when no recycled row is given and
 * keeps its five child views in a ViewHolder stored as the row's tag. It then fills the name, last
 * message, time and unread marker from the map at the same position. When photos are present, the
 * bitmap at that position is drawn through Utl.getCircleBitmap, and it gets a
 * PortraitImageViewClick listener for the row's ID if a parent view was supplied.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrira.nkglink.PortraitImageViewClick;
import com.alrira.nkglink.R;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class AllChatAdapter extends BaseAdapter {
	/**
	 * Each map is read with the keys NAME, STICKY, TALK, DATE_TIME, IS_READ, TALK_NAME and ID; its
	 * index here also picks the bitmap from allPhotosList.
	 */
	private ArrayList<HashMap<String, String>> allChatsList;
	private ArrayList<Bitmap> allPhotosList;
	private LayoutInflater inflater = null;
	/**
	 * Passed on to PortraitImageViewClick; when null, photos are drawn but get no click listener.
	 */
	private View parentView = null;
	Context myContext;
	
    public AllChatAdapter(Context context, ArrayList<HashMap<String, String>> allChatsList, 
    		ArrayList<Bitmap> allPhotosList, View parentView) {
    	this.myContext = context;
    	this.parentView = parentView;
        this.allChatsList = allChatsList;
        this.allPhotosList = allPhotosList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
	public int getCount() {
		return allChatsList.size();
	}

	@Override
	public Object getItem(int position) {
		return allChatsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // With no recycled row, the layout is inflated against parent without attaching it, and
        // its child views are looked up once and cached in the tag.
        if( convertView == null ) {
        	convertView = inflater.inflate(R.layout.all_chats, parent, false );
        	viewHolder = new ViewHolder();
        	viewHolder.photo_iv = (ImageView) convertView.findViewById(R.id.adapter_chat_imageview);
        	viewHolder.name_tv = (TextView) convertView.findViewById(R.id.adapter_chat_name_textView);
        	viewHolder.lastTalk_tv = (TextView) convertView.findViewById( R.id.adapter_chat_talk_textView );
        	viewHolder.dateTime_tv = (TextView) convertView.findViewById( R.id.adapter_chat_datetime_textView );
        	viewHolder.isRead_tv = (TextView) convertView.findViewById(R.id.adapter_chat_is_read_textView);
        	convertView.setTag( viewHolder );
        }
        else 
            viewHolder = (ViewHolder)convertView.getTag();
        
        try {
        	HashMap<String, String> myhash = allChatsList.get(position);
        	viewHolder.name_tv.setText(myhash.get("NAME"));
        	// STICKY "1" turns the name red; any other value sets it back to black, which a
        	// recycled row needs if it showed a sticky chat before.
        	if (myhash.get("STICKY").equals("1"))
        		viewHolder.name_tv.setTextColor(Color.RED);
        	else
        		viewHolder.name_tv.setTextColor(Color.BLACK);
        	viewHolder.lastTalk_tv.setText(myhash.get("TALK"));
        	viewHolder.dateTime_tv.setText(myhash.get("DATE_TIME"));
        	// The unread marker shows only when IS_READ is "0" and TALK_NAME is non-empty; for
        	// example, IS_READ "0" with an empty TALK_NAME hides it.
        	if (myhash.get("IS_READ").compareTo("0") == 0 && myhash.get("TALK_NAME").length() > 0)
        		viewHolder.isRead_tv.setVisibility(View.VISIBLE);
        	else
        		viewHolder.isRead_tv.setVisibility(View.GONE);
        	// A null or empty photo list skips both the image and the listener; otherwise the list
        	// must hold an entry at this position.
        	if (allPhotosList != null && allPhotosList.size() > 0) {
        		viewHolder.photo_iv.setImageBitmap(Utl.getCircleBitmap(allPhotosList.get(position)));
	        	// click listener
	        	if (parentView != null) {
	        		viewHolder.photo_iv.setOnClickListener(new PortraitImageViewClick(myContext, myhash.get("ID"), parentView));
	        	}
        	}
        	
        } catch (Exception ex) {
        	// Any failure while binding, such as a missing key, is printed and the row is still
        	// returned with whatever was set before the failure.
        	ex.printStackTrace();
        }

        return convertView;
	}
	
    public static class ViewHolder {
    	ImageView photo_iv;
    	TextView name_tv;
    	TextView lastTalk_tv;
    	TextView dateTime_tv;
    	TextView isRead_tv;
    }	
}
