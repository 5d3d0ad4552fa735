/*
 * Shows a fixed menu of tool entries, each an icon tinted with one color plus a caption, taken by
 * position from two parallel arrays. No ViewHolder is used, so both child views are looked up on
 * every bind.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrira.nkglink.R;

public class TalkMenuAdapter extends BaseAdapter {

    private Integer[] myToolImageID = null;
    private String[] myToolText = null;
    private Context context = null;
    private LayoutInflater inflater = null;

    public TalkMenuAdapter(Context context, Integer[] myToolImageID, String[] myToolText) {

        this.context = context;
        this.myToolImageID = myToolImageID;
        this.myToolText = myToolText;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // The count follows the icon array, so the text array must be at least as long or binding
        // past its end throws.
        return myToolImageID.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed, so callers work from the clicked position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.talk_tool, parent, false);
        }

        ImageView img_iv = ((ImageView) convertView.findViewById(R.id.adapter_talk_tool_imageView));
        img_iv.setImageResource(myToolImageID[position]);
        // The tint is read from the color resource on every bind and is the same for every icon.
        img_iv.setColorFilter(context.getResources().getColor(R.color.main_menu_background));
        TextView text_tv = ((TextView) convertView.findViewById(R.id.adapter_talk_tool_textView));
        text_tv.setText(myToolText[position]);

        return convertView;
    }

}
