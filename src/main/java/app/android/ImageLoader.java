/*
 * Creates one ImageLoader on first use. It builds OvalImageView views in the main frame's context
 * and sets their border stroke and corner radius. It also hands a file URI's path to a
 * BitmapWorkerTask, which decodes off the UI thread and sets the bitmap only if the view still
 * exists. Views must come from createOvalImageView, because applyBorder casts to OvalImageView.
 * GuiGlobals must hold the main frame before a view is created.
 */
package app.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Makes the image views of the GUI, with rounded corners and a border, and loads files into them.
 */
public class ImageLoader {
    private static ImageLoader instance;

    public static ImageLoader getInstance() {
        if (instance == null)
            instance = new ImageLoader();
        return instance;
    }

    public ImageView createOvalImageView() {
        return new OvalImageView(GuiGlobals.getMainFrame().getContext());
    }

    public void applyBorder(ImageView view, int borderWidth, int borderColor, int cornerRadius) {
        OvalImageView oval = (OvalImageView) view;
        oval.border.setStrokeWidth(borderWidth);
        oval.border.setColor(borderColor);
        oval.cornerRadius = cornerRadius;
        oval.invalidate();
    }

    public void loadInto(ImageView view, Uri uri) {
        new BitmapWorkerTask(view).execute(uri.getPath());
    }

    /** Clips its image to a rounded rectangle and draws the border over it. */
    static class OvalImageView extends ImageView {
        final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        int cornerRadius;

        OvalImageView(Context context) {
            super(context);
            border.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF bounds = new RectF(0, 0, getWidth(), getHeight());
            if (cornerRadius > 0) {
                Path clip = new Path();
                clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
                canvas.clipPath(clip);
            }
            super.onDraw(canvas);
            float w = border.getStrokeWidth();
            if (w > 0) {
                // The stroke is centred on its path, so insetting by half its width keeps the
                // whole border inside the view: a 4 px border on a 100 px view is drawn on the
                // rectangle from 2 to 98.
                bounds.inset(w / 2, w / 2);
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, border);
            }
        }
    }
}
