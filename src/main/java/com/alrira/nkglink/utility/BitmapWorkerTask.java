/*
 * Decodes an image file on a worker thread and shows the result in an ImageView. doInBackground
 * runs off the main thread and returns the bitmap. onPostExecute runs on the main thread and sets
 * the bitmap only if both the bitmap and the view still exist. Large files are decoded a second
 * time at a smaller sample size.
 */
package com.alrira.nkglink.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Weak, so a task that is still running does not keep a closed screen's view in memory; the
     * view may already be gone when onPostExecute runs.
     */
    private final WeakReference<ImageView> imageViewReference;

    public BitmapWorkerTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap  myBitmap = null;
        try {
            myBitmap = BitmapFactory.decodeFile(params[0]);
            // Large images are decoded again at a reduced sample size
            if ( myBitmap != null ) {
                // Both sides must exceed the limit. For example, 2000x1600 is decoded again with
                // inSampleSize 3, 1200x1300 with 2, and 2000x1000 keeps the full-size first
                // decode.
                if ( myBitmap.getWidth() > 1440 && myBitmap.getHeight() > 1440 ) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 3;
                    myBitmap = BitmapFactory.decodeFile(params[0], options);
                } else if ( myBitmap.getWidth() > 1080 && myBitmap.getHeight() > 1080 ) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    myBitmap = BitmapFactory.decodeFile(params[0], options);
                }
            } else {
                // When the first decode returns null, one more try is made at sample size 3, and
                // its result is returned whether or not it is null.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 3;
                myBitmap = BitmapFactory.decodeFile(params[0], options);
            }
        } catch (Exception e) {
            myBitmap = null;
            // After any exception from the decodes above, one more decode at sample size 3 is made
            // and its result is returned.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 3;
            myBitmap = BitmapFactory.decodeFile(params[0], options);
            Log.v("BitmapWorkerTask", "error=" + e.getMessage());
        }

        return myBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if ( imageViewReference != null && bitmap != null ) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Log.v("BitmapWorkerTask", "setImageBitmap fail");
            }

        } else {
            Log.v("BitmapWorkerTask", "null");
        }
    }
}
