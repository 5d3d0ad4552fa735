/*
 * On click, shows the stored portrait image for an id in a popup anchored to the given view; it
 * does nothing when the view or id is null, no portrait exists, or the bitmap or popup cannot be
 * made.
 */
package com.alrira.nkglink;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.Utl;

public class PortraitImageViewClick implements View.OnClickListener {
	private Context ctx;
	private String id;
	private View view;

	public PortraitImageViewClick(Context ctx, String id, View view) {
		this.ctx = ctx;
		this.id = id;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		if (view == null || id == null) {
			return;
		}

		if (NKGonLineDBUtl.dbExistImagePortrait(ctx, id)) {
			Bitmap bitmap = NKGonLineDBUtl.dbQueryImageByPhotoWhthPortrait(ctx, id);
			if (bitmap == null) {
				return;
			}

			PopupWindow window = Utl.createPortraitPopupWindow(ctx, bitmap);
			if (window == null) {
				return;
			}

			window.showAtLocation(view, Gravity.TOP | Gravity.START, 0, 150);
		}
	}
}
