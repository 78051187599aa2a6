package led.gui;

import android.view.View;
import android.view.ViewGroup;

import ledata.core.Context2;

public interface PageItem extends Context2, PhaseNotifier,Appearable {
	
	public View getView3();
	
	public void detach();
	
	public boolean isAttached();
	
	public void recycle();
	
	public int[] getLocation();
	
	public int getWidth();
	
	public int getHeight();
	
	public void setSelected(boolean selected);

	public void attachTo(PageItem newParent, ViewGroup groupParentView);

	public void release();

	public void prepareShow();


}
