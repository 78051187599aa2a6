/*
 * Scratch-card view: a cover image is painted into an offscreen mask bitmap, finger strokes drawn
 * with a clearing transfer mode erase the mask, and onDraw shows what remains. The mask and its
 * canvas are rebuilt on every size change, which also repaints the cover, so setImageBitmap should
 * be called before the view is first laid out. When a stroke ends, the share of fully transparent
 * mask pixels is computed and reported to the listener.
 */
package led.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;

import led.logging.AppLogger;

public class ScratchView  extends View{

	public interface ScratchListener{
		void onAlphaChanged(int percent);
	}
	
	/**
	 * Stroke width in pixels; it starts at 40 raw pixels, whereas setBrushSize converts from dp.
	 */
	private float brushSize;
	
	/**
	 * Only stored and returned; drawing never reads it.
	 */
	private float lastBrushSize;
	
	ScratchListener listener;
	
	/**
	 * The current stroke; it is reset when the finger lifts, so each stroke starts a new path.
	 */
	private Path path;

	private Paint strokePaint;
	private Paint bitmapPaint;

	private Bitmap coverBitmap;
	private Bitmap maskBitmap;
	
	/**
	 * Draws into maskBitmap; it stays null until the first size change, so resetCover does nothing
	 * before then.
	 */
	private Canvas canvas;

	public ScratchView(Context context) {
		super(context);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		init();
	}

	private void init() {
		brushSize = 40;
		lastBrushSize = brushSize;

		path = new Path();
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(brushSize);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		setErase(true);
	}
	
	public void resetCover(){
		if(canvas != null){
			AppLogger.getInstance().debug("ScratchView", "start new");	

			// Stretches the cover over the whole mask, then tells the listener 0 percent.
			canvas.drawBitmap(coverBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			if(listener != null)
				listener.onAlphaChanged(0);
			
			invalidate();
		}
	}
	
	public double getAlphaPercents(){
		ByteBuffer buffer = ByteBuffer.allocate(maskBitmap.getRowBytes() * maskBitmap.getHeight());
		maskBitmap.copyPixelsToBuffer(buffer);
		
		byte[] array = buffer.array();
		int counter = 0;
		// Counts pixels whose fourth byte, read as alpha, is zero. For example, a 100x100 mask
		// with 2500 cleared pixels gives 2500*100/10000 = 25, and integer division truncates any
		// remainder.
		for (int i = 3; i < array.length; i += 4)
			if (array[i] == 0)
				counter++;
		
		int result = (counter * 100) / (array.length / 4);
		
		if(listener != null)
			listener.onAlphaChanged(result);
		return result;
	}
	
	public float getLastBrushSize(){
		return lastBrushSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(maskBitmap);
		
		resetCover();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(x, y);
			// The whole path built up so far is redrawn on every move; clearing pixels that are
			// already cleared changes nothing.
			canvas.drawPath(path, strokePaint);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			path.reset();
			getAlphaPercents();
			break;
		default:
			// Other actions are not consumed and do not trigger a redraw.
			return false;
		}

		invalidate();
		return true;
	}

	public void setBrushSize(float size) {
		// Converts dp to pixels; for example, 20 dp at a density of 2 gives 40 px.
		brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, this.getResources().getDisplayMetrics());
		strokePaint.setStrokeWidth(brushSize);
	}
	
	public void setCustomEventListener(ScratchListener listener) 
	{ 
		this.listener = listener; 
	} 
	
	public void setErase(boolean erase) {
		if (erase) {
			// CLEAR makes stroked pixels fully transparent; without it, strokes paint in
			// strokePaint's colour, which init never sets.
			strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			strokePaint.setXfermode(null);
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		
		if (bitmap != null) {
			// A null bitmap is logged and the previous cover is kept.
			coverBitmap = bitmap;
		} else {
			AppLogger.getInstance().info("ScratchView", "Error. Bitmap is null");
		}
	}

	public void setLastBrushSize(float lastSize) {
		lastBrushSize = lastSize;
	}

}
