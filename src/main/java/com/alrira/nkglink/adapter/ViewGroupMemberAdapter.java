/*
 * Lists group members with a name, an email, a role icon, an invitation note and an optional round
 * portrait. Members and portraits come as two lists matched by position, so the photo list must
 * line up with the member list whenever it is non-empty. A portrait click is wired only when a
 * parent view is given, and the click handler is built from the member's email. Rows are recycled
 * through a tagged ViewHolder.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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

public class ViewGroupMemberAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> allFriendsList;
	private ArrayList<Bitmap> allPhotosList;
	private LayoutInflater inflater; 
	private Context myContext = null;
	/**
	 * May be null, in which case portraits are shown but are not clickable.
	 */
	private View parentView = null;
	
	public ViewGroupMemberAdapter(Context context, ArrayList<HashMap<String, String>> allFriendsList, ArrayList<Bitmap> allPhotosList, View parentView) {

		myContext = context;
		this.parentView = parentView;
		this.allFriendsList = allFriendsList;
		this.allPhotosList = allPhotosList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}

	@Override
	public int getCount() {

		return allFriendsList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return allFriendsList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder h;

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.all_group_member, parent, false);
			
			h = new ViewHolder();

			h.name_tv          = ((TextView)convertView.findViewById(R.id.adapter_all_group_member_name_textView));
			h.email_tv         = ((TextView)convertView.findViewById(R.id.adapter_all_group_member_email_textView));
			h.type_iv          = ((ImageView)convertView.findViewById(R.id.adapter_all_group_member_type_imageview));
			h.is_confirm_tv    = ((TextView)convertView.findViewById(R.id.adapter_all_group_member_confirm_textView));
			h.photo_iv =          (ImageView)convertView.findViewById(R.id.adapter_all_group_member_photo_imageview);
	
			convertView.setTag(h);
		} else {
			h = (ViewHolder)convertView.getTag();
		}

		// Any failure while binding is printed, and the row keeps what was set before it. Examples
		// are a null FRIEND_TYPE or IS_CONFIRM reaching its string switch, or a photo list shorter
		// than the member list.
		try {

			HashMap<String, String> map = allFriendsList.get(position);

			h.name_tv.setText(map.get("NAME"));
			h.email_tv.setText(map.get("EMAIL"));
			
			// Types 0 and 4 hide the icon, 1 shows the leader icon, and 2 and 3 show the friends
			// icon; any other value leaves the recycled row's icon as it was. INVISIBLE keeps the
			// icon's space in the layout, unlike GONE.
			switch(map.get("FRIEND_TYPE")) {
				case "0":
					h.type_iv.setVisibility(View.INVISIBLE);
					h.type_iv.setImageResource(R.drawable.friends);
					
					break;
					
				case "1":
					h.type_iv.setVisibility(View.VISIBLE);
					h.type_iv.setImageResource(R.drawable.leader);
					
					break;

				case "2":
					h.type_iv.setVisibility(View.VISIBLE);
					h.type_iv.setImageResource(R.drawable.friends);

					break;

				case "3":
					h.type_iv.setVisibility(View.VISIBLE);
					h.type_iv.setImageResource(R.drawable.friends);
					
					break;

				case "4":
					h.type_iv.setVisibility(View.INVISIBLE);
					h.type_iv.setImageResource(R.drawable.friends);
					
					break;
			}
			
			// Only 0 shows the inviting text. Every other value writes a blank of full-width
			// spaces, which also clears text left behind by a recycled row.
			switch(map.get("IS_CONFIRM")) {
				case "0":
					h.is_confirm_tv.setText(myContext.getResources().getString(R.string.inviting));
					
					break;
					
				default:
					h.is_confirm_tv.setText("　　　");
					
					break;
			}
			
			//顯示好友大頭像
			if(allPhotosList != null && allPhotosList.size() > 0) {
				// With a null or empty photo list the portrait view is not touched, so a recycled
				// row keeps its earlier image and listener.
				h.photo_iv.setImageBitmap(Utl.getCircleBitmap(allPhotosList.get(position)));
				
				if(parentView != null) {
					// A new listener is built on every bind, replacing the one from the row's
					// previous use.
					h.photo_iv.setOnClickListener(new PortraitImageViewClick(myContext, map.get("EMAIL"), parentView));
				}	
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {

		private TextView name_tv;
		TextView email_tv;
		ImageView type_iv;
		TextView is_confirm_tv;
		ImageView photo_iv;
	}
}
