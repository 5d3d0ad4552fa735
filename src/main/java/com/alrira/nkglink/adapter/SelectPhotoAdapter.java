/*
 * Fills a grid of square photo cells, each with a thumbnail and a check box that mirrors the map's
 * SELECT flag. The cell size is computed once from the screen width, so that three cells and a
 * small gap fit across. Views are recycled through a tagged ViewHolder, and each cell's image is
 * loaded from the photo's ID.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.alrira.nkglink.R;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectPhotoAdapter extends BaseAdapter {

	private LayoutInflater inflater; 
	private ArrayList<HashMap<String, Object>> allPhotoList;
	private Context myContext = null;
	private int newWidth;

	public SelectPhotoAdapter(Context context, ArrayList<HashMap<String, Object>> allPhotoList) {

		this.allPhotoList = allPhotoList;
		myContext = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  

		// The padding is 3 dp converted to pixels. At 480 dpi and 1080 px wide it is 9, and (1080
		// - 9) / 3 gives a 357 px cell; the cast truncates before the integer division.
		DisplayMetrics dm = this.myContext.getResources().getDisplayMetrics();
		float padding = 3.0f * (dm.densityDpi / 160.0f);
		newWidth = (int)(dm.widthPixels - padding) / 3;
	}

	@Override
	public int getCount() {

		return allPhotoList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return  allPhotoList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder h;

		try {

			HashMap<String, Object> map = allPhotoList.get(position);

			if(convertView == null) {
				convertView = inflater.inflate(R.layout.select_photo_item, parent, false);

				h = new ViewHolder();

				h.image  = ((ImageView)convertView.findViewById(R.id.adapter_select_photo_imageview));
				h.layout = ((ViewGroup)convertView.findViewById(R.id.adapter_select_photo_r1));
				h.select = ((CheckBox)convertView.findViewById(R.id.adapter_select_photo_checkBox));

				// The square size is applied only when a cell is inflated, and recycled cells keep
				// it, so newWidth stays fixed for the adapter's life.
				h.layout.setLayoutParams(new AbsListView.LayoutParams(newWidth, newWidth));

				convertView.setTag(h);
			} else {
				h = (ViewHolder)convertView.getTag();
			}

			// SELECT must hold a Boolean; a missing value or one of another type throws and is
			// printed by the catch below. Both branches set the box, so a recycled cell never
			// keeps the old check.
			if((Boolean)map.get("SELECT"))
				h.select.setChecked(true);
			else
				h.select.setChecked(false);

			Utl.loadBitmap(this.myContext,(Long)map.get("ID"), h.image);

		} catch(Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		ImageView image;
		ViewGroup layout;
		CheckBox select;
	}
}
