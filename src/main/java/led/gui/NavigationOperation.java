/*
 * Defines an action that passes a fragment transaction from one page container to another and then
 * reloads the container that received it. Three container children can be bound through select and
 * listed as children. Each is looked up from the definition on first use and cached once found.
 */
package led.gui;

import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class NavigationOperation extends TypeFactory {

	@Override
	public Context2 instantiate (final DataNode definition, final Context2 aParent) {
		// No defaults are merged; the definition is used as given.
		Instance i = new NavigationAction (this, definition, aParent);
		i.init ();
		return i;
	}

	/**
	 * Moves the fragment manager from "OnController" to "PushedController" and reloads the pushed controller.
	 */
	public static class NavigationAction extends Action
			implements Producer {
		public NavigationAction(TypeFactory type, final DataNode definition, Context2 parent) {
			super (type, definition, parent);
		}

		private PageContainer onController;

		public PageContainer getOnController () {
			if (null == this.onController) {
				this.onController = (PageContainer) getChildObject (
						"OnController");
			}
			return this.onController;
		}

		@Override
		public ActionResult select (final String aName) {
			if ("OnController".equals (aName)) {
				return new Binding (this.getOnController (), false);
			}
			if ("PushedController".equals (aName)) {
				return new Binding (this.getPushedController (), false);
			}
			if ("PoppedController".equals (aName)) {
				return new Binding (this.getPoppedController (), false);
			}
			return Binding.empty ();
		}

		private PageContainer pushedController;

		public PageContainer getPushedController () {
			if (null == this.pushedController) {
				this.pushedController = (PageContainer) getChildObject (
						"PushedController");
			}
			return this.pushedController;
		}

		@Override
		public List<Object> children () {
			List<Object> result = new ArrayList<Object> ();
			{
				Object element = this.getOnController ();
				if (null != element) {
					result.add (element);
				}
			}
			{
				Object element = this.getPushedController ();
				if (null != element) {
					result.add (element);
				}
			}
			{
				Object element = this.getPoppedController ();
				if (null != element) {
					result.add (element);
				}
			}
			return result;
		}

		private PageContainer poppedController;

		public PageContainer getPoppedController () {
			if (null == this.poppedController) {
				this.poppedController = (PageContainer) getChildObject (
						"PoppedController");
			}
			return this.poppedController;
		}

		@Override
		public DataNode execute () {
			// Both containers are read through the cached getters, so repeated executions reuse
			// the same objects once found.
			PageContainer oldIgui = this.getOnController ();
			PageContainer newIgui = this.getPushedController ();
			
			// The transaction comes from the old container and is shared: it is detached from the
			// old one, attached to the new one, and then committed once, so both changes go
			// through the same transaction.
			FragmentTransaction fragmentManager = oldIgui.getFragmentManager();
			
			oldIgui.detachFragmentManager(fragmentManager);
			
			newIgui.attachFragmentManager(fragmentManager);
			
			fragmentManager.commit();

			// reload runs only after commit has been called on the shared transaction.
			newIgui.reload();
												
			// The action produces no value.
			return DataNode.nullNode ();
		}
	}
}
