/*
 * Binds a list of friend and group entries, each a string map, to rows that show a portrait, a
 * name, a second line and a checkbox. Plain friends show their email in lower case on the second
 * line, while groups show their creation time reformatted from a compact timestamp. The checkbox
 * reflects the INVITE flag. Portraits come from a bitmap list kept in step with the entry list by
 * position, and tapping one starts a handler bound to the entry's email and the given parent view.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrira.nkglink.PortraitImageViewClick;
import com.alrira.nkglink.R;
import com.alrira.nkglink.utility.Utl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GroupFriendsAdapter extends BaseAdapter
{
    private Context myContext = null;
    private  SimpleDateFormat formatter;
    private  SimpleDateFormat dateFormatter;
    private LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> allFriendsList = null;
    /**
     * Portraits parallel to allFriendsList, so entry i's bitmap sits at index i; null or empty
     * means no portraits are drawn.
     */
    private ArrayList<Bitmap> allPhotosList = null;
    /**
     * Anchor handed to the portrait click handler; when null, portraits get no click handler.
     */
    private View parentView = null;

    public GroupFriendsAdapter(Context context, ArrayList<HashMap<String, String>> allFriendsList, ArrayList<Bitmap> allPhotos, View parentView) {
        myContext = context;
        this.parentView = parentView;
        this.allFriendsList = allFriendsList;
        this.allPhotosList = allPhotos;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Parses GROUP_DATE values made of year, month, day, hour, minute and second digits in
        // that order, 14 characters in all.
        formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // Output pattern with year, month and day markers, then an AM/PM marker and 12-hour time.
        dateFormatter = new SimpleDateFormat("yyyy年MM月dd日a hh:mm");
    }

    public int getCount() {
        return allFriendsList.size();
    }

    public Object getItem(int position) {
        return allFriendsList.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // Reuses the holder stored in a recycled row's tag, so the four child views are looked up
        // only once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_friends, parent, false);
            holder = new ViewHolder();
            holder.photo_iv = (ImageView) convertView.findViewById(R.id.adapter_group_friends_imageview);
            holder.name_tv = (TextView) convertView.findViewById(R.id.adapter_group_friends_name_textView);
            holder.email_tv = (TextView) convertView.findViewById(R.id.adapter_group_friends_email_textView);
            holder.cb = (CheckBox) convertView.findViewById(R.id.adapter_group_friends_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> item = allFriendsList.get(position);
        holder.name_tv.setText(item.get("NAME"));

        String is_group = item.get("IS_GROUP");
        // A missing IS_GROUP counts as a plain friend; any value other than 0 is treated as a
        // group.
        if (is_group==null || is_group.equals("0"))
        {
            holder.email_tv.setText(item.get("EMAIL").toLowerCase());
        }
        else
        {
            String create_time = item.get("GROUP_DATE");
            // Shorter values can't hold the 14-digit stamp, so the line is blanked; the length
            // check runs before trim, so surrounding spaces count toward it.
            if (create_time==null || create_time.length()<14)
                holder.email_tv.setText("");
            else
            {
                create_time= create_time.trim();
                Date d = new Date();
                // If parsing fails, d keeps the current time from new Date(), so the label shows
                // now instead of throwing.
                try {
                    d = formatter.parse(create_time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                create_time = myContext.getResources().getString(R.string.create_group_at)+ " : "+ dateFormatter.format(d);
                holder.email_tv.setText(create_time);
            }
        }

        // Only NO, in any letter case, clears the box; every other value checks it.
        if (item.get("INVITE").compareToIgnoreCase("NO")==0)
        {
            holder.cb.setChecked(false);
        }
        else
        {
            holder.cb.setChecked(true);
        }

        // Row i uses photo i, so a non-empty photo list must hold at least getCount() entries.
        if (allPhotosList!=null && allPhotosList.size()>0)
        {
            holder.photo_iv.setImageBitmap(Utl.getCircleBitmap(allPhotosList.get(position)));

            // A new listener is made on each bind so the tap uses the email of the entry now
            // shown.
            if (parentView!=null)
                holder.photo_iv.setOnClickListener(new PortraitImageViewClick(myContext, item.get("EMAIL"), parentView));
        }

        return convertView;
    }


    /**
     * Holds the child views of one inflated row and is stored as that row's tag.
     */
    public static class ViewHolder
    {
        ImageView photo_iv = null;
        TextView name_tv = null;
        TextView email_tv = null;
        CheckBox cb = null;
    }
}
