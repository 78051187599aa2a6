package led.gui;

import android.view.View;
import android.view.ViewGroup;

import ledata.core.Context2;

/**
 * A page that supplies its view and geometry, can be attached under a parent, and takes part in
 * phase notifications.
 */
public interface PageItem extends Context2, PhaseNotifier,Appearable {
	
	public View getView();
	
	public void setViewStyle();
	
	public boolean isAttached();
	
	public void refreshViewContent();
	
	public int[] getLocation();
	
	public int getWidth();
	
	public int getHeight();
	
	public void setHidden(boolean selected);

	public void attachTo(PageItem newParent, ViewGroup groupParentView);

	public void release();

	public void updateViewContent();


}
