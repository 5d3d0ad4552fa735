/*
 * Shows broadcast messages, one row per map, in one of two modes chosen by the type string given
 * at construction. Each row gets its formatted time and content, and the content text size follows
 * the last value passed to changeFontSize. Type "1" shows the group name as scrollable text and a
 * sent or waiting label taken from SEND. Any other type shows the sender name and hides the send
 * label. Rows are recycled, but their child views are looked up again on every call because no
 * holder is kept.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrira.nkglink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BroadcastContentAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> allBroadcastList;
    Context myContext;
    private LayoutInflater inflater = null;
    /**
     * Read on every getView; only "1" selects the group-name mode. With no setter, the mode is
     * fixed for the adapter's lifetime.
     */
    private String myType = "";
    /**
     * Stays null until changeFontSize is called, and until then the content keeps the size from
     * the layout.
     */
    private String fontSize = null;
	
    public BroadcastContentAdapter(Context c, ArrayList<HashMap<String, String>> allBroadcastList, String type) {
    	this.myContext = c;
    	this.allBroadcastList = allBroadcastList;
    	this.myType = type;
    	inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
    /**
     * Only stores the value; rows pick it up the next time getView binds them.
     */
    public void changeFontSize(String fontSize) {
    	this.fontSize = fontSize;
    }
    
	@Override
	public int getCount() {
		return allBroadcastList.size();
	}

	@Override
	public Object getItem(int position) {
		return allBroadcastList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if( view == null) {
			view = inflater.inflate(R.layout.broadcast_content, null );
		}
		
		HashMap<String, String> mHash = allBroadcastList.get(position); 
		
		TextView datetimeTextView = (TextView) view.findViewById(R.id.broadcast_content_date_TextView);
		datetimeTextView.setText(mHash.get("DATETIME_FORMAT"));
		
		TextView contentTextView = (TextView) view.findViewById(R.id.broadcast_content_TextView);
		contentTextView.setText(mHash.get("CONTENT"));
		// "1", "2" and "3" map to 15, 20 and 25 sp. Any other value leaves the size unchanged, so
		// a recycled row keeps whatever size it last had.
		if (fontSize != null) {
			if (fontSize.equals("1"))
				contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F);
			else if (fontSize.equals("2"))
				contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F);
			else if (fontSize.equals("3"))
				contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25F);
		}
		
		TextView groupNameTextView = (TextView) view.findViewById(R.id.broadcast_content_group_name_TextView);
		TextView groupSendNameTextView = (TextView) view.findViewById(R.id.broadcast_content_group_send_name_TextView);
		TextView isSendTextView = (TextView) view.findViewById(R.id.broadcast_content_send_TextView);
		
		if (myType.equals("1")) {
			groupSendNameTextView.setVisibility(View.GONE);
			groupNameTextView.setVisibility(View.VISIBLE);
			groupNameTextView.setText(mHash.get("NAME"));
			groupNameTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
			// SEND "Y" in either case shows the send string; any other value shows wait_send.
			if (mHash.get("SEND").equalsIgnoreCase("Y"))
				isSendTextView.setText(myContext.getResources().getString(R.string.send));	
			else
				isSendTextView.setText(myContext.getResources().getString(R.string.wait_send));
		}
		else {
			groupNameTextView.setVisibility(View.GONE);
			groupSendNameTextView.setVisibility(View.VISIBLE);
			groupSendNameTextView.setText(mHash.get("NAME"));
			// Hidden in this mode; since the mode never changes, recycled rows never need it shown
			// again.
			isSendTextView.setVisibility(View.GONE);
		}
		
		return view;
	}

}
