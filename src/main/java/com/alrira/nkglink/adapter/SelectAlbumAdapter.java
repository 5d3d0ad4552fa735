/*
 * Lists photo albums to pick from, each row with a thumbnail, a name and a photo count. Thumbnails
 * come from a bitmap list that lines up with the album list when one is given; otherwise each is
 * loaded through Utl.loadBitmap from the album's numeric ID.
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

import com.alrira.nkglink.R;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectAlbumAdapter extends BaseAdapter
{
	private Context myContext = null;
	private LayoutInflater inflater = null;
	/**
	 * Each map needs NAME as text and COUNT, plus ID as a Long when no bitmap list is given.
	 */
	private ArrayList<HashMap<String, Object>> allAlbumList = null;
	
	private ArrayList<Bitmap> allPhotoList = null;
	
	public SelectAlbumAdapter(Context context, ArrayList<HashMap<String, Object>> list, ArrayList<Bitmap> pl) {
		allAlbumList = list;
		allPhotoList = pl;
		
		myContext = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return allAlbumList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return allAlbumList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.select_album_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.adapter_select_album_imageview);
            holder.name_tv = (TextView)convertView.findViewById(R.id.adapter_select_album_name_textView);
            holder.count_tv = (TextView)convertView.findViewById(R.id.adapter_select_album_count_textView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Errors while binding are printed and the row is returned showing whatever it last
        // showed.
        try {
        	HashMap<String, Object> item = allAlbumList.get(position);
        	
        	// A non-null bitmap list must cover every position, since it is indexed like the album
        	// list.
        	if (allPhotoList != null) {
        		holder.image.setImageBitmap(allPhotoList.get(position));
        	}
        	else {
	        	// The cast needs the ID value to be a Long; any other type throws and is caught
	        	// below.
	        	long albumID = (Long) item.get("ID");
	    		
	    		Utl.loadBitmap(myContext, albumID, holder.image);
        	}
        	
       		holder.name_tv.setText((CharSequence)item.get("NAME"));
       		// COUNT is turned into text by concatenation and followed by a fixed suffix.
       		holder.count_tv.setText(item.get("COUNT")+"張");
       		 
        } catch (Exception ex) {
	        ex.printStackTrace();   
	    } 
        
        return convertView;
	}
	
	public static class ViewHolder
	{
		ImageView image;
		TextView name_tv;
		TextView count_tv;
	}
	
}
