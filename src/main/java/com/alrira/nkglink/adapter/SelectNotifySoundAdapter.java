/*
 * Shows notification sounds as rows, each with a title and a radio button whose state comes from
 * the map's SELECTED value. The adapter keeps no selection of its own. The caller marks the choice
 * by changing SELECTED in the shared list and refreshing the view. Rows are recycled through a
 * ViewHolder stored as the view's tag.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alrira.nkglink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectNotifySoundAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> allSoundList;

	private LayoutInflater inflater; 

	public SelectNotifySoundAdapter(Context context, ArrayList<HashMap<String, String>> allSoundList) {

		this.allSoundList = allSoundList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}

	@Override
	public int getCount() {

		return allSoundList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return allSoundList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {

		// Ids are always 0, so they cannot identify a sound.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder h;

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.select_notify_sound_item, parent, false);
			
			h = new ViewHolder();

			h.name_tv    = ((TextView)convertView.findViewById(R.id.adapter_select_notify_sound_name_textView));
			h.rb       = ((RadioButton)convertView.findViewById(R.id.adapter_select_notify_sound_radioButton));
	
			convertView.setTag(h);
		} else {
			h = (ViewHolder)convertView.getTag();
		}

		HashMap<String, String> map = allSoundList.get(position);

		h.name_tv.setText(map.get("TITLE"));

		// Only NO, in any letter case, unchecks the button; any other value, such as YES or an
		// empty string, checks it. Both branches set the state, so a recycled row never keeps the
		// previous row's check.
		if(map.get("SELECTED").compareToIgnoreCase("NO") == 0) {
			h.rb.setChecked(false);
		}
		else {
			h.rb.setChecked(true);
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView name_tv;
		RadioButton rb;
	}
}
