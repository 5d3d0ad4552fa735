/*
 * Displays user search results as rows built from object maps and handles the action button on
 * each user row. Rows whose TYPE is 1 show name, department, email and a button whose label and
 * action depend on the IS_PUBLIC, IS_FRIEND and USE flags; other rows show only a next-page text.
 * A tap on a public account either opens its existing chat or asks the socket service to create
 * one, showing a progress dialog until the owner calls setProgressStop. A tap on a user of the app
 * confirms and stores them as a friend locally, and anyone else gets an invitation through a share
 * chooser.
 */
package com.alrira.nkglink.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrira.nkglink.R;
import com.alrira.nkglink.SocketService;
import com.alrira.nkglink.TalkGroup;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SeekLinkUserAdapter extends BaseAdapter
{
	Context myContext = null;
	
	private ArrayList<HashMap<String, Object>> allLinkUserList = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Set later through setService; while null, tapping a public account with no known chat does
	 * nothing.
	 */
	private SocketService myService = null;
	/**
	 * Non-null while a chat request to the service is pending, which also blocks a second request
	 * until setProgressStop clears it.
	 */
	private ProgressDialog progress = null;
	
	public SeekLinkUserAdapter(Context ctx, ArrayList<HashMap<String, Object>> allItems) {
		myContext = ctx;
		allLinkUserList = allItems;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setService(SocketService service) {
		myService = service;
	}
	
	/**
	 * Called by the owner when the service answers, so the next public-account tap may send a
	 * request again.
	 */
	public void setProgressStop() {
		if (progress!=null) {
			progress.dismiss();
			progress = null;
		}
	}
	
	@Override
	public int getCount() {
		return allLinkUserList.size();
	}

	@Override
	public Object getItem(int position) {
		return allLinkUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.seek_link_user_item, null);
            holder = new ViewHolder();
            holder.next_tv = (TextView)convertView.findViewById(R.id.adapter_seek_link_user_next_textView);
            holder.layout = (RelativeLayout)convertView.findViewById(R.id.adapter_seek_link_user_info_layout);
            holder.friend_iv = (ImageView)convertView.findViewById(R.id.adapter_seek_link_user_firend_imageview);
            holder.addFriend_bn = (Button)convertView.findViewById(R.id.adapter_seek_link_user_seek_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        try {
        	
        	final HashMap<String, Object> item = allLinkUserList.get(position);
            // Values are cast to String and Boolean, so a missing or wrongly typed key throws and
            // is caught below, leaving the row as last bound.
            if (((String)item.get("TYPE")).equals("1")) // User
            {
            	holder.layout.setVisibility(View.VISIBLE);
            	holder.next_tv.setVisibility(View.GONE);
            	
                TextView name_tv = (TextView)convertView.findViewById(R.id.adapter_seek_link_user_name_textView);
                TextView email_tv = (TextView)convertView.findViewById(R.id.adapter_seek_link_user_email_textView);
            	
            	String dept = (String) item.get("DEPT");
            	email_tv.setText((String)item.get("EMAIL"));
            	// The department is appended in brackets only when non-empty, e.g. name A with
            	// department B shows A【B】.
            	if (dept.length()>0)
            		name_tv.setText((String)item.get("NAME")+"【"+(String)item.get("DEPT")+"】");
            	else
            		name_tv.setText((String)item.get("NAME"));
               
                // The listener is rebuilt on each bind with this position so a recycled button
                // acts on the row now shown.
                holder.addFriend_bn.setOnClickListener(new ItemButton_Click(position));
            	// IS_PUBLIC is checked first: a public account gets the chat button, an existing
            	// friend gets the friend icon and no button, and anyone else gets add-friend or
            	// invite depending on USE.
            	if ((Boolean) item.get("IS_PUBLIC")) {
            		holder.friend_iv.setVisibility(View.GONE);
            		holder.addFriend_bn.setText(R.string.chat);
            		holder.addFriend_bn.setBackgroundColor(Color.rgb(0, 0, 170));
            		holder.addFriend_bn.setVisibility(View.VISIBLE);
            	}
            	else if ((Boolean) item.get("IS_FRIEND")) {
            		holder.friend_iv.setVisibility(View.VISIBLE);
            		holder.addFriend_bn.setVisibility(View.GONE);
            	}
            	else {
            		holder.friend_iv.setVisibility(View.GONE);
            		if ((Boolean) item.get("USE")) {
            			holder.addFriend_bn.setText(R.string.add_friend);
            			holder.addFriend_bn.setBackgroundResource(R.drawable.selector_preview_emoticons_background);
            		}
            		else {
            			holder.addFriend_bn.setText(R.string.invite);
            			holder.addFriend_bn.setBackgroundColor(Color.rgb(170, 0, 0));
            		}
           			holder.addFriend_bn.setVisibility(View.VISIBLE);
            	}
            }
            else {
            	holder.layout.setVisibility(View.GONE);
            	holder.next_tv.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
        
        return convertView;
	}
	
	/**
	 * Reads the row when clicked rather than when bound, so it sees flag changes made after
	 * binding.
	 */
	class ItemButton_Click implements View.OnClickListener
	{
		private int position;
		
		ItemButton_Click(int index) {
			position = index;
		}
		
		public void onClick(View v) 
		{
        	
        	final HashMap<String, Object> item = allLinkUserList.get(position);
        	final String f_email = (String) item.get("EMAIL");
        	final String f_name = (String) item.get("NAME");
        	final boolean useNKG = (Boolean) item.get("USE");
        	
        	// 公共帳號
        	if ((Boolean) item.get("IS_PUBLIC")) {
        		HashMap<String, String> self = new HashMap<String, String>();
    			PreferenceForLink.getSelfIdName(myContext, self);
    			// Looks up the stored chat id between this account and the current user; non-null
    			// means a chat already exists and is opened directly.
    			String f_id = NKGonLineDBUtl.dbQueryFriendIdbyOther(myContext, f_email, self.get("ID"));
    			if (f_id != null) {
    				Intent intent = new Intent(myContext, TalkGroup.class);
    				// 3 is the kind this tap uses for public-account chats, the same value sent as
    				// the first argument to the service below.
    				intent.putExtra("IS_GROUP", 3);
    				intent.putExtra("NAME", f_name);
    				intent.putExtra("ID", f_id);

    				// The context must be an Activity, since it is cast right after to finish the
    				// search screen once the chat is opened.
    				myContext.startActivity(intent);
    			    					
    				((Activity)myContext).finish();
    			}
    			else if (myService!=null && progress==null) {
    				// The new chat id joins the user's id with a date-time string, and the name
    				// pairs both display names, e.g. friend A and self B give A-B.
    				String g_id = self.get("ID") +  Utl.getDateTimeString();
    				String g_name = String.format("%s-%s", f_name, self.get("NAME"));
					// The dialog appears only when the service reports the request as sent;
					// otherwise the user is asked to retry.
					if (myService.sendLeadingCode_Zj("3", g_id, g_name,
							Utl.getDateTimeString(), f_email)) {
				        // Cancelable by the user, but progress stays set until setProgressStop
				        // runs, so requests stay blocked until then.
				        progress = ProgressDialog.show(myContext, 
				        		myContext.getResources().getString(R.string.chat), 
				        		myContext.getResources().getString(R.string.wait_process), 
				        		true, true);
					}
					else {
						Toast.makeText(myContext, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
					}
    			}
    			
    			return;
    		}
        	
        	// NKGonLink 會員 && 使用NKGLink
            if (useNKG)
            {
            	AlertDialog.Builder dialog = new AlertDialog.Builder(myContext);
            	
				dialog.setTitle(myContext.getResources().getString(R.string.add_friend));
				dialog.setMessage(String.format(myContext.getResources().getString(R.string.confirm_to_add_friend), f_name));
				dialog.setNegativeButton(myContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		
	            	}   
	            });
				dialog.setPositiveButton(myContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) 
	            	{
	            		// Every row whose email matches, ignoring case, is updated, so duplicate
	            		// results all switch to the friend icon.
	            		for (int i=0; i<allLinkUserList.size(); i++) {
	            			HashMap<String, Object> item1 = allLinkUserList.get(i);
	            			String email = (String) item1.get("EMAIL");
	            			if (email != null && email.equalsIgnoreCase(f_email)) {
				    			// An unknown email is inserted with 0 as the fourth argument; a
				    			// known one gets the same 0 through dbUpdateFriendIsGroup.
				    			if (!NKGonLineDBUtl.dbExistFriend(myContext, f_email)) {
				    		    	NKGonLineDBUtl.dbInsertFriend(myContext, f_email, f_name, 0, null);
				    		    }
				    			// 同意後unhide此好友
				    		    else {
				    		    	NKGonLineDBUtl.dbUpdateFriendIsGroup(myContext, f_email, 0);
				    		    }
	            				// 改變好友圖示
	            				item1.put("IS_FRIEND", true);
	            				allLinkUserList.set(i, item1);
	            			}
	            		}
	            		
						// Rebinds the rows so the updated ones show the friend icon and drop the
						// button.
						notifyDataSetChanged();
	            	}   
	            }).show();
			}
	    	
			// 沒有NKGonLink會員 || 沒有使用NKG
			else {
		            // Opens a chooser for a plain-text invitation with the recipient's address
		            // prefilled, so the user picks the app that sends it.
		            Intent intent=new Intent(Intent.ACTION_SEND);
		            intent.setType("text/plain");
		            intent.putExtra(Intent.EXTRA_TEXT,"Invite you install NKGLink APP from : \n\nhttps://play.google.com/store/apps/details?id=com.alrira.nkglink&hl=zh-TW\n\n or \n\nhttp://apk-download.example:8003/apk/nkglink.apk");
		            intent.putExtra(Intent.EXTRA_SUBJECT,"NKGLink APP");
		            String sendTo[] = {f_email};
		            intent.putExtra(Intent.EXTRA_EMAIL, sendTo);
		            myContext.startActivity(Intent.createChooser(intent, myContext.getResources().getString(R.string.invite)));
			}
		}
	}
	
	/**
	 * Holds the views reused across rows; the name and email views are looked up again on each
	 * bind instead.
	 */
	public static class ViewHolder
	{
		public RelativeLayout layout = null;
		public ImageView friend_iv = null;
    	public Button addFriend_bn = null;
    	public TextView next_tv = null;
	}

}
