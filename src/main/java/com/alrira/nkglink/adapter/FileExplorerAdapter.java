/*
 * Lists files and folders for browsing, one row per map holding IS_DIRECTORY, NAME and DATE.
 * getView inflates file_explorer_item only when no row is recycled and keeps its three views in a
 * ViewHolder tag. It then picks a folder or document icon and writes the name and date. Binding
 * errors are printed and logged, and the row is still returned.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrira.nkglink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FileExplorerAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> myFiles;
	private LayoutInflater inflater = null;
	
	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
	    TextView dateTextView;
	    ImageView imageView;
	    TextView nameTextView;
	}
	
	public FileExplorerAdapter(Context myContext, ArrayList<HashMap<String, String>> myFiles) {
		this.myFiles = myFiles;
		inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.myFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return myFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    ViewHolder viewHolder;
	    if (convertView == null) {
	    	viewHolder = new ViewHolder();
	        view = inflater.inflate(R.layout.file_explorer_item, parent, false);
	        viewHolder.imageView = (ImageView) view.findViewById(R.id.adapter_file_explorer_imageview);
	        viewHolder.nameTextView = (TextView) view.findViewById(R.id.adapter_file_explorer_name_textView);
	        viewHolder.dateTextView = (TextView) view.findViewById(R.id.adapter_file_explorer_date_textView);
	        view.setTag(viewHolder);
	    } else {
	        view = convertView;
	        viewHolder = (ViewHolder) view.getTag();
	    }
	    try {
	        HashMap<String, String> hashMap = myFiles.get(position);
	        // Only "Y" marks a folder; any other value, for example "N", shows the document icon.
	        if (hashMap.get("IS_DIRECTORY").equals("Y")) {
	            viewHolder.imageView.setImageResource(R.drawable.folder_icon_yellow);
	        } else {
	            viewHolder.imageView.setImageResource(R.drawable.document_txt_ico);
	        }
	        viewHolder.nameTextView.setText(hashMap.get("NAME"));
	        viewHolder.dateTextView.setText(hashMap.get("DATE"));
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        // Logged at verbose level under the adapter's name, with the exception message.
	        Log.v("FileExplorerAdapter", "error=" + ex.getMessage());
	    }
	    return view;
	}
}
