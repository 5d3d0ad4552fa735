/*
 * Binds a list of chat messages, each a map of string fields, to the rows of a conversation list
 * with eleven row layouts: a date separator plus sent and received variants of text, photo,
 * illustration, voice and file messages. getItemViewType picks the layout from the TYPE field and
 * from whether NAME is empty. getView inflates that layout once per recycled row, caches its child
 * views in a ViewHolder, then hands the row to processText, processImage, processSound or
 * processFile. Those methods fill in the time, the content and the delivery status for sent rows,
 * and the sender's name and portrait for received rows in group modes. Font size, group admin ID
 * and public name are adapter state that callers can change between redraws.
 */
package com.alrira.nkglink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrira.nkglink.PortraitImageViewClick;
import com.alrira.nkglink.R;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TalkContentAdapter extends BaseAdapter {
    private Context myContext;
    /**
     * Each row is a map keyed by names such as TYPE, NAME, ID, TIME, CONTENT_STRING, RECEIVE_COUNT
     * and READ_COUNT. The caller's list is stored as given, so rows the caller adds or edits are
     * what the next redraw shows.
     */
    private ArrayList<HashMap<String, String>> allMessage;
    private LayoutInflater inflater;
    /**
     * Compared only with "0" and "3". "0" hides sender details on received rows and gives a single
     * status label on sent rows. "3" also gives the single label, but tags senders other than
     * groupAdmin with publicName. Any other value shows names and read counts.
     */
    private String isGroup;
    /**
     * Passed to every portrait click handler. When it is null, getView attaches no portrait click
     * handler.
     */
    private View parentView;
    /**
     * Compared case-insensitively with a row's ID when isGroup is "3". Until set, it is empty and
     * so matches no sender ID.
     */
    private String groupAdmin = "";
    private String publicName = "";
    /**
     * Preference value "1", "2" or "3", mapped in getView to 15, 20 or 25 sp. Any other value, or
     * null, leaves the layout's own text size.
     */
    private String fontSize;
    /**
     * Longest side, in pixels, that a photo may take: 60% of the screen width. For example, 1080
     * px gives 648.
     */
    private float newWidth;
    /**
     * Size that the talk_left_image layout declares for its image view. Illustrations are drawn at
     * this size, or at half of it.
     */
    private RelativeLayout.LayoutParams sourceParams;

    /**
     * Must equal the number of distinct values getItemViewType can return, here 0 to 10. The list
     * uses this count to keep a separate recycle pool for each layout.
     */
    private final int TYPE_MAX_COUNT = 11;
    private final int TYPE_DATE = 0; //日期
    private final int TYPE_SEND_TEXT = 1; //發送文字
    private final int TYPE_RECEIVE_TEXT = 2;   //接收文字
    private final int TYPE_SEND_IMAGE = 3; //發送圖片
    private final int TYPE_RECEIVE_IMAGE = 4;   //接收圖片
    private final int TYPE_SEND_ILL = 5; //發送插圖
    private final int TYPE_RECEIVE_ILL = 6;   //接收插圖
    private final int TYPE_SEND_SOUND = 7; //發送語音
    private final int TYPE_RECEIVE_SOUND = 8;   //接收語音
    private final int TYPE_SEND_FILE = 9; //發送檔案
    private final int TYPE_RECEIVE_FILE = 10;   //接收檔案

    /**
     * Caches the child views of one inflated row so binding avoids repeated findViewById calls.
     * Each layout fills only the fields it has; the rest stay null. A process method must
     * therefore touch only the fields its row type sets, for example only received rows have
     * friendImage.
     */
    public static class ViewHolder
    {
        TextView talkTextView = null;       //文字聊天內容或檔案名稱
        TextView timeTextView = null;       //聊天時間
        TextView dateTextView = null;       //日期
        TextView nameTextView = null;       //好友名字
        TextView receiveCountTextView = null;   //讀取人數
        TextView durationTextView = null;       //語音長度或檔案大小
        ImageView image = null;             //聊天圖片、麥克風或檔案圖示
        ImageView playImage = null;         //MIC播放圖片
        ImageView friendImage = null;       //好友頭像
        RelativeLayout layout = null;
    }

    public TalkContentAdapter(Context myContext, ArrayList<HashMap<String, String>> allMessage, String isGroup, View _parentView) {
        this.myContext = myContext;
        this.allMessage = allMessage;
        this.inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isGroup = isGroup;
        this.parentView = _parentView;

        // Read once here; later changes arrive through changeFontSize.
        this.fontSize = PreferenceForLink.getTalkFontSzie(myContext);
        //改變左右兩邊圖片及插圖佔用的寬度比例
        newWidth = this.myContext.getResources().getDisplayMetrics().widthPixels * 0.6f;

        //取得插圖原始大小
        ImageView _ImageView = (ImageView) inflater.inflate(R.layout.talk_left_image, null, false).findViewById(R.id.talk_left_image_ImageView);
        // Inflated without a parent only to read the layout params declared in XML. The view
        // itself is discarded, and processImage later copies width and height from these params.
        sourceParams = (RelativeLayout.LayoutParams) _ImageView.getLayoutParams();
    }

    /**
     * getView applies the size only when it inflates a new text row. Rows that are already built
     * keep their old size until the list stops reusing them.
     */
    public void changeFontSize( String fontSize )
    {
        this.fontSize = fontSize;
    }

    /**
     * Used only in mode "3" to decide which senders are shown as themselves rather than as the
     * public account.
     */
    public void setGroupAdmin( String groupAdminID )
    {
        this.groupAdmin = groupAdminID;
    }
    public void setPublicName( String name )
    {
        this.publicName = name;
    }

    @Override
    public int getCount() {
        return this.allMessage.size();
    }

    @Override
    public Object getItem(int i) {
        return this.allMessage.get(i);
    }

    /**
     * Maps a row to one of the eleven layouts. TYPE is matched case-insensitively. For any
     * non-date type, an empty NAME means the message was sent from this device, so the right-hand
     * layout is used, while a non-empty NAME gives the left-hand layout. TYPE must be present on
     * every row, and NAME on every non-date row, since both are dereferenced directly.
     */
    @Override
    public int getItemViewType(int position) {

        int type = TYPE_DATE;
        HashMap<String,String> rowMessage = this.allMessage.get(position);
        if ( rowMessage.get("TYPE").equalsIgnoreCase("DATE") ) {
            type = TYPE_DATE;
        } else if (rowMessage.get("TYPE").equalsIgnoreCase("TEXT") ) {
            // Example: a TEXT row with NAME "" gives TYPE_SEND_TEXT (1), and the same row with any
            // sender name gives TYPE_RECEIVE_TEXT (2).
            if ( rowMessage.get("NAME").length() == 0 ) {
                type = TYPE_SEND_TEXT;
            } else {
                type = TYPE_RECEIVE_TEXT;
            }
        } else if (rowMessage.get("TYPE").equalsIgnoreCase("PHOTO") ) {
            if ( rowMessage.get("NAME").length() == 0 ) {
                type = TYPE_SEND_IMAGE;
            } else {
                type = TYPE_RECEIVE_IMAGE;
            }
        } else if (rowMessage.get("TYPE").equalsIgnoreCase("ILL") ) {
            if ( rowMessage.get("NAME").length() == 0 ) {
                type = TYPE_SEND_ILL;
            } else {
                type = TYPE_RECEIVE_ILL;
            }
        } else if (rowMessage.get("TYPE").equalsIgnoreCase("SOUND") ) {
            if ( rowMessage.get("NAME").length() == 0 ) {
                type = TYPE_SEND_SOUND;
            } else {
                type = TYPE_RECEIVE_SOUND;
            }
        } else if (rowMessage.get("TYPE").equalsIgnoreCase("FILE") ) {
            if ( rowMessage.get("NAME").length() == 0 ) {
                type = TYPE_SEND_FILE;
            } else {
                type = TYPE_RECEIVE_FILE;
            }
        }

        // A TYPE that matches no branch falls through to TYPE_DATE. Its row gets the date layout,
        // but getView's later dispatch matches nothing, so the date text is never set.
        return type;
    }

    /**
     * Any exception during inflation or binding is logged and the view built so far is returned,
     * so one bad row does not stop the list from drawing.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View theView = view;
        TalkContentAdapter.ViewHolder holder;
        try{
            HashMap<String,String> rowMessage = this.allMessage.get(i);

            // A recycled view always comes from the pool for this position's view type, so its
            // cached holder has exactly the fields this row's binding needs.
            if ( theView != null ) {
                holder = (TalkContentAdapter.ViewHolder) theView.getTag();
            } else {
                holder = new TalkContentAdapter.ViewHolder();
                // The type decides the layout only at inflation time. After that, the holder is
                // reused for every row of the same type.
                int type = getItemViewType(i);
                int fontSizeType = -1;
                switch ( type ) {
                    case TYPE_DATE:
                        theView = inflater.inflate(R.layout.talk_center_date,viewGroup, false);
                        holder.dateTextView = theView.findViewById(R.id.talk_center_date_TextView);
                        break;
                    case TYPE_SEND_TEXT:
                        theView = inflater.inflate(R.layout.talk_right_text,viewGroup, false);
                        holder.talkTextView = theView.findViewById(R.id.talk_right_content_TextView);
                        // Example: fontSize "2" sets fontSizeType to 1 and the text to 20 sp. A
                        // value such as "4" leaves fontSizeType at -1, and no size is set.
                        if ( this.fontSize != null ) {
                            switch ( this.fontSize ) {
                                case "1":
                                    fontSizeType = 0;break;
                                case "2":
                                    fontSizeType = 1;break;
                                case "3":
                                    fontSizeType = 2;break;
                            }
                            switch ( fontSizeType ) {
                                case 0:
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0f);
                                    break;
                                case 1:
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.0f);
                                    break;
                                case 2:
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,25.0f);
                                    break;
                            }
                        }
                        holder.timeTextView = theView.findViewById(R.id.talk_right_time_TextView);
                        holder.receiveCountTextView = theView.findViewById(R.id.talk_right_receive_count_TextView);
                        break;
                    case TYPE_RECEIVE_TEXT:
                        theView = inflater.inflate(R.layout.talk_left_text,viewGroup, false);
                        holder.talkTextView = theView.findViewById(R.id.talk_left_content_TextView);
                        if ( this.fontSize != null ) {
                            switch ( this.fontSize ) {
                                case "1":
                                    fontSizeType = 0;break;
                                case "2":
                                    fontSizeType = 1;break;
                                case "3":
                                    fontSizeType = 2;break;
                            }
                            switch ( fontSizeType ) {
                                case 0:
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15.0f);
                                    break;
                                case 1:
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.0f);
                                    break;
                                case 2:
                                    holder.talkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,25.0f);
                                    break;
                            }
                        }
                        holder.timeTextView = theView.findViewById(R.id.talk_left_time_TextView);
                        holder.friendImage = theView.findViewById(R.id.talk_left_friend_imageview);
                        holder.nameTextView = theView.findViewById(R.id.talk_left_name_TextView);
                        holder.layout = theView.findViewById(R.id.talk_left_relativelayout);
                        break;
                    // Photos and illustrations share one layout. processImage sizes the image view
                    // separately for each case.
                    case TYPE_SEND_IMAGE:
                    case TYPE_SEND_ILL:
                        theView = inflater.inflate(R.layout.talk_right_image,viewGroup, false);
                        holder.image = theView.findViewById(R.id.talk_right_image_ImageView);
                        holder.timeTextView = theView.findViewById(R.id.talk_right_image_time_TextView);
                        holder.receiveCountTextView = theView.findViewById(R.id.talk_right_imagere_receive_count_TextView);
                        break;
                    case TYPE_RECEIVE_IMAGE:
                    case TYPE_RECEIVE_ILL:
                        theView = inflater.inflate(R.layout.talk_left_image,viewGroup, false);
                        holder.image = theView.findViewById(R.id.talk_left_image_ImageView);
                        holder.timeTextView = theView.findViewById(R.id.talk_left_image_time_TextView);
                        holder.friendImage = theView.findViewById(R.id.talk_left_image_friend_imageview);
                        holder.nameTextView = theView.findViewById(R.id.talk_left_image_name_TextView);
                        holder.layout = theView.findViewById(R.id.talk_left_image_layout);
                        break;
                    case TYPE_SEND_SOUND:
                        theView = inflater.inflate(R.layout.talk_right_mic,viewGroup, false);
                        holder.image = theView.findViewById(R.id.talk_right_mic_ImageView);
                        holder.playImage = theView.findViewById(R.id.talk_right_mic_play_ImageView);
                        holder.durationTextView = theView.findViewById(R.id.talk_right_mic_duration_TextView);
                        holder.timeTextView = theView.findViewById(R.id.talk_right_mic_time_TextView);
                        holder.receiveCountTextView = theView.findViewById(R.id.talk_right_mic_receive_count_TextView);
                        break;
                    case TYPE_RECEIVE_SOUND:
                        theView = inflater.inflate(R.layout.talk_left_mic,viewGroup, false);
                        holder.image = theView.findViewById(R.id.talk_left_mic_ImageView);
                        holder.playImage = theView.findViewById(R.id.talk_left_mic_play_ImageView);
                        holder.durationTextView = theView.findViewById(R.id.talk_left_mic_duration_TextView);
                        holder.timeTextView = theView.findViewById(R.id.talk_left_mic_time_TextView);
                        holder.receiveCountTextView = theView.findViewById(R.id.talk_left_mic_receive_count_TextView);

                        holder.friendImage = theView.findViewById(R.id.talk_left_mic_friend_imageview);
                        holder.nameTextView = theView.findViewById(R.id.talk_left_mic_name_TextView);
                        holder.layout = theView.findViewById(R.id.talk_left_mic_relativelayout);
                        break;
                    case TYPE_SEND_FILE:
                        theView = inflater.inflate(R.layout.talk_right_file,viewGroup, false);
                        holder.image = theView.findViewById(R.id.talk_right_file_ImageView);
                        holder.talkTextView = theView.findViewById(R.id.talk_right_file_filename_TextView);
                        holder.durationTextView = theView.findViewById(R.id.talk_right_file_filesize_TextView);
                        holder.timeTextView = theView.findViewById(R.id.talk_right_file_time_TextView);
                        holder.receiveCountTextView = theView.findViewById(R.id.talk_right_file_receive_count_TextView);
                        break;
                    case TYPE_RECEIVE_FILE:
                        theView = inflater.inflate(R.layout.talk_left_file,viewGroup, false);
                        holder.image = theView.findViewById(R.id.talk_left_file_ImageView);
                        holder.talkTextView = theView.findViewById(R.id.talk_left_file_filename_TextView);
                        holder.durationTextView = theView.findViewById(R.id.talk_left_file_filesize_TextView);
                        holder.timeTextView = theView.findViewById(R.id.talk_left_file_time_TextView);
                        holder.receiveCountTextView = theView.findViewById(R.id.talk_left_file_receive_count_TextView);

                        holder.friendImage = theView.findViewById(R.id.talk_left_file_friend_imageview);
                        holder.nameTextView = theView.findViewById(R.id.talk_left_file_name_TextView);
                        holder.layout = theView.findViewById(R.id.talk_left_file_relativelayout);
                        break;
                }
                // Stored so the recycle branch above can recover the holder.
                theView.setTag(holder);
            }
            // Set on every bind, not only at inflation, so a recycled portrait opens the profile
            // for the ID of the row now shown.
            if ( holder.friendImage != null && parentView != null ) {
                holder.friendImage.setOnClickListener(new PortraitImageViewClick(myContext,rowMessage.get("ID"),parentView));
            }
            // Dispatches on the TYPE string again, case-insensitively, matching the layout chosen
            // by getItemViewType.
            if ( rowMessage.get("TYPE").equalsIgnoreCase("DATE") ) {
                if ( rowMessage.get("DATE") != null ) {
                    holder.dateTextView.setText(rowMessage.get("DATE"));
                }
            } else if ( rowMessage.get("TYPE").equalsIgnoreCase("TEXT") ) {
                processText(holder, rowMessage, i);
            } else if ( rowMessage.get("TYPE").equalsIgnoreCase("PHOTO") || rowMessage.get("TYPE").equalsIgnoreCase("ILL") ) {
                processImage(holder, rowMessage, i);
            } else if ( rowMessage.get("TYPE").equalsIgnoreCase("SOUND") ) {
                processSound(holder, rowMessage, i);
            } else if ( rowMessage.get("TYPE").equalsIgnoreCase("FILE") ) {
                processFile(holder, rowMessage, i);
            }
        }
        catch(Exception error)
        {
            // Logs at verbose level under the adapter's name together with the stack trace.
            error.printStackTrace();
            Log.v("TalkContentAdapter", "error : " + error.getMessage());
        }
        return  theView;
    }

    //文字聊天
    private void processText(TalkContentAdapter.ViewHolder holder,HashMap<String,String> rowMessage, int position)
    {
        //設定聊天時間
        if ( rowMessage.get("TIME") != null ) {
            holder.timeTextView.setText(rowMessage.get("TIME"));
        } else {
            holder.timeTextView.setText(rowMessage.get(""));
        }
        holder.talkTextView.setText(rowMessage.get("CONTENT_STRING"));
        // Text rows fill time and content, then the rest depends on direction. Sent rows show
        // delivery status from RECEIVE_COUNT and READ_COUNT; "0" in RECEIVE_COUNT hides the status
        // entirely. Received rows show the sender only when isGroup is not "0".
        if ( getItemViewType(position) == TYPE_SEND_TEXT ) {
            //顯示文字訊息讀取狀態
            if ( rowMessage.get("RECEIVE_COUNT").equals("0") ) {
                //未有收取
                holder.receiveCountTextView.setVisibility(View.GONE);
            } else {
                //已經收取
                if ( this.isGroup.equals("0") || this.isGroup.equals("3") ) {
                    // In modes "0" and "3" only a single label is shown, either received or read,
                    // with no numbers.
                    if ( rowMessage.get("READ_COUNT").equals("0") ) {
                        //已經收取
                        holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.already_receive));
                    } else {
                        //已經讀取
                        holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.already_read));
                    }
                } else {
                    // Other modes append the counts. For example, READ_COUNT "2" and RECEIVE_COUNT
                    // "5" give the read-count label, then "2", then the receive-count label, then
                    // "5". With READ_COUNT "0", the received label is followed by "5".
                    String tmpString;
                    if ( rowMessage.get("READ_COUNT").equals("0") ) {
                        //已經收取
                        tmpString = myContext.getResources().getString(R.string.already_receive) + rowMessage.get("RECEIVE_COUNT");
                        holder.receiveCountTextView.setText(tmpString);
                    } else {
                        //已經讀取
                        tmpString = myContext.getResources().getString(R.string.already_read_count) + rowMessage.get("READ_COUNT") +
                               myContext.getResources().getString(R.string.already_receive_count) + rowMessage.get("RECEIVE_COUNT");
                        holder.receiveCountTextView.setText(tmpString);
                    }
                }
                holder.receiveCountTextView.setVisibility(View.VISIBLE);
            }
        } else if ( getItemViewType(position) == TYPE_RECEIVE_TEXT ) {
            // With isGroup "0", the name and portrait area is left as the layout defines it.
            if ( !this.isGroup.equals("0") ) {
                // In mode "3", any sender whose ID differs from groupAdmin, ignoring case, is
                // shown as the public account. For example, publicName "P" and NAME "N" give
                // "P【N】", with the app icon as the portrait.
                if ( this.isGroup.equals("3") && !rowMessage.get("ID").equalsIgnoreCase(groupAdmin) ) {
                    holder.nameTextView.setText(String.format("%s【%s】",publicName,rowMessage.get("NAME")));
                    holder.friendImage.setImageResource(R.drawable.ic_launcher);
                } else {
                    holder.nameTextView.setText(rowMessage.get("NAME"));
                    // Looks up the sender's stored photo by ID and crops it to a circle. A null
                    // result falls back to a generic face icon.
                    Bitmap friendPhoto = NKGonLineDBUtl.dbQueryFriendPhoto(myContext,rowMessage.get("ID"));
                    if ( friendPhoto != null ) {
                        holder.friendImage.setImageBitmap(Utl.getCircleBitmap(friendPhoto));
                    } else {
                        holder.friendImage.setImageResource(R.drawable.ic_face_black_24dp);
                    }
                }
                // Made visible each time, so a row reused from mode-"0" rendering does not keep a
                // hidden sender area.
                holder.layout.setVisibility(View.VISIBLE);
            }
        }
    }

    //圖片聊天
    private void processImage(TalkContentAdapter.ViewHolder holder,HashMap<String,String> rowMessage, int position)
    {
        //設定聊天時間
        if ( rowMessage.get("TIME") != null ) {
            holder.timeTextView.setText(rowMessage.get("TIME"));
        } else {
            holder.timeTextView.setText(rowMessage.get(""));
        }

        //改變圖片大小
        HashMap<String,Object> imageHashMap = NKGonLineDBUtl.dbQueryImageByData(myContext,rowMessage.get("CONTENT_STRING"));
        // Resizes the image view before the bitmap loads. CONTENT_STRING is both the key for the
        // stored width and height and the source passed to loadBitmap. When the lookup returns
        // null, or a photo has a zero or negative dimension, the view keeps its current layout
        // params.
        if ( imageHashMap != null && rowMessage.get("TYPE").equalsIgnoreCase("PHOTO") ) {
            //圖片
            int imageWidth = (int) imageHashMap.get("WIDTH");
            int imageHeight = (int) imageHashMap.get("HEIGHT");
            if ( (imageWidth > 0) && (imageHeight > 0) ) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                // Scales the longer side to newWidth and keeps the aspect ratio. For example, with
                // newWidth 648, an 800×600 photo becomes 648×486, and a 600×800 photo becomes
                // 486×648. A square photo takes the else branch and becomes 648×648.
                if ( imageWidth > imageHeight ) {
                    //寬的比較長
                    layoutParams.width = (int) newWidth;
                    layoutParams.height = (int) (newWidth * imageHeight / imageWidth);
                } else {
                    //高的比較長
                    layoutParams.width = (int) (newWidth * imageWidth / imageHeight);
                    layoutParams.height = (int) newWidth;
                }
                holder.image.setLayoutParams(layoutParams);
            }
        } else if ( imageHashMap != null && rowMessage.get("TYPE").equalsIgnoreCase("ILL") ) {
            //插圖
            int imageWidth = (int) imageHashMap.get("WIDTH");
            int imageHeight = (int) imageHashMap.get("HEIGHT");
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            // Only square illustrations of 1 to 128 px per side count as small and get half of
            // sourceParams. For example, 64×64 is drawn at half size, while 200×200, 64×32 or a
            // 0×0 size uses the full size from sourceParams.
            if ( (imageWidth > 0) && (imageHeight > 0) && (imageWidth <= 128) && (imageHeight <= 128) && (imageWidth == imageHeight) ) {
                //小插圖
                layoutParams.width = sourceParams.width/2;
                layoutParams.height = sourceParams.height/2;
            } else {
                //大插圖
                layoutParams.width = sourceParams.width;
                layoutParams.height = sourceParams.height;
            }
            holder.image.setLayoutParams(layoutParams);
        }
        // Called after the layout params are set, so the bitmap is placed into a view that already
        // has its final size.
        Utl.loadBitmap(myContext,rowMessage.get("CONTENT_STRING"),holder.image);
        if ( getItemViewType(position) == TYPE_SEND_IMAGE || getItemViewType(position) == TYPE_SEND_ILL ) {
            //顯示圖片訊息讀取狀態
            if ( !rowMessage.get("RECEIVE_COUNT").equals("0") ) {
                //已經收取
                if ( this.isGroup.equals("0") || this.isGroup.equals("3") ) {
                    if ( rowMessage.get("READ_COUNT").equals("0") ) {
                        //已經收取
                        holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.already_receive));
                    } else {
                        //已經讀取
                        holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.already_read));
                    }
                } else {
                    String tmpString;
                    if ( rowMessage.get("READ_COUNT").equals("0") ) {
                        //已經收取
                        tmpString = myContext.getResources().getString(R.string.already_receive) + rowMessage.get("RECEIVE_COUNT");
                        holder.receiveCountTextView.setText(tmpString);
                    } else {
                        //已經讀取
                        tmpString = myContext.getResources().getString(R.string.already_read_count) + rowMessage.get("READ_COUNT") +
                                myContext.getResources().getString(R.string.already_receive_count) + rowMessage.get("RECEIVE_COUNT");
                        holder.receiveCountTextView.setText(tmpString);
                    }
                }
                holder.receiveCountTextView.setVisibility(View.VISIBLE);
            } else {
                // When nobody has received the message yet, SEND "Y" shows the sent label.
                // Otherwise, a PERCENT value is shown as upload progress, for example "40%". With
                // neither, the status is hidden.
                if ( rowMessage.get("SEND").equalsIgnoreCase("Y") ) {
                    //發送
                    holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.send));
                    holder.receiveCountTextView.setVisibility(View.VISIBLE);
                } else {
                    String percent = rowMessage.get("PERCENT");
                    if ( percent != null ) {
                        holder.receiveCountTextView.setText(percent + "%");
                        holder.receiveCountTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.receiveCountTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if ( getItemViewType(position) == TYPE_RECEIVE_IMAGE || getItemViewType(position) == TYPE_RECEIVE_ILL ) {
            if ( !this.isGroup.equals("0") ) {
                //顯示好友頭像及名字
                if ( this.isGroup.equals("3") && !rowMessage.get("ID").equalsIgnoreCase(groupAdmin) ) {
                    holder.nameTextView.setText(String.format("%s【%s】",publicName,rowMessage.get("NAME")));
                    holder.friendImage.setImageResource(R.drawable.ic_launcher);
                } else {
                    holder.nameTextView.setText(rowMessage.get("NAME"));
                    Bitmap friendPhoto = NKGonLineDBUtl.dbQueryFriendPhoto(myContext,rowMessage.get("ID"));
                    if ( friendPhoto != null ) {
                        holder.friendImage.setImageBitmap(Utl.getCircleBitmap(friendPhoto));
                    } else {
                        holder.friendImage.setImageResource(R.drawable.ic_face_black_24dp);
                    }
                }
                holder.layout.setVisibility(View.VISIBLE);
            }
        }
    }

    //語音聊天
    private void processSound(TalkContentAdapter.ViewHolder holder,HashMap<String,String> rowMessage,int position)
    {
        // Only the time, duration and play icons are guarded here. A missing or non-numeric
        // DURATION aborts those steps, but the delivery status below is still filled.
        try {

            if ( rowMessage.get("TIME") != null ) {
                holder.timeTextView.setText(rowMessage.get("TIME"));
            } else {
                holder.timeTextView.setText(rowMessage.get(""));
            }

            // DURATION is whole seconds, shown as mm:ss. For example, 125 gives "02:05" and 3600
            // gives "60:00".
            long iSecond = Long.parseLong(rowMessage.get("DURATION"));
            String string = String.format("%02d:%02d", iSecond/60, iSecond%60);
            holder.durationTextView.setText(string);

            // While PLAY is "Y", the microphone icon alternates between two red images on odd and
            // even seconds, and the action icon shows stop. Otherwise both show their idle images.
            if ( rowMessage.get("PLAY").equalsIgnoreCase("Y") ) {
                //設定播放圖片
                if (( iSecond % 2) == 1) {
                    holder.image.setImageResource(R.drawable.ic_action_mic_red);
                } else {
                    holder.image.setImageResource(R.drawable.ic_action_mic_red1);
                }
                holder.playImage.setImageResource(R.drawable.ic_action_stop_light);
            } else {
                holder.image.setImageResource(R.drawable.ic_action_mic_light);
                holder.playImage.setImageResource(R.drawable.ic_action_play_light);
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }

        // Sent voice rows use the same status rules as sent photos: receive and read counts, then
        // the sent label, then the PERCENT progress.
        if ( getItemViewType(position) == TYPE_SEND_SOUND ) {
            //顯示語音訊息讀取狀態
            if ( !rowMessage.get("RECEIVE_COUNT").equals("0") ) {
                //已經收取
                if ( this.isGroup.equals("0") || this.isGroup.equals("3") ) {
                    if ( rowMessage.get("READ_COUNT").equals("0") ) {
                        //已經收取
                        holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.already_receive));
                    } else {
                        //已經讀取
                        holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.already_read));
                    }
                } else {
                    String tmpString;
                    if ( rowMessage.get("READ_COUNT").equals("0") ) {
                        //已經收取
                        tmpString = myContext.getResources().getString(R.string.already_receive) + rowMessage.get("RECEIVE_COUNT");
                        holder.receiveCountTextView.setText(tmpString);
                    } else {
                        //已經讀取
                        tmpString = myContext.getResources().getString(R.string.already_read_count) + rowMessage.get("READ_COUNT") +
                                myContext.getResources().getString(R.string.already_receive_count) + rowMessage.get("RECEIVE_COUNT");
                        holder.receiveCountTextView.setText(tmpString);
                    }
                }
                holder.receiveCountTextView.setVisibility(View.VISIBLE);
            } else {
                //發送
                if ( rowMessage.get("SEND").equalsIgnoreCase("Y") ) {
                    holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.send));
                    holder.receiveCountTextView.setVisibility(View.VISIBLE);
                } else {
                    String percent = rowMessage.get("PERCENT");
                    if ( percent != null ) {
                        holder.receiveCountTextView.setText(percent + "%");
                        holder.receiveCountTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.receiveCountTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if ( getItemViewType(position) == TYPE_RECEIVE_SOUND) {
            if ( !this.isGroup.equals("0") ) {
                //顯示好友頭像及名字
                if ( this.isGroup.equals("3") && !rowMessage.get("ID").equalsIgnoreCase(groupAdmin) ) {
                    holder.nameTextView.setText(String.format("%s【%s】",publicName,rowMessage.get("NAME")));
                    holder.friendImage.setImageResource(R.drawable.ic_launcher);
                } else {
                    holder.nameTextView.setText(rowMessage.get("NAME"));
                    Bitmap friendPhoto = NKGonLineDBUtl.dbQueryFriendPhoto(myContext,rowMessage.get("ID"));
                    if ( friendPhoto != null ) {
                        holder.friendImage.setImageBitmap(Utl.getCircleBitmap(friendPhoto));
                    } else {
                        holder.friendImage.setImageResource(R.drawable.ic_face_black_24dp);
                    }
                }
                holder.layout.setVisibility(View.VISIBLE);
            }
            // Received voice rows also show PERCENT, for example download progress, and hide the
            // field when it is absent.
            final String percent = rowMessage.get("PERCENT");
            if ( percent != null ) {
                holder.receiveCountTextView.setText(percent + "%");
                holder.receiveCountTextView.setVisibility(View.VISIBLE);
            } else {
                holder.receiveCountTextView.setVisibility(View.GONE);
            }
        }
    }

    //檔案聊天
    private void processFile(TalkContentAdapter.ViewHolder holder,HashMap<String,String> rowMessage,int position)
    {
        if ( rowMessage.get("TIME") != null ) {
            holder.timeTextView.setText(rowMessage.get("TIME"));
        } else {
            holder.timeTextView.setText(rowMessage.get(""));
        }
        // Only the last path segment of SOURCE_FILE_NAME is shown. For example, "/a/b/report.pdf"
        // is shown as "report.pdf".
        File file = new File(rowMessage.get("SOURCE_FILE_NAME"));
        holder.talkTextView.setText(file.getName());
        // FILE_LENGTH is shown exactly as stored; no unit conversion happens here.
        holder.durationTextView.setText(rowMessage.get("FILE_LENGTH"));

        // Sent file rows use the same three-stage status as sent photos and voice.
        if ( getItemViewType(position) == TYPE_SEND_FILE ) {
            //顯示檔案訊息讀取狀態
            if ( !rowMessage.get("RECEIVE_COUNT").equals("0") ) {
                //已經收取
                if ( this.isGroup.equals("0") || this.isGroup.equals("3") ) {
                    if ( rowMessage.get("READ_COUNT").equals("0") ) {
                        //已經收取
                        holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.already_receive));
                    } else {
                        //已經讀取
                        holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.already_read));
                    }
                } else {
                    String tmpString;
                    if ( rowMessage.get("READ_COUNT").equals("0") ) {
                        //已經收取
                        tmpString = myContext.getResources().getString(R.string.already_receive) + rowMessage.get("RECEIVE_COUNT");
                        holder.receiveCountTextView.setText(tmpString);
                    } else {
                        //已經讀取
                        tmpString = myContext.getResources().getString(R.string.already_read_count) + rowMessage.get("READ_COUNT") +
                                myContext.getResources().getString(R.string.already_receive_count) + rowMessage.get("RECEIVE_COUNT");
                        holder.receiveCountTextView.setText(tmpString);
                    }
                }
                holder.receiveCountTextView.setVisibility(View.VISIBLE);
            } else {
                //發送
                if ( rowMessage.get("SEND").equalsIgnoreCase("Y") ) {
                    holder.receiveCountTextView.setText(myContext.getResources().getString(R.string.send));
                    holder.receiveCountTextView.setVisibility(View.VISIBLE);
                } else {
                    String percent = rowMessage.get("PERCENT");
                    if ( percent != null ) {
                        holder.receiveCountTextView.setText(percent + "%");
                        holder.receiveCountTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.receiveCountTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if ( getItemViewType(position) == TYPE_RECEIVE_FILE) {
            // The sender display follows the same mode rules as received text, photo and voice
            // rows.
            if ( !this.isGroup.equals("0") ) {
                //顯示好友頭像及名字
                if ( this.isGroup.equals("3") && !rowMessage.get("ID").equalsIgnoreCase(groupAdmin) ) {
                    holder.nameTextView.setText(String.format("%s【%s】",publicName,rowMessage.get("NAME")));
                    holder.friendImage.setImageResource(R.drawable.ic_launcher);
                } else {
                    holder.nameTextView.setText(rowMessage.get("NAME"));
                    Bitmap friendPhoto = NKGonLineDBUtl.dbQueryFriendPhoto(myContext,rowMessage.get("ID"));
                    if ( friendPhoto != null ) {
                        holder.friendImage.setImageBitmap(Utl.getCircleBitmap(friendPhoto));
                    } else {
                        holder.friendImage.setImageResource(R.drawable.ic_face_black_24dp);
                    }
                }
                holder.layout.setVisibility(View.VISIBLE);
            }
            // As with voice, a received file row shows PERCENT as progress when present and hides
            // the field otherwise.
            final String percent = rowMessage.get("PERCENT");
            if ( percent != null ) {
                holder.receiveCountTextView.setText(percent + "%");
                holder.receiveCountTextView.setVisibility(View.VISIBLE);
            } else {
                holder.receiveCountTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int i) {
        // The row ID is simply the position, so IDs are not stable when rows are inserted or
        // removed.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Returns the eleven layouts so that recycled views are only ever offered back to rows of
        // the same type.
        return TYPE_MAX_COUNT;
    }
}
