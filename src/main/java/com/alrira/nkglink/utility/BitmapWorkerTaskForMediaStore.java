/*
 * Loads the MINI_KIND MediaStore thumbnail for an image id on a worker thread. On the main thread
 * it sets the thumbnail on an ImageView held through a weak reference. A null thumbnail or a view
 * that has been collected leaves the view unchanged.
 */
package com.alrira.nkglink.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTaskForMediaStore extends AsyncTask<Long, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private Context myContext;

    public BitmapWorkerTaskForMediaStore(Context context, ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        myContext = context;
    }

    @Override
    protected Bitmap doInBackground(Long... params) {

        // params[0] is the image id passed to execute; the query goes through the application
        // context's ContentResolver.
        return MediaStore.Images.Thumbnails.getThumbnail(myContext.getApplicationContext().getContentResolver(),
                params[0], MediaStore.Images.Thumbnails.MINI_KIND, null);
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
