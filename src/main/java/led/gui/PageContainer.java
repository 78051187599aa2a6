package led.gui;

import android.support.v4.app.v;
import android.widget.FrameLayout;

import ledata.core.Context2;

public interface PageContainer extends Context2 {
	
	public void attachFragmentManager(v fragmentManager);

	void addChild(PageContainer newPage);

	void addChildTo(PageContainer newPage, FrameLayout layout);

	void detachFragmentManager(v fragmentManager);
	
	public void reload();
	
	v getFragmentManager();
	PageContainer getParent();

	void onPause();

	void produce();
	
}
