/*
 * Stands in for the app's GUI listener by building the object named by its Profile attribute and
 * forwarding every listener call to it. The delegate is created on the first forwarded call from
 * the resolved Profile value. It is then kept for the life of the instance, so Profile is read
 * only for that first creation.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class InflateIAppGUI extends TypeFactory {
	public InflateIAppGUI() {
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		AppProfileState state = new AppProfileState(this, definition, parent);
		state.init();
		return state;
	}

	public static class AppProfileState extends Instance implements
			GuiListener {
		GuiListener delegate;
		private Object profileDefaults;

		public AppProfileState(TypeFactory parent, DataNode definition,
				Context2 cr) {
			super(parent, definition, cr);
		}

		@Override
		public Producer getOnLoad() {
			// Like every forwarding method here, the first call creates the delegate. The created
			// child must implement GuiListener, or the cast in getDelegate fails.
			return this.getDelegate().getOnLoad();
		}

		@Override
		public Producer getOnRootControllerLoaded() {
			return this.getDelegate().getOnRootControllerLoaded();
		}

		public DataNode getProfileDefaults() {
			return this.getProfileDefaults(getRuntime().getCurrentScope().getConverter());
		}

		public DataNode getProfileDefaults(ValueConverter c) {
			if (profileDefaults == null) {
				// Only the raw attribute object is cached; it is resolved with the given converter
				// on each call.
				profileDefaults = this.getAttrObject("Profile");
			}
			return this.resolveSource(profileDefaults, c);
		}

		@Override
		public ActionResult select(String name) {
			return Binding.empty();
		}

		@Override
		public PageContainer getPageContainer() {
			return this.getDelegate().getPageContainer();
		}

		GuiListener getDelegate() {
			if (delegate == null) {
				delegate = (GuiListener) this.createChild(getProfileDefaults());
			}
			return delegate;
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		@Override
		public Producer getOnDidEnterBackground() {
			return this.getDelegate().getOnDidEnterBackground();
		}

		@Override
		public Producer getOnWillEnterForeground() {
			return this.getDelegate().getOnWillEnterForeground();
		}

		@Override
		public Producer getOnPushTokenRefreshed() {
			return this.getDelegate().getOnPushTokenRefreshed();
		}

		@Override
		public boolean shouldRegisterForPush() {
			return this.getDelegate().shouldRegisterForPush();
		}

		@Override
		public Producer getOnPushRegistered() {
			return this.getDelegate().getOnPushRegistered();
		}

		@Override
		public Producer getOnPushReceived() {
			return this.getDelegate().getOnPushReceived();
		}

		@Override
		public Producer getOnMessage() {
			return this.getDelegate().getOnMessage();
		}

		@Override
		public void refresh() {
			// Refresh is passed to the delegate, which is created first if no earlier call has
			// done so.
			this.getDelegate().refresh();
		}

	}
}
