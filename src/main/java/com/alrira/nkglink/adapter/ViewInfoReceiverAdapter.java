/*
 * Lists the receivers of a message with their delivery status, mixed with rows of another kind
 * that show only a next view. Each map's TYPE picks the kind: "1" shows the receiver layout and
 * hides the next view, and any other value does the reverse. For receiver rows the status is
 * chosen in a fixed order: not installed, not received, read, then received. Each state sets its
 * own text color and its own date and time. Rows are recycled through a tagged ViewHolder.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrira.nkglink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewInfoReceiverAdapter extends BaseAdapter {

	Context myContext = null;
	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String,Object>> allList;
	
	public ViewInfoReceiverAdapter(Context context, ArrayList<HashMap<String,Object>> allList) {
		
		this.myContext = context;
		this.allList = allList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}
	
	@Override
	public int getCount() {

		return allList.size();
	}

	@Override
	public Object getItem(int position) {

		return allList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder h;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.view_info_receiver_item, null);
			
			h = new ViewHolder();
			h.next_tv  	 = ((TextView)convertView.findViewById(R.id.adapter_view_info_receiver_next_textView));
			
			h.layout     = ((RelativeLayout)convertView.findViewById(R.id.adapter_view_info_receiver_layout));
			
			h.name_tv    = ((TextView)convertView.findViewById(R.id.adapter_view_info_receiver_name_textView));
			h.email_tv   = ((TextView)convertView.findViewById(R.id.adapter_view_info_receiver_email_textView));
			h.dept_tv    = ((TextView)convertView.findViewById(R.id.adapter_view_info_receiver_dept_textView));
			h.status_tv  = ((TextView)convertView.findViewById(R.id.adapter_view_info_receiver_status_textView));
			h.date_tv    = ((TextView)convertView.findViewById(R.id.adapter_view_info_receiver_date_textView));
			h.time_tv    = ((TextView)convertView.findViewById(R.id.adapter_view_info_receiver_time_textView));
			
			convertView.setTag(h);
		} else {
			h = (ViewHolder)convertView.getTag();
		}
		
		// Map values are cast to String; a missing key or a value of another type throws, is
		// printed, and the row is returned partly bound.
		try {
			
			HashMap<String, Object> map = allList.get(position);
			
			if(((String)map.get("TYPE")).equals("1")) {
				
				h.layout.setVisibility(View.VISIBLE);
				h.next_tv.setVisibility(View.GONE);
				
				h.email_tv.setText((String)map.get("EMAIL"));
				h.name_tv.setText((String)map.get("NAME"));
				
				String dept = (String)map.get("DEPT");
				String posi = (String)map.get("POSI");
				
				// Department and position show as "[dept] posi", for example "[Sales] Manager",
				// only when both are non-empty; otherwise the line is cleared.
				if(dept.length() > 0 && posi.length() > 0)
					h.dept_tv.setText(String.format("[%s] %s", dept, posi));
				else
					h.dept_tv.setText("");
					
				//未安裝 user
				if(((String)map.get("NAME")).length() == 0) {
					
					// An empty NAME wins over every other state, so RECEIVE and READ are never
					// checked for it. Only the status color is set here, so date and time are
					// emptied rather than recolored.
					h.status_tv.setTextColor(Color.rgb(170, 0, 170));
					h.status_tv.setText(myContext.getResources().getString(R.string.not_install));
					h.date_tv.setText("");
					h.time_tv.setText("");
					
				}
				//尚未接收
				else if(((String)map.get("RECEIVE")).equals("0")) {

					// Reached only when NAME is non-empty. A RECEIVE of 0 takes priority over
					// READ, so READ is ignored for such a row.
					h.status_tv.setTextColor(Color.rgb(0, 170, 0));
					h.status_tv.setText(myContext.getResources().getString(R.string.not_receive));
					h.date_tv.setText("");
					h.time_tv.setText("");
				}
				//已讀取
				else if(((String)map.get("READ")).equals("1")) {

					// The read state is checked before the received state, so a row with RECEIVE 1
					// and READ 1 shows as read, with READ_DATE and READ_TIME.
					h.status_tv.setTextColor(Color.rgb(170, 0, 0));
					h.date_tv.setTextColor(Color.rgb(170, 0, 0));
					h.time_tv.setTextColor(Color.rgb(170, 0, 0));
					
					h.status_tv.setText(myContext.getResources().getString(R.string.already_read));

					h.date_tv.setText((String)map.get("READ_DATE"));
					h.time_tv.setText((String)map.get("READ_TIME"));
				}
				//已接收
				else {

					// This fallback covers any RECEIVE other than 0 with a READ other than 1. For
					// example, RECEIVE 1 and READ 0 shows the received state with RECEIVE_DATE and
					// RECEIVE_TIME.
					h.status_tv.setTextColor(Color.rgb(0, 0, 170));
					h.date_tv.setTextColor(Color.rgb(0, 0, 170));
					h.time_tv.setTextColor(Color.rgb(0, 0, 170));

					h.status_tv.setText(myContext.getResources().getString(R.string.already_receive));

					h.date_tv.setText((String)map.get("RECEIVE_DATE"));
					h.time_tv.setText((String)map.get("RECEIVE_TIME"));
				}
			}
			else {
				
				// Both visibilities are set in each branch, so a recycled view never shows both
				// parts at once.
				h.layout.setVisibility(View.GONE);
				h.next_tv.setVisibility(View.VISIBLE);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView next_tv;
		
		public RelativeLayout layout;
		
		public TextView name_tv;
		public TextView email_tv;
		public TextView dept_tv;
		public TextView status_tv;
		public TextView date_tv;
		public TextView time_tv;
	}
	
}
