/*
 * Shows a sectioned friend list for inviting members to a group, mixing header rows and friend
 * rows in one list of string maps. Each map's LAYOUT_TYPE picks the row kind: 0 is a header
 * showing TAG, anything else a friend row with name, email, a role icon and a portrait. Declaring
 * two view types lets the list recycle a row only into a position of the same kind, so the holder
 * fields set at inflation match the ones getView fills. Portraits are read by list position,
 * header rows included.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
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

public class InviteJoinGroupAdapter extends BaseAdapter
{
    /**
     * Holds child views for either row kind; only the fields of the kind that was inflated are
     * set, the others stay null.
     */
    public static class ViewHolder
    {
        ImageView photoImageView;
        TextView tagTextView;
        TextView emailTextView;
        TextView nameTextView;
        ImageView expandImageView;
        ImageView friendTypeImageView;
    }

    private ArrayList<HashMap<String, String>> allFriendsList;
    private ArrayList<Bitmap> allPhotosList = null;
    private LayoutInflater inflater;
    /**
     * Two view types whose numbers match the LAYOUT_TYPE strings; getView compares them through
     * Integer.toString.
     */
    private final int TYPE_MAX_COUNT = 2;
    private final int TYPE_TAG =0;
    private final int TYPE_FRIEND = 1;

    public InviteJoinGroupAdapter(Context context, ArrayList<HashMap<String, String>> allFriendsList, ArrayList<Bitmap> allPhotos) {
        this.allFriendsList = allFriendsList;
        this.allPhotosList = allPhotos;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return allFriendsList.size();
    }

    @Override
    public Object getItem(int position) {
        return allFriendsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        HashMap<String, String> item = allFriendsList.get(position);
        String type = item.get("LAYOUT_TYPE");
        // Any value other than 0 maps to the friend layout, so the type always stays below
        // TYPE_MAX_COUNT.
        if (type.equals("0"))
            return TYPE_TAG;
        else
            return TYPE_FRIEND;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, or a recycled view
        // could be handed to a row of the other kind.
        return TYPE_MAX_COUNT;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // The layout is picked only on inflation; a recycled convertView already has the right
        // kind because the list matches it by getItemViewType.
        if (convertView == null) {
            holder = new ViewHolder();
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_TAG:
                    convertView = inflater.inflate(R.layout.all_friends_tag, parent, false);
                    holder.tagTextView = (TextView)convertView.findViewById(R.id.all_friends_tag_textView);
                    holder.expandImageView = (ImageView)convertView.findViewById(R.id.all_friends_tag_imageview);
                    break;
                case TYPE_FRIEND:
                    convertView = inflater.inflate(R.layout.invite_join_group_member, parent, false);
                    holder.nameTextView = (TextView)convertView.findViewById(R.id.invite_join_group_member_name_textView);
                    holder.emailTextView = (TextView)convertView.findViewById(R.id.invite_join_group_member_email_textView);
                    holder.photoImageView = (ImageView)convertView.findViewById(R.id.invite_join_group_member_photo_imageview);
                    holder.friendTypeImageView = (ImageView)convertView.findViewById(R.id.invite_join_group_member_type_imageview);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any failure while binding, such as a missing key, is printed and logged, and the row is
        // returned as it was last bound.
        try {
            HashMap<String, String> item = allFriendsList.get(position);

            if (item.get("LAYOUT_TYPE").equals(Integer.toString(TYPE_TAG)))
            {
                holder.tagTextView.setText(item.get("TAG"));
                // Header rows in this list always hide the expand arrow.
                holder.expandImageView.setVisibility(View.GONE);
            }
            else if (item.get("LAYOUT_TYPE").equals(Integer.toString(TYPE_FRIEND)))
            {
                holder.nameTextView.setText(item.get("NAME"));
                holder.emailTextView.setText(item.get("EMAIL"));

                // Role icon by FRIEND_TYPE: 1 shows the leader icon, 2 and 3 show the friends
                // icon, 0 and 4 hide it while keeping its space in the layout; other values leave
                // the icon as last bound.
                if (item.get("FRIEND_TYPE").equals("0"))
                {
                    holder.friendTypeImageView.setVisibility(View.INVISIBLE);
                    holder.friendTypeImageView.setImageResource(R.drawable.friends);
                }
                else if (item.get("FRIEND_TYPE").equals("1"))
                {
                    holder.friendTypeImageView.setVisibility(View.VISIBLE);
                    holder.friendTypeImageView.setImageResource(R.drawable.leader);
                }
                else if (item.get("FRIEND_TYPE").equals("2"))
                {
                    holder.friendTypeImageView.setVisibility(View.VISIBLE);
                    holder.friendTypeImageView.setImageResource(R.drawable.friends);
                }
                else if (item.get("FRIEND_TYPE").equals("3"))
                {
                    holder.friendTypeImageView.setVisibility(View.VISIBLE);
                    holder.friendTypeImageView.setImageResource(R.drawable.friends);
                }
                else if (item.get("FRIEND_TYPE").equals("4"))
                {
                    holder.friendTypeImageView.setVisibility(View.INVISIBLE);
                    holder.friendTypeImageView.setImageResource(R.drawable.friends);
                }

                // Photos share indices with allFriendsList, header rows included, so a non-empty
                // list needs a slot for every position.
                if (allPhotosList!=null && allPhotosList.size()>0)
                    holder.photoImageView.setImageBitmap(Utl.getCircleBitmap(allPhotosList.get(position)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.v("InviteJoinGroupAdapter", ex.getMessage());
        }

        return convertView;
    }
}
