/*
 * Lets the user choose a square region of an image file and turns it into a portrait. After
 * layout, the activity shows a half-transparent copy of the image scaled to fit, with a square
 * frame that can be dragged by its inside or resized from its corners. A live preview of the
 * framed pixels is cut from that copy. On confirmation, the frame is mapped back to full-image
 * coordinates, and the crop is either returned as PNG bytes or written as a JPEG, recorded in the
 * database and sent through the bound SocketService. Resume and pause notices that arrive while
 * the service is unbound are counted and replayed once it connects.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

public class SelectPortrait extends Activity
{
	/**
	 * imageName is the source image path, inpId selects the result mode (empty means return
	 * bytes), and isGroup chooses which send overload is used; all three come from the launching
	 * intent's extras.
	 */
	private String imageName = null,inpId ,isGroup;
    /**
     * Full image size from Utl.getImageSzie, swapped when the decoded bitmap turns out rotated,
     * and overwritten with the rotated file's size when the rotated path is saved; -1 until
     * createSmallImage runs.
     */
    private int imageWidth = -1, imageHeight = -1;
    private CustomImageView source_iv = null;
    private CustomImageViewForPortrait cut_iv = null;
    /**
     * sourceBmp is the scaled copy shown in source_iv; cutBmp is the region of sourceBmp currently
     * under the frame, rebuilt by updateCutImage.
     */
    private Bitmap sourceBmp = null, cutBmp = null;
    /**
     * Bounds of source_iv in its parent's coordinates and its size; every move and resize clamps
     * the frame inside startLeft..startRight and startTop..startBottom.
     */
    private int layoutWidth = 0, layoutHeight = 0, startTop = 0, startLeft = 0, startBottom = 0, startRight = 0;
    /**
     * Reference point for the next drag delta; -1 means no touch has happened yet, and processMove
     * and processResize then do nothing.
     */
    private float beforeX, beforeY;

    private final int LEFT_TOP = 1, RIGHT_TOP = 2, LEFT_BOTTOM = 3, RIGHT_BOTTOM = 4;
    /**
     * Result of checkTouchPos for the current gesture: 1 to 4 for a corner, 0 for the frame
     * interior, -1 for neither.
     */
    private int nowPos = -1;
    private Button ok_bn;
    /**
     * Created on the main thread, so runnables posted from the worker thread in the OK handler run
     * on the UI thread.
     */
    private Handler myHandler = new Handler();

    private SocketService myService = null;
    /**
     * Set by createSmallImage when the image had to be treated as rotated; the save paths then
     * write a rotated full image before cropping.
     */
    private boolean haveRotate = false;
    // resume/pause calls made before the service was bound, replayed on connect
    private int haveResume = 0, havePause = 0;
    
    /**
     * Stays null when Play services are unavailable, so screen hits are simply not sent.
     */
    private Tracker mTracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
        setContentView(R.layout.select_portrait);

        initial();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        if (mTracker != null)
        {
            mTracker.setScreenName("設定頭像");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Cleared before binding so that onResume and onPause count their calls until
        // onServiceConnected assigns the real instance.
        myService = null;
        Intent serviceIntent = new Intent(this, SocketService.class);
        bindService(serviceIntent, myServiceConnect, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Pairs with the bindService in onStart, so each start/stop cycle holds exactly one
        // binding.
        unbindService(myServiceConnect);
        myService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // onResume normally runs before the asynchronous connection completes, so the call is
        // counted and replayed later.
        if (myService != null)
            myService.ActivityOnResume();
        else
            ++haveResume;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (myService != null)
            myService.ActivityOnPause();
        else
            ++havePause;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (sourceBmp != null)
        {
            sourceBmp.recycle();
            System.gc();
        }
        
        if (cutBmp != null)
        {
            cutBmp.recycle();
            System.gc();
        }
    }

    private ServiceConnection myServiceConnect = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            myService = binder.getService();

            // Replays all counted resumes first, then all pauses. A resume followed by a pause is
            // replayed in its original order, but the reverse order is not preserved.
            if (myService == null)
                return;

            while (haveResume > 0)
            {
                --haveResume;
                myService.ActivityOnResume();
            }

            while (havePause > 0)
            {
                --havePause;
                myService.ActivityOnPause();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            myService = null;
        }
    };
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The raw action is compared, and only DOWN and MOVE are handled. UP is ignored, so nowPos
        // keeps its value until the next DOWN. Returning true consumes every event.
        int action = event.getAction();
        
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:

                beforeX = event.getX();
                beforeY = event.getY();
                // The hit test on DOWN fixes the mode for the whole drag: interior means move, a
                // corner means resize, and anything else means nothing happens.
                nowPos = checkTouchPos(event.getX(), event.getY());

                break;

            case MotionEvent.ACTION_MOVE:

            	if (nowPos == 0)
            		processMove(event.getX(), event.getY());

            	if (nowPos >= LEFT_TOP && nowPos <= RIGHT_BOTTOM)
            		processResize(event.getX(), event.getY());
            	
                break;
        }

        return true;
    }
    
    private void initial()
    {	
    	// The tracker is fetched only when Play services are present; onStart checks mTracker for
    	// null before using it.
    	if (Utl.checkPlayServices(this)) 
    	{
    		 AnalyticsApplication application = (AnalyticsApplication) getApplication();
             mTracker = application.getDefaultTracker();
            
    	}//if (Utl.checkPlayServices(this)) 
    	
        Bundle bundle = getIntent().getExtras();
        
        imageName = bundle.getString("FILE_NAME");
        inpId = bundle.getString("ID");
        isGroup = bundle.getString("IS_GROUP");
        // Any missing extra closes the activity at once. Empty strings are accepted, and an empty
        // ID selects the return-bytes path on OK.
        if ( imageName == null || inpId == null ||isGroup==null)
        {
        	finish();
        	return;
        }
        
        // The -1 values mark that no touch has been recorded yet.
        beforeX = -1;
        beforeY = -1;
        
        ok_bn = (Button)findViewById(R.id.select_portrait_ok_button);
        source_iv = (CustomImageView)findViewById(R.id.select_portrait_source_imageView);
        cut_iv = (CustomImageViewForPortrait)findViewById(R.id.select_portrait_cut_imageView);
        
        try
        {
            // Delayed 200 ms so source_iv has been laid out and its bounds are non-zero.
            // createSmallImage needs layoutWidth and layoutHeight to fit the bitmap, and the
            // bounds are read again after the bitmap is set.
            source_iv.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startLeft = source_iv.getLeft();
                    startTop = source_iv.getTop();
                    startRight = source_iv.getRight();
                    startBottom = source_iv.getBottom();

                    layoutWidth = source_iv.getRight() - source_iv.getLeft();
                    layoutHeight = source_iv.getBottom() - source_iv.getTop();

                    // A zero-sized layout, an unreadable size or a failed decode closes the
                    // activity.
                    if (!createSmallImage())
                    {
                        finish();
                        return;
                    }

                    source_iv.setImageBitmap(sourceBmp);

                    startLeft = source_iv.getLeft();
                    startTop = source_iv.getTop();
                    startRight = source_iv.getRight();
                    startBottom = source_iv.getBottom();
                    
                    layoutWidth = source_iv.getRight() - source_iv.getLeft();
                    layoutHeight = source_iv.getBottom() - source_iv.getTop();

                    // Posted so the frame is placed after the work already queued on the view.
                    cut_iv.post(new Runnable()
                    {
						@Override
						public void run()
						{
							// centred square crop frame, 70% of the shorter side
							int cutBase = (int)((layoutWidth > layoutHeight  ? layoutHeight : layoutWidth) * 0.7F);
                            // The frame is centred inside source_iv and then shifted into parent
                            // coordinates. Example: a 600x800 layout gives cutBase 420, leftStart
                            // (600-420)/2 = 90 and topStart (800-420)/2 = 190, plus source_iv's
                            // left and top.
                            int leftStart=(layoutWidth-cutBase)/2, topStart=(layoutHeight-cutBase)/2;
                            
                            leftStart += source_iv.getLeft() ;
                            topStart +=source_iv.getTop();
                            
                            cut_iv.mySetFrame(leftStart, topStart, leftStart + cutBase, topStart + cutBase);
                            updateCutImage();
						}
                    });
                    cut_iv.setVisibility(View.VISIBLE);

                }
            }, 200);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.v("SelectPortrait", "init error="+e.getMessage());
        }
    	
        // Either call draws the source image at about half opacity, 128 on the 0-255 scale, so the
        // frame's preview stands out; the SDK level picks which call is used.
        if (Build.VERSION.SDK_INT <= 16)
        	source_iv.setAlpha(128);
        else
        	source_iv.setImageAlpha(128);
        
        setListeners();
    }
    
    private void setListeners()
    {
    	ok_bn.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View arg0)
			{
				Log.v("Test", "inpId="+inpId);
				// An empty ID returns the crop in memory as PNG bytes under "Photo", with no file,
				// database row or upload. Otherwise the crop is saved and sent on a background
				// thread.
				if (inpId.length() == 0)
                {
                    Bitmap bitmap = getPortraitImage();
                    
                    if (bitmap == null)
                    {
                    	Log.v("Test", "SelectPortrait bitmap=null");
                    	return;
                    }
                    
                    Intent intent = new Intent();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    intent.putExtra("Photo", bos.toByteArray());
                    
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    // The dialog is shown on the UI thread and is dismissed only by the runnable
                    // posted at the end of the worker thread.
                    final ProgressDialog progress = ProgressDialog.show(
                    	SelectPortrait.this, 
                    	SelectPortrait.this.getResources().getString(R.string.portrait),
                    	SelectPortrait.this.getResources().getString(R.string.wait_process)
                    );
            
                    new Thread(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                        	// File writing and the database insert run here, off the UI thread; a
                        	// null result means nothing was saved.
                        	final String  RealfileName= processPortraitImage();
                        	// Copied into a local so the null check and the send use the same
                        	// reference, even if onStop or onServiceDisconnected clears the field
                        	// meanwhile.
                        	final SocketService service = myService;
                         if (service != null && RealfileName != null)
                            {
                        	 boolean sent=true;
				             // The first 8 characters and characters 8 to 14 are passed as
				             // separate date and time arguments, so the string must be at least 14
				             // characters long.
				             String dTime =Utl.getDateTimeString() ;
				             File file = new File(RealfileName);
                             // For isGroup "0", the send time is also saved in preferences and the
                             // overload without inpId is used; any other value sends with inpId.
                             if(isGroup.equals( "0") ){
					                PreferenceForLink.savePortraitDateTime(SelectPortrait.this, dTime);
					     			sent  = service.sendFile("", "", "PORTRAIT", file.getName(), "", dTime.substring(0, 8), dTime.substring(8, 14), false);
			                }else{
	                     		sent  = service.sendFile("", "", "PORTRAIT", file.getName(), "", dTime.substring(0, 8), dTime.substring(8, 14), false,inpId);
			                }
		                    // A failed send only shows a toast. The file is still returned to the
		                    // caller below, because the result depends only on RealfileName.
		                    if (!sent)                            
		                    	myHandler.post(new Runnable()
		                    	{
		                    		@Override
		                            public void run()
		                            {
		                                Toast.makeText(SelectPortrait.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
		                            }
		                	    });
                            }
                        		                        
                            // The dialog is dismissed in every case. If saving failed, the
                            // activity stays open with no message so the user can retry.
                            myHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                	progress.dismiss();

                                    if (RealfileName != null)
                                    {
                                        Intent intent = new Intent();
                                        intent.putExtra("FILE_NAME", RealfileName);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                }
                            });// myHandler.post
                        }// public void run() 
                    }).start();
                }
    		}// public void onClick(View arg0)
    	});// setOnClickListener(new OnClickListener
    }//	private void setListeners()
    
    /**
     * Moves the frame by the finger's delta, clamped inside the source bounds. Example: frame left
     * 100, width 300, startRight 500, dx +150 gives leftX 250; 250+300 = 550 > 500, so leftX
     * becomes 200.
     */
    private void processMove(float x, float y)
    {
    	float distanceX, distanceY;
    	
    	try
    	{
    		if (beforeX < 0 || beforeY < 0)
    			return;
    		
    		// A repeated point has no delta, so nothing is redrawn.
    		if (beforeX == x && beforeY == y)
    			return;
    		
    		distanceX = x - beforeX;
    		distanceY = y - beforeY;
    		
    		int leftX = cut_iv.getLeft() + (int)distanceX, topY = cut_iv.getTop() + (int)distanceY;
    		
    		if (leftX < startLeft)
    			leftX = startLeft;
    		
    		if (topY < startTop)
    			topY = startTop;
    		
    		if ((leftX+cut_iv.getWidth()) > startRight)
    			leftX = startRight - cut_iv.getWidth();
    		
    		if ((topY+cut_iv.getHeight()) > startBottom)
    			topY = startBottom - cut_iv.getHeight();
    		
    		// Updated even when clamping limits the move, so the next delta is measured from where
    		// the finger is now.
    		beforeX = x;
    		beforeY = y;
    		
    		// When clamping leaves the frame where it was, setLocation and the preview rebuild are
    		// skipped.
    		if (leftX == cut_iv.getLeft() && topY == cut_iv.getTop())
    			return;
    		
    		cut_iv.setLocation(leftX, topY);
    		
            updateCutImage();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Grows or shrinks the square frame about its centre by half the finger's travel on each side.
     * Movement under 40 px is not applied, and beforeX is not advanced, so small moves add up
     * until they pass the threshold. Example: 50 px of travel gives changeNum 25, and the side
     * grows by 50.
     */
    private void processResize(float x, float y)
    {
    	float distance;
    	int changeNum, leftX, rightX, topY, bottomY;
    	boolean moveLocation = false;
    	
    	try
    	{
    		if (beforeX < 0 || beforeY < 0)
    			return;

    		distance = Utl.getDistance(beforeX, beforeY, x, y);
    		// getDistance is never negative here, so the direction comes from the corner switch
    		// below.
    		changeNum = (int)(distance/2);
    		
    		if (Math.abs(changeNum) < 20)
    			return;
    		
    		// dragging a corner outward grows the frame, inward shrinks it
    		switch (nowPos)
    		{
    			// Each corner grows the frame when the finger moves diagonally away from the
    			// centre and shrinks it when moving toward the centre. Motion where both axes do
    			// not move the chosen way (for example, purely horizontal motion) is ignored.
    			case LEFT_TOP:
    				
    				if (x < beforeX && y < beforeY)
    					changeNum = changeNum;
    				else if (x > beforeX && y > beforeY)
    					changeNum = 0 - changeNum;
    				else
    					return;

    				break;
    				
    			case RIGHT_TOP:

    				if (x > beforeX && y < beforeY)
    					changeNum = changeNum;
    				else if (x < beforeX && y > beforeY)
    					changeNum = 0 - changeNum;
    				else
    					return;

    				break;
    				
    			case LEFT_BOTTOM:
    				
    				if (x < beforeX && y > beforeY)
    					changeNum = changeNum;
    				else if (x > beforeX && y < beforeY)
    					changeNum = 0 - changeNum;
    				else
    					return;

    				break;
    				
    			case RIGHT_BOTTOM:
    				
    				if (x < beforeX && y < beforeY)
    					changeNum = 0 - changeNum;
    				else if (x > beforeX && y > beforeY)
    					changeNum = changeNum;
    				else
    					return;

    				break;
    				
    			default:
    				
    				break;
    		}
    		
    		// 100 px is the minimum side, and the shorter layout side is the maximum; at either
    		// limit, further change in that direction is refused early.
    		if (changeNum < 0 && cut_iv.getWidth() == 100)
    			return;
    			
    		if (layoutWidth <= layoutHeight)
    		{
    			if (changeNum > 0 && cut_iv.getWidth() == layoutWidth)
    				return;
    		}
    		else
    		{
    			if (changeNum > 0 && cut_iv.getHeight() == layoutHeight)
    				return;
    		}
    		
    		// Each edge moves by changeNum, so the centre stays fixed and the side changes by
    		// twice changeNum.
    		leftX = cut_iv.getLeft() - changeNum;
    		topY = cut_iv.getTop() - changeNum;
    		rightX = cut_iv.getRight() + changeNum;
    		bottomY = cut_iv.getBottom() + changeNum;

    		cut_iv.mySetFrame(leftX, topY, rightX, bottomY);
    		
    		// Caps the side at the shorter layout dimension, keeping the top-left corner where it
    		// is.
    		if (layoutWidth <= layoutHeight)
    		{
    			if (cut_iv.getWidth() > layoutWidth)
    			{
    				leftX = cut_iv.getLeft();
    				topY = cut_iv.getTop();
    				cut_iv.mySetFrame(leftX, topY, leftX+layoutWidth, topY+layoutWidth);
    			}
    		}
    		else
    		{
    			if (cut_iv.getHeight() > layoutHeight)
    			{
    				leftX = cut_iv.getLeft();
    				topY = cut_iv.getTop();
    				cut_iv.mySetFrame(leftX, topY, leftX+layoutHeight, topY+layoutHeight);
    			}
    		}

    		// Restores the 100 px minimum after a large shrink step overshoots it.
    		if (cut_iv.getWidth() < 100)
    		{
    			leftX = cut_iv.getLeft();
				topY = cut_iv.getTop();
				cut_iv.mySetFrame(leftX, topY, leftX+100, topY+100);    			
    		}

    		// The resize can push the frame past the source bounds, so it is shifted back inside
    		// without changing its size.
    		leftX = cut_iv.getLeft();
    		topY = cut_iv.getTop();

    		if (leftX < startLeft)
			{
				leftX = startLeft;
				moveLocation = true;
			}
			
			if (topY < startTop)
			{
				topY = startTop;
				moveLocation = true;
			}
			
			if ((leftX+cut_iv.getWidth()) > startRight)
			{
				leftX = startRight - cut_iv.getWidth();
				moveLocation = true;
			}
			
			if ((topY+cut_iv.getHeight()) > startBottom)
			{
				topY = startBottom - cut_iv.getHeight();
				moveLocation = true;
			}    		

    		if (moveLocation)
    			cut_iv.setLocation(leftX, topY);
    		
    		updateCutImage();
    		
    		// Advanced only after a change is applied, which is what lets sub-threshold motion
    		// accumulate.
    		beforeX = x;
    		beforeY = y;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Fits the image into the layout with its aspect ratio kept, using integer arithmetic.
     * Example: layout 600x800 and image 3000x2000 gives width 600 and height 600*2000/3000 = 400,
     * which fits within 800, so it is kept.
     */
    private boolean createSmallImage()
    {
    	boolean rs = false;
    	int width, height;
    	
    	try 
    	{
            if (layoutWidth <= 0 || layoutHeight <= 0)
                return rs;

            if (imageName == null)
                return rs;

            HashMap<String, Integer> imgMap = Utl.getImageSzie(imageName);
    		
    		imageWidth = imgMap.get("WIDTH").intValue();
    		imageHeight = imgMap.get("HEIGHT").intValue();
    		
    		// The size lookup failed, so there is nothing to scale.
    		if (imageWidth <= 0 || imageHeight <= 0)
                return rs;

    		if (layoutWidth <= layoutHeight)
    		{
    			width = layoutWidth;
    			height = width * imageHeight / imageWidth;
    			
    			if (layoutHeight < height)
    			{
    				height = layoutHeight;
    				width = height * imageWidth / imageHeight;
    			}
    		}
    		else
    		{
    			height = layoutHeight;
				width = height * imageWidth / imageHeight;
				if (layoutWidth < width)
				{
					width = layoutWidth;
					height = width * imageHeight / imageWidth;
				}
    		}
    		
    		haveRotate = false;
    		sourceBmp = Utl.compressImageToBmp(imageName, width, height);
    		
    		// decoded bitmap orientation differs from the reported size: treat the image as rotated
    		if (sourceBmp.getWidth() > sourceBmp.getHeight() && imageWidth < imageHeight || sourceBmp.getWidth() < sourceBmp.getHeight() && imageWidth > imageHeight)
    		{
    			// Starts again from the reported size, swaps width and height, and refits so the
    			// decoded bitmap's real orientation is used. imageWidth and imageHeight keep the
    			// swapped values for later scaling.
    			imageWidth = imgMap.get("WIDTH").intValue();
    			imageHeight = imgMap.get("HEIGHT").intValue();
    			
    			width = imageHeight;
    			height = imageWidth;
    			imageHeight = height;
    			imageWidth = width;
    			
    			if (layoutWidth <= layoutHeight)
        		{
        			width = layoutWidth;
        			height = width * imageHeight / imageWidth;
        			
        			if (layoutHeight < height)
        			{
        				height = layoutHeight;
        				width = imageWidth * height / imageHeight;
        			}
        		}
        		else
        		{
        			height = layoutHeight;
    				width = imageWidth * height / imageHeight;
    				if (layoutWidth < width)
    				{
    					width = layoutWidth;
    					height = width * imageHeight / imageWidth;
    				}
        		}
    			
    			sourceBmp = Utl.compressImageToBmp(imageName, width, height);
    			haveRotate = true;
    		}
    		
    		// Success depends only on the final decode returning a bitmap; any exception also
    		// yields false.
    		if (sourceBmp != null)
    			rs = true;
    		
    		return rs;
		} 
    	catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Corner zones reach 90 px outside the frame and 30 px inside it. When the outside part would
     * cross the source bounds, they reach 90 px inside instead. Example: frame left 200 and
     * startLeft 150 give left1 110 < 150, so right1 is 290. Corners are tested before the
     * interior, so overlaps resolve to a resize.
     */
    private int checkTouchPos(float x, float y)
    {
    	if (cut_iv == null)
    		return -1;
    	
        float left1 = cut_iv.getLeft()-90, top1 = cut_iv.getTop()-90, right1=0, bottom1=0;
        float left2 = 0, top2 = cut_iv.getTop()-90, right2 = cut_iv.getRight()+90, bottom2 = 0;
        float left3 = cut_iv.getLeft()-90, top3 = 0, right3 = 0, bottom3 = cut_iv.getBottom()+90;
        float left4 = 0, top4 = 0, right4 = cut_iv.getRight()+90, bottom4 = cut_iv.getBottom()+90;
        float left5 = cut_iv.getLeft(), top5 = cut_iv.getTop(), right5 = cut_iv.getRight(), bottom5 = cut_iv.getBottom();
        
        if (left1 >= startLeft)
        	right1 = cut_iv.getLeft()+30;
        else
        	right1 = cut_iv.getLeft()+90;

        if (top1 >= startTop)
        	bottom1 = cut_iv.getTop() + 30;
        else
        	bottom1 = cut_iv.getTop()+90;
        
        if (right2 <= startRight)
        	left2 = cut_iv.getRight()-30;
        else
        	left2 = cut_iv.getRight()-90;
        
        if (top2 >= startTop)
        	bottom2 = cut_iv.getTop() + 30;
        else
        	bottom2 = cut_iv.getTop()+90;
        
        if (left3 >= startLeft)
        	right3 = cut_iv.getLeft()+30;
        else
        	right3 = cut_iv.getLeft()+90;

        if (bottom3 <= startBottom)
        	top3 = cut_iv.getBottom()-30;
        else
        	top3 = cut_iv.getBottom()-90;
        
        if (right4 <= startRight)
        	left4 = cut_iv.getRight()-30;
        else
        	left4 = cut_iv.getRight()-90;
        
        if (bottom4 <= startBottom)
        	top4 = cut_iv.getBottom()-30;
        else
        	top4 = cut_iv.getBottom()-90;
        
        if (x > left1 && x < right1 && y > top1 && y < bottom1)
            return LEFT_TOP;
        else if (x > left2 && x < right2 && y > top2 && y < bottom2)
            return RIGHT_TOP;
        else if (x > left3 && x < right3 && y > top3 && y < bottom3)
            return LEFT_BOTTOM;
        else if (x > left4 && x < right4 && y > top4 && y < bottom4)
            return RIGHT_BOTTOM;
        else if (x > left5 && x < right5 && y > top5 && y < bottom5)
            return 0;

        return -1;
    }
    
    /**
     * Treats the frame's offset from source_iv's top-left as a pixel position in sourceBmp, one to
     * one. If the frame reaches past the bitmap, the previous preview is left unchanged.
     */
    private void updateCutImage()
    {
    	int x, y;
    	
        if (sourceBmp == null)
        {
        	Log.v("Utl", "sourceBmp=null");
            return;
        }

    	try 
    	{
    		x = cut_iv.getLeft() - startLeft;
    		y = cut_iv.getTop() - startTop;
    		
    		if (x < 0 || y < 0)
    			return;

            if (cut_iv.getWidth() <= 0 || cut_iv.getHeight() <= 0)
                return;

    		if (x+cut_iv.getWidth() > sourceBmp.getWidth() || y+cut_iv.getHeight() > sourceBmp.getHeight())
    			return;
    		
    		// Each call builds a new bitmap, so cutBmp always reflects the latest frame position
    		// that passed the checks.
    		cutBmp = Bitmap.createBitmap(sourceBmp, x, y, cut_iv.getWidth(), cut_iv.getHeight());
    		
    		cut_iv.setBitmap(cutBmp);
		}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
            Log.v("SelectPortrait", "updateCutImage error="+e.getMessage());
		}
    }
    
    /**
     * Maps the frame to full-image pixels and writes the crop as a JPEG named from inpId in the
     * IMAGE_SEND folder, then records it in the database. It returns the path, or null on any
     * failed check, a negative insert result or an exception.
     */
    private String processPortraitImage()
    {
    	String fileName = null;
    	String saveImageName ,fullFileName;
    	
    	if (sourceBmp == null || cutBmp == null)
    		return fileName;
    	
    	if (imageWidth <= 0 || imageHeight <= 0)
    		return fileName;
    	
    	if (sourceBmp.getWidth() == 0 || sourceBmp.getHeight() == 0)
    		return fileName;

        if (cutBmp.getWidth() == 0 || cutBmp.getHeight() == 0)
            return fileName;

    	try 
    	{
    		// One factor serves both axes because the scaled bitmap kept the image's aspect ratio.
    		// Example: image 3000 wide and sourceBmp 600 gives 5.0, so frame offset (90,190) maps
    		// to (450,950) and a 420 px side maps to 2100.
    		float scaleX = (float) imageWidth / sourceBmp.getWidth();
    		int x = (int) ((cut_iv.getLeft() - startLeft) * scaleX);
    		int y = (int) ((cut_iv.getTop() - startTop) * scaleX);
            int width, height;
    		
    		if (x < 0 || y < 0)
    			return fileName;
    		
    		width = (int) (cut_iv.getWidth() * scaleX);
    		height = (int) (cut_iv.getHeight() * scaleX);
    		
    		// Truncation and rounding can push the crop past the image edge by a pixel or so; it
    		// is trimmed to fit.
    		if ((x+width) > imageWidth)
    			width = imageWidth - x;
    		
    		if ((y+height) > imageHeight)
    			height = imageHeight - y;
    		
    		saveImageName =Utl.getPortraitName(inpId) +".jpg"  ;
	         HashMap< String, String > paths = new HashMap< String, String>();
	         Utl.getLinkFilePath(SelectPortrait.this, paths);
             fullFileName = paths.get("IMAGE_SEND")+"/"+saveImageName;
    		
    		// For a rotated image, the full image is first written in its rotated size, its real
    		// size is read back, and the scale and crop are recomputed against that file. The crop
    		// is then written over the same file. The imageWidth and imageHeight fields are
    		// overwritten here.
    		if (haveRotate)
    		{
                // write the rotated full image first, then crop from it
                Utl.compressImageFile(imageName, fullFileName, 0, 0, imageHeight, imageWidth, imageWidth, imageHeight);
    			
                HashMap<String, Integer> imgMap = Utl.getImageSzie(fullFileName);
    			imageWidth = imgMap.get("WIDTH").intValue();
    			imageHeight = imgMap.get("HEIGHT").intValue();

    			float newScaleX = (float) imageWidth / sourceBmp.getWidth();
                int newX = (int) ((cut_iv.getLeft() - startLeft) * newScaleX);
                int newY = (int) ((cut_iv.getTop() - startTop) * newScaleX);

                if (newX < 0 || newY < 0)
                    return fileName;

                int newWidth = (int)(cut_iv.getWidth() * newScaleX);
                int newHeight = (int)(cut_iv.getHeight() * newScaleX);

                if ((newX + newWidth) > imageWidth)
                    newWidth = imageWidth - newX;

                if ((newY + newHeight) > imageHeight)
                    newHeight = imageHeight - newY;

                Utl.compressImageFile(fullFileName, fullFileName, newX, newY, newWidth, newHeight, 480, 480);
    		}
            else
                Utl.compressImageFile(imageName, fullFileName, x, y, width, height, 480, 480);
    		
    		// A negative insert result counts as failure even though the file has already been
    		// written.
    		if( NKGonLineDBUtl.dbInsertImage(this, inpId, fullFileName, saveImageName, "PORTRAIT","") < 0)  
    			return fileName;
    		
    		fileName = fullFileName;  
		} 
    	catch (Exception e)
		{
			e.printStackTrace();
            Log.v("SelectPortrait", "processPortraitImage error="+e.getMessage());
            return fileName;
		}
    	
		return fileName;
    }//	private void processPortraitImage()
    
    /**
     * Maps the frame to full-image pixels like processPortraitImage but returns the crop as a
     * Bitmap, with no database row. Rotated images go through a temporary tempId.jpg in the
     * IMAGE_SEND folder, and the imageWidth and imageHeight fields are overwritten. It returns
     * null on any failed check or exception.
     */
    private Bitmap getPortraitImage()
    {
        if (sourceBmp == null || cutBmp == null)
        {
        	Log.v("Test", "SelectPortrait getPortraitImage sourceBmp=null");
        	return null;
        }
        
        if (imageWidth <= 0 || imageHeight <= 0)
        {
        	Log.v("Test", "SelectPortrait getPortraitImage sourceBmp=null");
        	return null;
        }
    	
    	if (sourceBmp.getWidth() == 0 || sourceBmp.getHeight() == 0)
    	{
    		Log.v("Test", "SelectPortrait getPortraitImage sourceBmp width=0");
    		return null;
    	}

        if (cutBmp.getWidth() == 0 || cutBmp.getHeight() == 0)
        {
        	Log.v("Test", "SelectPortrait getPortraitImage sourceBmp width=0");
        	return null;
        }

    	try 
    	{
    		// Same mapping as in processPortraitImage: one factor for both axes, followed by
    		// trimming at the image edges.
    		float scaleX = (float) imageWidth / sourceBmp.getWidth();
    		int x = (int) ((cut_iv.getLeft() - startLeft) * scaleX);
    		int y = (int) ((cut_iv.getTop() - startTop) * scaleX);
            int width, height;
    		
    		if (x < 0 || y < 0)
    		{
    			Log.v("Test", "SelectPortrait getPortraitImage x,y < 0");
    			return null;
    		}
    		
    		width = (int) (cut_iv.getWidth() * scaleX);
    		height = (int) (cut_iv.getHeight() * scaleX);
    		
    		if ((x+width) > imageWidth)
    			width = imageWidth - x;
    		
    		if ((y+height) > imageHeight)
    			height = imageHeight - y;
    		
    		HashMap< String, String > paths = new HashMap< String, String>();
			Utl.getLinkFilePath(SelectPortrait.this, paths);
    		String strFileName = paths.get("IMAGE_SEND")+ "/tempId.jpg";
    		
    		if (haveRotate)
    		{
               Utl.compressImageFile(imageName, strFileName, 0, 0, imageHeight, imageWidth, imageWidth, imageHeight);
                HashMap<String, Integer> imgMap = Utl.getImageSzie(strFileName);
    			imageWidth = imgMap.get("WIDTH").intValue();
    			imageHeight = imgMap.get("HEIGHT").intValue();

    			float newScaleX = (float) imageWidth / sourceBmp.getWidth();
                int newX = (int) ((cut_iv.getLeft() - startLeft) * newScaleX);
                int newY = (int) ((cut_iv.getTop() - startTop) * newScaleX);

                if (newX < 0 || newY < 0)
                {
                	Log.v("Test", "SelectPortrait getPortraitImage sourceBmp xy < 0");
                    return null;
                }
                else
                {
                    int newWidth = (int) (cut_iv.getWidth() * newScaleX);
                    int newHeight = (int) (cut_iv.getHeight() * newScaleX);

                    if ((newX + newWidth) > imageWidth)
                        newWidth = imageWidth - newX;

                    if ((newY + newHeight) > imageHeight)
                        newHeight = imageHeight - newY;

                    return Utl.compressImageFile(strFileName,newX, newY, newWidth, newHeight, 480, 480);
                }
    		}
            else
                return Utl.compressImageFile(imageName, x, y, width, height, 480, 480);
		} 
    	catch (Exception e)
		{
			e.printStackTrace();
            Log.v("SelectPortrait", "getPortraitImage error="+e.getMessage());
			return null;
		}
    }
}
