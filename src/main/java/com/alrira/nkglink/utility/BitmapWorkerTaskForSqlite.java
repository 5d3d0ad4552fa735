/*
 * Fetches a bitmap through NKGonLineDBUtl.dbQueryImageByPhoto on a worker thread, using the string
 * passed to execute as the key. On the main thread it sets the bitmap on the weakly held ImageView
 * if both still exist.
 */
package com.alrira.nkglink.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import java.lang.ref.WeakReference;

public class BitmapWorkerTaskForSqlite extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private Context myContext;

    public BitmapWorkerTaskForSqlite(Context context, ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        myContext = context;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        // The lookup runs off the main thread; a null result leaves the view as it was.
        return NKGonLineDBUtl.dbQueryImageByPhoto(myContext, params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if ( imageViewReference != null && bitmap != null ) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
