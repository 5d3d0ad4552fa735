/*
 * Shows a friends list that mixes two kinds of rows: tag headers (LAYOUT_TYPE "0") with an expand
 * or collapse icon, and friend rows (LAYOUT_TYPE "1") with a name, an ID or group creation time, a
 * join marker and a photo. getViewTypeCount and getItemViewType tell the list there are two
 * layouts, so a recycled view comes back only for a row of the same type, and its ViewHolder holds
 * the matching fields. Photos come from a parallel bitmap list indexed by the same position. Group
 * creation times arrive as yyyyMMddHHmmss text and are reformatted for display.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrira.nkglink.PortraitImageViewClick;
import com.alrira.nkglink.R;
import com.alrira.nkglink.utility.Utl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FriendsAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> allFriendsList;
	private ArrayList<Bitmap> allPhotosList;
	private LayoutInflater inflater = null;
	/**
	 * Parses GROUP_DATE text in the 14-digit yyyyMMddHHmmss form.
	 */
	private SimpleDateFormat formatter;
	/**
	 * Display pattern: year, month and day markers, then AM/PM ("a") and a 12-hour hh:mm time.
	 */
	private SimpleDateFormat dateFormatter;
	private Context myContext;
	private View parentView = null;
	/**
	 * Must equal the number of distinct values getItemViewType returns, because the list keeps one
	 * recycle pool per type.
	 */
	private final int TYPE_MAX_COUNT = 2;	    
	private final int TYPE_TAG = 0;
	private final int TYPE_FRIEND = 1;	    
	
    public FriendsAdapter(Context context, ArrayList<HashMap<String, String>> allFriendsList, 
    		ArrayList<Bitmap> allPhotosList, View parentView) {
        this.allFriendsList = allFriendsList;
        this.allPhotosList = allPhotosList;
        this.myContext = context;
        this.parentView = parentView;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormatter = new SimpleDateFormat("yyyy年MM月dd日a hh:mm");
    }
    
	@Override
	public int getCount() {
		return allFriendsList.size();
	}

	@Override
	public Object getItem(int position) {
		return allFriendsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, unlike the other adapters here, which return 0.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
	    return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		HashMap<String, String> myhash = allFriendsList.get(position);
		String layout_type = myhash.get("LAYOUT_TYPE");
		// Only "0" gives a tag row; any other or missing LAYOUT_TYPE counts as a friend row.
		return "0".equals(layout_type) ? TYPE_TAG : TYPE_FRIEND;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if( convertView == null ) {
        	viewHolder = new ViewHolder();
        	// The type is needed only when inflating; a recycled view already has the right layout
        	// because recycling is per type.
        	int type = getItemViewType(position);
        	switch (type) {
	        	case TYPE_TAG:
		        	convertView = inflater.inflate(R.layout.all_friends_tag, parent, false );
		        	viewHolder.tagTextView = (TextView) convertView.findViewById(R.id.all_friends_tag_textView);
		        	viewHolder.expandImageView = (ImageView) convertView.findViewById(R.id.all_friends_tag_imageview);
		            break;
        		case TYPE_FRIEND:
		        	convertView = inflater.inflate(R.layout.all_friends, parent, false );
		        	viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.adapter_friend_name_textView);
		        	viewHolder.emailTextView = (TextView) convertView.findViewById(R.id.adapter_friend_email_textView);
		        	viewHolder.photoImageView = (ImageView) convertView.findViewById(R.id.adapter_friend_imageview);
		        	viewHolder.joinGroupTextView = (TextView) convertView.findViewById(R.id.adapter_friend_is_read_textView);
		        	break;
        	}
        	// For a tag row only tagTextView and expandImageView are set, and the friend fields
        	// stay null; the photo check below relies on that.
        	convertView.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder)convertView.getTag();
        
        try {
        	HashMap<String, String> myhash = allFriendsList.get(position);
        	// photoImageView is null for tag rows, so only friend rows get a listener, built from
        	// the row's ID.
        	if (viewHolder.photoImageView != null && parentView != null)
        		viewHolder.photoImageView.setOnClickListener(new PortraitImageViewClick(myContext, myhash.get("ID"), parentView));
        	
        	// Binding compares LAYOUT_TYPE with "0" and "1". Any other value gets the friend
        	// layout from getItemViewType but is left unfilled here.
        	if (myhash.get("LAYOUT_TYPE").equals(Integer.toString(TYPE_TAG))) {
        		viewHolder.tagTextView.setText(myhash.get("TAG"));
                // EXPAND "0" shows the collapse icon; any other value shows the expand icon.
                if (myhash.get("EXPAND").equals("0"))
                	viewHolder.expandImageView.setImageResource(R.drawable.ic_action_collapse);
                else
                	viewHolder.expandImageView.setImageResource(R.drawable.ic_action_expand);
        	}
        	else if (myhash.get("LAYOUT_TYPE").equals(Integer.toString(TYPE_FRIEND))) {
        		
        		viewHolder.nameTextView.setText(myhash.get("NAME"));
            	if (myhash.get("STICKY").equals("1"))
            		viewHolder.nameTextView.setTextColor(Color.RED);
            	else
            		viewHolder.nameTextView.setTextColor(Color.BLACK);
            	// Any IS_GROUP other than "0" marks a group, whose second line shows its creation
            	// time instead of an ID.
            	if (!myhash.get("IS_GROUP").equals("0")) {
                	String groupCreateTime = myhash.get("GROUP_DATE");
                	groupCreateTime = groupCreateTime.trim();
                	// Requires at least 14 characters after trimming, the length of
                	// yyyyMMddHHmmss. A 14-digit value is parsed and shown after the
                	// create_group_at text, and anything shorter blanks the line.
                	if (groupCreateTime.length() >= 14) {
                		Date date = formatter.parse(groupCreateTime);
                        viewHolder.emailTextView.setText(myContext.getResources().getString(R.string.create_group_at) + " : " + dateFormatter.format(date));
                	}
                	else
                		viewHolder.emailTextView.setText("");
            	}
            	else
            		viewHolder.emailTextView.setText(myhash.get("ID").toLowerCase());
            	// IS_GROUP "9" shows the join marker; "0" and other group values hide it.
            	if (myhash.get("IS_GROUP").equals("9"))
            		viewHolder.joinGroupTextView.setVisibility(View.VISIBLE);
            	else
            		viewHolder.joinGroupTextView.setVisibility(View.GONE);
            	
            	// A non-empty photo list must hold an entry at this position, including the
            	// positions used by tag rows.
            	if (allPhotosList != null && allPhotosList.size() > 0) {
            		viewHolder.photoImageView.setImageBitmap(Utl.getCircleBitmap(allPhotosList.get(position)));
            	}
        	
        	}
        	
        } catch (Exception ex) {
        	ex.printStackTrace();
        	// A parse failure or missing key is printed and logged, and the row is returned with
        	// whatever was set before the failure.
        	Log.v("FriendsAdapter", ex.getMessage());
        }
		
        return convertView;
	}
	
    public static class ViewHolder {
    	TextView nameTextView;
    	TextView emailTextView;
    	TextView joinGroupTextView;
    	TextView tagTextView;
    	ImageView photoImageView;
    	ImageView expandImageView;
    }	
    
}
