/*
 * Shows a message log that mixes date header rows with message rows giving time, name and content.
 * Each map's TYPE decides the row kind, and the two reported view types let the list recycle each
 * kind only into its own layout. The message text size comes from a stored preference read at
 * construction. It can be changed later, but it is applied only when a message row is inflated.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrira.nkglink.R;
import com.alrira.nkglink.utility.PreferenceForLink;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewOracleMessageAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> allMessage = null;
    /**
     * "1", "2" and "3" give 15, 20 and 25 sp; null or any other value keeps the layout's own size.
     */
    private String fontSize = "";
    
    public ViewOracleMessageAdapter(Context context, ArrayList<HashMap<String, String>> allMessage) {

        this.allMessage = allMessage;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fontSize = PreferenceForLink.getBroadcastFontSize(context);
    }

    /**
     * Affects only rows inflated after the call; rows already created keep their size even when
     * recycled, and the adapter does not refresh itself.
     */
    public void changeFontSize(String fontSize) {
    	this.fontSize = fontSize;
    }
    
    @Override
    public int getCount() {
        return allMessage.size();
    }

    @Override
    public Object getItem(int position) {
        return allMessage.get(position);
    }

    private final int TYPE_MAX_COUNT = 2;
    private final int TYPE_DATE = 0;
    private final int TYPE_TEXT = 1;

    @Override
    public int getItemViewType(int position) {
        // A TYPE of DATE in any case, such as "date", makes a header row; anything else, including
        // an unknown type, makes a message row.
        if(allMessage.get(position).get("TYPE").equalsIgnoreCase("DATE"))
            return TYPE_DATE;
        return TYPE_TEXT;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the two values getItemViewType returns, because the list keeps a separate
        // recycle pool for each type index.
        return TYPE_MAX_COUNT;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    /**
     * Header rows fill only dateTextView, and message rows fill only the other three fields.
     */
    public static class ViewHolder {

        TextView dateTextView;
        TextView timeTextView;
        TextView nameTextView;
        TextView talkTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        try {

            int type = getItemViewType(position);

            // Because the list recycles views by type, a given convertView always has this
            // position's layout, and its tag holds the matching fields.
            if (convertView == null) {
                holder = new ViewHolder();

                switch (type) {
                    case TYPE_DATE:
                        convertView = inflater.inflate(R.layout.view_oracle_message_date_item, parent, false);
                        holder.dateTextView = (TextView)convertView.findViewById(R.id.view_oracle_message_date_item_TextView);
                        break;

                    case TYPE_TEXT:
                        convertView = inflater.inflate(R.layout.view_oracle_message_item, parent, false);	
                        holder.talkTextView = (TextView)convertView.findViewById(R.id.view_oracle_message_item_content_TextView);
                        holder.timeTextView = (TextView)convertView.findViewById(R.id.view_oracle_message_item_time_TextView);
                        holder.nameTextView = (TextView)convertView.findViewById(R.id.view_oracle_message_item_name_TextView);

                        if(fontSize != null) {
                            switch (fontSize) {
                                case "1":
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                    break;
    
                                case "2":
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                    break;
    
                                case "3":
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                                    break;
                            }
                        }

                        break;
                }
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder)convertView.getTag();

            HashMap<String, String> map = allMessage.get(position);
            // Binding repeats the TYPE check, and every TYPE other than "DATE" fills the text fields.
            if(map.get("TYPE").equalsIgnoreCase("DATE")) {
                holder.dateTextView.setText(map.get("DATE"));
            }
            else {
                holder.timeTextView.setText(map.get("TIME"));
                holder.nameTextView.setText(map.get("NAME"));
                holder.talkTextView.setText(map.get("CONTENT_STRING"));
            }
        }
        catch(Exception e) {
            // A failure, such as a missing TYPE, is printed, and whatever view exists at that
            // point is returned.
            e.printStackTrace();
        }

        return convertView;
    }
}
