package led.gui;

import ledata.core.Producer;

public interface GuiListener {

	public PageContainer getPageContainer();

	Producer getLoadedAction();

	Producer getFailedAction();

	Producer getPageAction();

	Producer getShowAction();

	Producer getEndAction();

	boolean isReady();

	Producer getPreviousAction();

	Producer getNextAction();

	Producer getResetAction();

	void refresh();
	
	
}
