package led.gui;

import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import ledata.core.Context2;

/**
 * A page that can hold child pages and is tied to a fragment transaction while attached.
 */
public interface PageContainer extends Context2 {
	
	public void attachFragmentManager(FragmentTransaction fragmentManager);

	void addChild(PageContainer newPage);

	void addChildTo(PageContainer newPage, FrameLayout layout);

	void detachFragmentManager(FragmentTransaction fragmentManager);
	
	public void reload();
	
	FragmentTransaction getFragmentManager();
	PageContainer getParent();

	/**
	 * Appearance callbacks, forwarded when the page becomes visible or is about to be hidden.
	 */
	void viewDidAppear();

	void viewWillDisappear();
	
}
