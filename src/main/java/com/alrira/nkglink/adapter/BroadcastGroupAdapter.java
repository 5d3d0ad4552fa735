/*
 * Lists broadcast groups with a checkbox each, one row per map in the given list. getView reuses
 * the recycled row, writes the group name with its member count, and sets the checkbox from the
 * INVITE value.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alrira.nkglink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BroadcastGroupAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, String>> allBroadcastList;
    private LayoutInflater inflater = null;
	
    public BroadcastGroupAdapter(Context c, ArrayList<HashMap<String, String>> myList) {
    	allBroadcastList = myList;
    	inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		if (view == null)
			view = inflater.inflate(R.layout.select_broadcast_group, null);
		
		HashMap<String, String> hashMap = allBroadcastList.get(position);
		TextView groupNameTextView = (TextView) view.findViewById(R.id.adapter_broadcast_group_name_textView);
		// For example, GROUP_NAME "Team" and GROUP_COUNT "5" give "Team【5人】"; a missing key shows
		// as "null" through string concatenation.
		groupNameTextView.setText("" + hashMap.get("GROUP_NAME") + "【" + hashMap.get("GROUP_COUNT") + "人】");
		
		CheckBox broadcastCheckBox = (CheckBox) view.findViewById(R.id.adapter_broadcast_group_checkBox);
		// INVITE "NO" in any letter case unchecks the box, and any other value checks it. Both
		// branches set the state, so a recycled row does not keep an old tick.
		if (hashMap.get("INVITE").compareToIgnoreCase("NO") == 0)
			broadcastCheckBox.setChecked(false);
		else
			broadcastCheckBox.setChecked(true);
		
		return view;
	}

}
