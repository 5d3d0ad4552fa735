/*
 * An image view that draws an optional bitmap and eight green stroked lines forming corner
 * brackets around its own width and height. onLayout records the bounds the drawing is offset by,
 * setBitmap swaps the bitmap and redraws, and setLocation and mySetFrame let callers move or
 * resize it through setFrame.
 */
package com.alrira.nkglink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CustomImageViewForPortrait extends AppCompatImageView {
	/**
	 * Bounds from the last changed layout; onDraw uses them as the drawing offset and to size the
	 * brackets.
	 */
	private int startLeft, startRight;
	private int startTop;
	private Paint paint;
	/**
	 * Stays null until setBitmap, and onDraw skips the bitmap while it is null.
	 */
	private Bitmap sourceBmp = null;

	public CustomImageViewForPortrait(Context context) {
		super(context);
		initial();
	}

	public CustomImageViewForPortrait(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomImageViewForPortrait(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initial();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			startTop = top;
			startLeft = left;
			startRight = right;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (sourceBmp != null) {
			canvas.drawBitmap(sourceBmp, startLeft, startTop, null);
		}
		// Semi-transparent green, alpha 150 of 255, 25 pixels wide, set again on each draw on the
		// one Paint made in initial.
		paint.setARGB(150, 0, 255, 0);
		paint.setStrokeWidth(25);
		paint.setStyle(Paint.Style.STROKE);
		// Each bracket arm is 30% of the recorded width; example: 600 wide gives 180-pixel arms.
		float delta = (startRight - startLeft) * 0.3f;
		canvas.drawLine(startLeft, startTop, startLeft + delta, startTop, paint);
		canvas.drawLine(startLeft, startTop, startLeft, startTop + delta, paint);
		canvas.drawLine(startLeft, startTop + getHeight(), startLeft + delta, startTop + getHeight(), paint);
		canvas.drawLine(startLeft, startTop + getHeight(), startLeft, startTop + getHeight() - delta, paint);
		canvas.drawLine(startLeft + getWidth(), startTop, startLeft + getWidth() - delta, startTop, paint);
		canvas.drawLine(startLeft + getWidth(), startTop, startLeft + getWidth(), startTop + delta, paint);
		canvas.drawLine(startLeft + getWidth(), startTop + getHeight(), startLeft + getWidth() - delta, startTop + getHeight(), paint);
		canvas.drawLine(startLeft + getWidth(), startTop + getHeight(), startLeft + getWidth(), startTop + getHeight() - delta, paint);
	}

	private void initial() {
		startTop = -1;
		startLeft = -1;
		startRight = -1;
		paint = new Paint();
	}

	/**
	 * Keeps the current size and places the top-left corner at x, y.
	 */
	public void setLocation(int x, int y) {
		setFrame(x, y, getWidth() + x, getHeight() + y);
	}

	/**
	 * invalidate schedules onDraw so the new bitmap shows.
	 */
	public void setBitmap(Bitmap newBmp) {
		sourceBmp = newBmp;
		invalidate();
	}

	public void mySetFrame(int left, int top, int right, int bottom) {
		setFrame(left, top, right, bottom);
	}

}
