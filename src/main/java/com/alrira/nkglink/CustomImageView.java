/*
 * An image view that pans and pinch-zooms by moving and resizing its own frame with setFrame,
 * measured against the bounds recorded in the last changed onLayout. The host feeds touches to
 * processTouch: one finger pans through processOneMove and setLocation, two fingers resize through
 * setImageScale around their midpoint, and setLocation then clamps the frame to the layout.
 * showDoubleImage only marks a tap point; the next changed onLayout doubles the size through
 * doDoubleImage, shifts it toward that point in modifyCenter and clamps again. The context is cast
 * to ViewPhoto to reset it and read or set its view mode.
 */
package com.alrira.nkglink;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alrira.nkglink.utility.Utl;

public class CustomImageView extends AppCompatImageView {
	/**
	 * Finger spacing at the last applied pinch step; 0 means the next two-finger move only records
	 * a new baseline.
	 */
	private float              beforeLength, afterLength;
	private int bitmapHeight, bitmapWidth;
	private int layoutHeight, layoutWidth;
	/**
	 * Parent-relative bounds from the last changed layout, used as the reference edges for
	 * clamping and centering.
	 */
	private int startTop, startBottom, startLeft, startRight;
	/**
	 * Tap point held by showDoubleImage until the next changed onLayout applies it.
	 */
	private int showDoubleImageX, showDoubleImageY;
	private boolean inShowDoubleImage;
	private Context myContext;
	/**
	 * Upper limit for the frame size during pinch zoom, set by updateMaxBitmapSize.
	 */
	private int maxBitmapWidth, maxBitmapHeight;

	/**
	 * initial runs before myContext is set, and no code there touches the context.
	 */
	public CustomImageView(Context context) {
		super(context);
		initial();
		myContext = context;
	}

	/**
	 * Delegates to the three-argument constructor, so initial and myContext are set there.
	 */
	public CustomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmapWidth = bm.getWidth();
		bitmapHeight = bm.getHeight();
		// The zoom ceiling is five times the bitmap's own size. If that still fits inside the
		// layout, the ceiling becomes twice the view's current size along the layout's shorter
		// side, keeping the bitmap's aspect. Example: a 100x80 bitmap in a 720x1280 layout gives
		// 500x400, so a 720-wide view yields a 1440x1152 ceiling. onLayout recomputes it.
		updateMaxBitmapSize();
		showImageAtCenter();
	}

	/**
	 * Both ratios use integer division, so the scaled side rounds down.
	 */
	private void updateMaxBitmapSize() {
		maxBitmapWidth = bitmapWidth * 5;
		maxBitmapHeight = bitmapHeight * 5;
		if ((maxBitmapWidth < layoutWidth ||
				maxBitmapHeight < layoutHeight) &&
				bitmapWidth > 0 && bitmapHeight > 0)
		{
			if (layoutWidth <= layoutHeight) {
				maxBitmapWidth = getWidth() * 2;
				maxBitmapHeight = maxBitmapWidth * bitmapHeight / bitmapWidth;
			} else {
				maxBitmapHeight = getHeight() * 2;
				maxBitmapWidth = maxBitmapHeight * bitmapWidth / bitmapHeight;
			}
		}
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initial();
		myContext = context;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			startTop = top;
			startLeft = left;
			startBottom = bottom;
			startRight = right;
			layoutWidth = right - left;
			layoutHeight = bottom - top;
			updateMaxBitmapSize();
			// A pending double-tap zoom is applied once and then cleared, and a plain layout
			// change falls back to the fitted, centered view instead.
			if (!inShowDoubleImage) {
				showImageAtCenter();
			} else {
				doDoubleImage(showDoubleImageX, showDoubleImageY);
			}
			inShowDoubleImage = false;
		}
	}

	/**
	 * The -1 values act as "not set yet": showImageAtCenter and doDoubleImage return early until
	 * layout sizes are positive, and panning stays off until ACTION_DOWN sets beforeX and beforeY.
	 */
	private void initial() {
		beforeLength = -1;
		afterLength = -1;
		startTop = -1;
		startLeft = -1;
		startBottom = -1;
		startRight = -1;
		layoutWidth = -1;
		layoutHeight = -1;
		beforeX = -1;beforeY = -1;
		havePointerUp = false;
		inShowDoubleImage = false;
	}

	/**
	 * The distances are the finger movement in pixels since the last move event. Any exception is
	 * caught and printed, and the frame is then left as it was.
	 */
	private void setLocation(int xDistance, int yDistance) {
		int left, top, right, bottom;

		try {
			// Only a positive step above 10 pixels on either axis calls reset on the host;
			// setLocation(0, 0), used for clamping, never does.
			if (xDistance > 10 || yDistance > 10) {
				((ViewPhoto)myContext).reset();
			}
			if (getWidth() <= layoutWidth) {
				xDistance = startLeft;
			}
			if (getHeight() <= layoutHeight) {
				yDistance = startTop;
			}

			left = getLeft() + xDistance;
			right = getRight() + xDistance;
			top = getTop() + yDistance;
			bottom = getBottom() + yDistance;

			// When the image is wider than the layout, a left edge dragged right of startLeft
			// snaps back, and a right edge short of layoutWidth is pushed out with left shifted by
			// the same amount. Example with startLeft 0 and layout 720: a 1000-wide frame whose
			// right edge moved to 600 becomes 120 to 720.
			if (getWidth() > layoutWidth) {
				if (left >= startLeft) {
					right = right - left;
					left = startLeft;
				}
				if (right < layoutWidth) {
					left += layoutWidth - right;
					right = layoutWidth;
				}
			} else if (left > startLeft || right < startRight) {
				left = startLeft + (layoutWidth - getWidth()) / 2;
				right = left + getWidth();
			}

			if (getHeight() > layoutHeight) {
				if (top >= startTop) {
					bottom = bottom - top;
					top = startTop;
				}
				if (bottom < layoutHeight) {
					top += layoutHeight - bottom;
					bottom = layoutHeight;
				}
			} else if (top > startTop || bottom < startBottom) {
				top = startTop + (layoutHeight - getHeight()) / 2;
				bottom = top + getHeight();
			}

			setFrame(left, top, right, bottom);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * scale is the change in finger spacing in pixels, so the frame grows by 2 * scale in width.
	 * Any exception is caught and printed, leaving the frame unchanged.
	 */
	public void setImageScale(float scale, float x, float y) {
		int left, top, right, bottom;
		float half;
		int halfInt;

		try {
			// In view mode 0, pinching inward is ignored.
			if (((ViewPhoto)myContext).viewMode == 0 && scale <= 0) {
				return;
			}
			// A step that would pass the zoom ceiling is dropped whole, not clipped to the
			// ceiling.
			if (getWidth() + 2 * scale > maxBitmapWidth) {
				return;
			}
			if (getHeight() + 2 * scale > maxBitmapHeight) {
				return;
			}
			if (getWidth() == 0) {
				return;
			}
			// A frame strictly inside the start bounds grows evenly on both sides; otherwise the 2
			// * scale growth is split in proportion to x. Example: scale 30, layout 720, x 180
			// gives left -15 and right +45.
			if (getLeft() > startLeft && getRight() < startRight) {
				left = getLeft() - (int) scale;
				right = getRight() + (int) scale;
			} else {
				half = scale / layoutWidth;
				left = getLeft() - (int) (x * half * 2);
				right = getRight() + (int) ((layoutWidth - x) * half * 2);
			}

			// Vertical growth is scaled by the bitmap's aspect so the image keeps its proportions,
			// then split by y the same way.
			halfInt = (int) (bitmapHeight * scale / bitmapWidth);
			if (getTop() > startTop && getBottom() < startBottom) {
				top = getTop() - halfInt;
				bottom = getBottom() + halfInt;
			} else {
				half = y / layoutHeight;
				top = getTop() - (int) (half * halfInt * 2);
				bottom = getBottom() + (int) ((layoutHeight - y) / layoutHeight * halfInt * 2);
			}
			setFrame(left, top, right, bottom);
			// Once smaller than the layout in both directions, the image snaps back to the fitted
			// center and the host returns to mode 0; otherwise it is clamped.
			if (getWidth() < layoutWidth && getHeight() < layoutHeight) {
				showImageAtCenter();
				((ViewPhoto)myContext).setViewMode(0);
			} else {
				setLocation(0, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	float beforeX, beforeY;
	float afterX, afterY;
	private boolean havePointerUp;
	private void processOneMove(MotionEvent event) {
		int xDistance, yDistance;

		// Negative start coordinates mean no ACTION_DOWN since the last pinch step, so the move is
		// ignored.
		if (beforeX < 0) {
			return;
		}
		if (beforeY < 0) {
			return;
		}
		afterX = event.getX();
		afterY = event.getY();
		xDistance = (int)(afterX - beforeX);
		yDistance = (int)(afterY - beforeY);

		setLocation(xDistance, yDistance);
		// Each step moves by the truncated difference, then the new point becomes the base for the
		// next event.
		beforeX = afterX;
		beforeY = afterY;
	}

	/**
	 * ACTION_DOWN must come first: it sets the pan start point and sets beforeLength to 0 so a
	 * pinch records its baseline on the first two-finger move.
	 */
	public void processTouch(MotionEvent event) {
		float change;

		try {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1) {
					if (havePointerUp) {
						havePointerUp = false;
						return;
					}
					processOneMove(event);
				} else if (event.getPointerCount() == 2) {
					if (beforeLength == 0) {
						beforeLength = getDistance(event);
						break;
					}
					afterLength = getDistance(event);
					change = afterLength - beforeLength;
					// Changes under 20 pixels build up until they pass the threshold, since the
					// baseline only moves when a step is applied.
					if (Math.abs(change) >= 20) {
						beforeLength = afterLength;
						// The zoom anchor is the midpoint between the two fingers, computed as the
						// smaller coordinate plus half the gap.
						setImageScale(change,
								(Math.min(event.getX(0), event.getX(1))) + Math.abs((event.getX(1) - event.getX(0)) / 2),
								(Math.min(event.getY(0), event.getY(1))) + Math.abs((event.getY(1) - event.getY(0)) / 2));
						((ViewPhoto) myContext).reset();
						if (change > 0) {
							((ViewPhoto) myContext).setViewMode(1);
						}
						// Panning is disabled after a pinch step until the next ACTION_DOWN.
						beforeX = -1;
						beforeY = -1;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// skip the first single-pointer move after a multi-touch gesture
				havePointerUp = true;
				break;
			case MotionEvent.ACTION_DOWN:
				beforeLength = 0;
				beforeX = event.getX();
				beforeY = event.getY();
				break;
			default:
				break;
		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	 private float getDistance(MotionEvent event) {  
		return Utl.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	 }

	/**
	 * Fits the bitmap inside the layout and centers it. Example: a 100x80 bitmap in a 720x1280
	 * layout gives 720x576 with half = 352, so the frame spans startTop + 352 to startTop + 928.
	 */
	public void showImageAtCenter() {
		int width, height;
		int half;

		try {
			if (bitmapWidth <= 0 || bitmapHeight <= 0 || layoutWidth <= 0 || layoutHeight <= 0) {
				return;
			}
			if (layoutWidth <= layoutHeight) {
				width = layoutWidth;
				height = bitmapHeight * layoutWidth / bitmapWidth;
				half = (layoutHeight - height) / 2;
				// A negative half means the width-fitted image is taller than the layout, so the
				// image is fitted to the height and centered horizontally instead.
				if (half >= 0) {
					setFrame(startLeft, startTop + half, startLeft + width,
							startTop + half + height);
				} else {
					height = layoutHeight;
					width = bitmapWidth * layoutHeight / bitmapHeight;
					half = (layoutWidth - width) / 2;
					setFrame(startLeft + half, startTop, startLeft + half + width,
							startTop + height);
				}
			} else {
				height = layoutHeight;
				width = bitmapWidth * layoutHeight / bitmapHeight;
				half = (layoutWidth - width) / 2;
				setFrame(startLeft + half, startTop, startLeft + half + width,
						startTop + height);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only records the point and raises the flag; the zoom happens in the next onLayout whose
	 * changed flag is true. The sleep blocks the calling thread for 100 ms.
	 */
	public void showDoubleImage(int x, int y) {
		showDoubleImageX = x;
		showDoubleImageY = y;
		try {
			Thread.sleep(100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		inShowDoubleImage = true;
	}

	/**
	 * Doubles the current frame along the layout's shorter side, keeping the bitmap's aspect, and
	 * centers it on the layout. Example: a 720x576 view in a 720x1280 layout becomes 1440x1152
	 * with offsets 360 and -64.
	 */
	private void doDoubleImage(int horizontalPosition, int verticalPosition) {
		int width, height, leftRightOffset, topBottomOffset;

		try {
			if (bitmapWidth <= 0 || bitmapHeight <= 0 || layoutWidth <= 0 || layoutHeight <= 0) {
				return;
			}
			if (layoutWidth <= layoutHeight) {
				width = getWidth() * 2;
				height = bitmapHeight * width / bitmapWidth;
			} else {
				height = getHeight() * 2;
				width = bitmapWidth * height / bitmapHeight;
			}
			leftRightOffset = (width - layoutWidth) / 2;
			topBottomOffset = (height - layoutHeight) / 2;
			setFrame(startLeft - leftRightOffset, startTop - topBottomOffset,
					startLeft - leftRightOffset + width,
					startTop - topBottomOffset + height);
			modifyCenter(horizontalPosition, verticalPosition);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * In each direction at most one shift is made. Example: left -360 and a tap at x 100 (left
	 * third) give delta 260, so left becomes -100. setLocation(0, 0) then clamps the result.
	 */
	private void modifyCenter(int horizontalPosition, int verticalPosition) {
		boolean change = false;

		try {
			if (getLeft() < 0 && horizontalPosition < layoutWidth / 3) {
				if (Math.abs(getLeft()) > horizontalPosition) {
					change = true;
					int delta = Math.abs(getLeft()) - horizontalPosition;
					setFrame(getLeft() + delta, getTop(), getRight() + delta, getBottom());
				}
			}
			if (!change) {
				if (getRight() > layoutWidth && horizontalPosition > layoutWidth / 3 * 2) {
					if ((getRight() - layoutWidth) > (layoutWidth - horizontalPosition)) {
						change = true;
						int delta = (getRight() - layoutWidth) - (layoutWidth - horizontalPosition);
						setFrame(getLeft() - delta, getTop(), getRight() - delta, getBottom());
					}
				}
			}

			change = false;
			if (getTop() < 0 && verticalPosition < layoutHeight / 3) {
				if (Math.abs(getTop()) > verticalPosition) {
					change = true;
					int delta = Math.abs(getTop()) - verticalPosition;
					setFrame(getLeft(), getTop() + delta, getRight(), getBottom() + delta);
				}
			}
			if (!change) {
				if (getBottom() > layoutHeight && verticalPosition > layoutHeight / 3 * 2) {
					if ((getBottom() - layoutHeight) > (layoutHeight - verticalPosition)) {
						change = true;
						int delta = (getBottom() - layoutHeight) - (layoutHeight - verticalPosition);
						setFrame(getLeft(), getTop() - delta, getRight(), getBottom() - delta);
					}
				}
			}
			setLocation(0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
