/*
 * Exposes the page container and one Producer per app event (load, background, foreground, push
 * and message), plus a push opt-in flag and refresh.
 */
package led.gui;

import ledata.core.Producer;

public interface GuiListener {

	public PageContainer getPageContainer();

	Producer getOnLoad();

	Producer getOnRootControllerLoaded();

	Producer getOnDidEnterBackground();

	Producer getOnWillEnterForeground();

	Producer getOnPushTokenRefreshed();

	boolean shouldRegisterForPush();

	Producer getOnPushRegistered();

	Producer getOnPushReceived();

	Producer getOnMessage();

	void refresh();
	
	
}
