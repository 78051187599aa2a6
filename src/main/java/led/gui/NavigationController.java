/*
 * Defines a navigation controller that hands all of its own screen steps to a single root
 * controller child. The instance exposes the root controller and an optional back action built
 * from the BackFromRoot child, both created on first use and cached. Layout places the root
 * controller into the host frame with this instance as its parent. Updates, fragment transactions
 * and appear and disappear events are all forwarded to the root controller.
 */
package led.gui;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class NavigationController extends BaseViewController {
	@Override
	public Context2 instantiate (final DataNode definition, final Context2 aParent) {
		// addDefaults collects default nodes; the definition is rebuilt with them only when the
		// list is non-empty, and is otherwise used unchanged.
		List<DataNode> addDefaults = new ArrayList<DataNode> ();
		this.addDefaults (addDefaults);

		DataNode actualDefinition = (addDefaults.size () != 0)
				? definition.withChildren (addDefaults)
				: definition;
		Instance i = new NavigationControllerInstance (this, actualDefinition, aParent);
		i.init ();
		return i;
	}

	public static class NavigationControllerInstance extends ViewControllerInstance {


		public NavigationControllerInstance (TypeFactory type, final DataNode definition, Context2 parent) {
			super (type, definition, parent);
		}
	
		@Override
		public ActionResult select (final String aName) {
			if ("RootController".equals (aName)) {
				return new Binding (this.getRootController (), false);
			}
			if ("BackFromRoot".equals (aName)) {
				return new Binding (this.getBackFromRoot (), false);
			}
			return Binding.empty ();
		}

		@Override
		public List<Object> children () {
			List<Object> result = new ArrayList<Object> ();
			{
				Object element = this.getRootController ();
				if (null != element) {
					result.add (element);
				}
			}
			{
				Object element = this.getBackFromRoot ();
				if (null != element) {
					result.add (element);
				}
			}
			return result;
		}


		private PageContainer rootController;

		/**
		 * The child is cast to PageContainer. A null lookup is not cached, so it repeats on each
		 * call until a child is found.
		 */
		public PageContainer getRootController () {
			if (null == this.rootController) {
				this.rootController = (PageContainer) this
						.getChildObject ("RootController");
			}
			return this.rootController;
		}


		private TitledAction.TitledActionPresenter backFromRoot;

		public TitledAction.TitledActionPresenter getBackFromRoot () {
			if (null == this.backFromRoot) {
				// An empty BackFromRoot node means there is no back action: null is returned and
				// nothing is cached, so the definition is checked again next time.
				DataNode element = this.getDefinition ().first ("BackFromRoot");

				if (element.isEmpty ()) {
					return null;
				}

				// the optional "t" attribute names the component type below the "led." package
				String tAttr = element.stringOf ("t");
				// Without t the default type is used; for example, t set to gui.TitledAction gives
				// led.gui.TitledAction.
				String tName = (null == tAttr)
						? "led.gui.TitledAction"
						: "led." + tAttr;

				// The created component must be a TitledActionPresenter, since it is cast without
				// a check; this instance is passed as its parent.
				this.backFromRoot = (TitledAction.TitledActionPresenter) ComponentRegistry
						.getInstance ().createByName (tName, element, this);
			}

			return this.backFromRoot;
		}
		

		/**
		 * The root controller is set up in the host and shown in this controller's place, and
		 * every screen step is passed on to it.
		 */
		@Override
		protected void ensureLayoutRequirements (FrameLayout host) {
			this.getRootController ().addChildTo (this, host);
		}

		@Override
		protected void specificInitialization (Context context) {
		}

		@Override
		public void onUpdate () {
			// An update of this controller reloads the root controller.
			this.getRootController ().reload ();
		}

		@Override
		public FragmentTransaction getFragmentManager () {
			return this.getRootController ().getFragmentManager ();
		}

		@Override
		public void attachFragmentManager (FragmentTransaction tr) {
			this.getRootController ().attachFragmentManager (tr);
		}

		@Override
		public void detachFragmentManager (FragmentTransaction tr) {
			this.getRootController ().detachFragmentManager (tr);
		}

		@Override
		public void viewDidAppear () {
			this.getRootController ().viewDidAppear ();
		}

		@Override
		public void viewWillDisappear () {
			this.getRootController ().viewWillDisappear ();
		}
	}
}
