/*
 * Fills a grid or list with emoticon images, one per map, each map holding a FILE_NAME value.
 * getView reuses the recycled cell's ViewHolder. It passes the file name, the context and the
 * cell's ImageView to Utl.loadBitmap, which fills the image. Any exception is printed and the cell
 * is returned as it is.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alrira.nkglink.R;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class EmoticonsAdapter extends BaseAdapter {
	/**
	 * Values are typed Object; FILE_NAME is cast to String in getView, so it must hold a String or
	 * the cast throws and the cell is left unbound.
	 */
	private ArrayList<HashMap<String, Object>> allList;
	private LayoutInflater inflater = null;
	/**
	 * Kept because Utl.loadBitmap takes a Context.
	 */
	private Context myContext;
	    	
    public EmoticonsAdapter(Context context, ArrayList<HashMap<String, Object>> allList) {
    	this.allList = allList;
    	this.myContext = context;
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
		// Every cell reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	try {
    		HashMap<String, Object> item = allList.get(position);
            ViewHolder viewHolder;	        	
            if( convertView == null ) {
            	convertView = inflater.inflate(R.layout.emoticons_item, parent, false );
            	viewHolder = new ViewHolder();
            	viewHolder.image = (ImageView) convertView.findViewById(R.id.emoticons_item_ImageView );
            	convertView.setTag(viewHolder);
            }
            else 
            	viewHolder = (ViewHolder)convertView.getTag();
        	
            Utl.loadBitmap(myContext, (String) item.get("FILE_NAME"), viewHolder.image);
            
    	} catch (Exception ex) {
    		// Errors such as a failed cast are printed rather than thrown, so one bad entry does
    		// not stop the grid.
    		ex.printStackTrace();
    	}
		
        return convertView;
	}

    public static class ViewHolder {
    	public ImageView image;
    }	

}
