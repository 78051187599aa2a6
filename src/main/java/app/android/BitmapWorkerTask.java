package app.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an image off the UI thread and sets it on its view: a bundled asset (under "led/") found
 * by the path's file name, else the file at the path.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Held weakly so a pending decode does not keep the view, and through it its activity, alive.
     */
    private final WeakReference<ImageView> imageView;

    public BitmapWorkerTask(ImageView imageView) {
        this.imageView = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        String path = paths[0];
        // Only the last path segment is looked up among the assets: "a/b/logo.png" is tried as
        // "led/logo.png" first.
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (MainActivity.hasAsset(name)) {
                InputStream in = GuiGlobals.getActivity().getAssets().open("led/" + name);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView view = imageView.get();
        if (view != null && bitmap != null)
            view.setImageBitmap(bitmap);
    }

    /** The file decoded at the largest power-of-two reduction that keeps it at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: a 4000x3000 file with 1000x700 requested gives sample 4 (1000x750 decoded);
        // sample 8 would cut the width to 500.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
            sample *= 2;
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
