/*
 * Defines a type factory for a screen controller that hosts one child page inside an Android
 * fragment. The factory parses its Defaults node once at construction and appends it, together
 * with whatever the base class adds, to each definition before building an instance. The instance
 * reads its View, TitleView and handler children from the definition on demand and caches them.
 * specificInitialization builds the container and fragment, and ensureLayoutRequirements records
 * the parent's id. attachFragmentManager later adds the fragment under that id or shows it again,
 * and detachFragmentManager hides it. onUpdate refreshes the page only when AutoUpdateView reads
 * as true.
 */
package led.gui;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.android.GuiGlobals;
import app.android.ViewFragment;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Producer;
import ledata.core.ThreadContext;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

import java.util.ArrayList;
import java.util.List;

public class ViewController extends BaseViewController
{
	/**
	 * Parsed once per factory and shared by every instance it builds; it stays null if parsing
	 * throws.
	 */
	private DataNode defaults = null;

	public ViewController() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults AutoUpdateView=\"Yes\" ShrinkOnKeyboardShow=\"YES\"/>");
		}
		catch (ParseException2 ex) {
			// A parse failure is only logged, so construction still succeeds and defaults keeps
			// its null value.
			ErrorReporter.getReporter().logException(ex);
		}
	}

	@Override
	public void addDefaults(List<DataNode> children)
	{
		// This class's defaults are added before the base class adds its own, so they come first
		// in the merged list.
		children.add(defaults);
		super.addDefaults(children);
	}

	@Override
	public Context2 instantiate(DataNode def, Context2 context)
	{
		List<DataNode> children = new ArrayList<DataNode>();
		addDefaults(children);

		// The definition is rebuilt only when at least one default was collected; with an empty
		// list the original def is used as is.
		if (children.size() != 0)
		{
			def = def.withChildren(children);
		}

		ViewControllerInstance i = new ViewControllerInstance(this, def, context);
		// init runs before the instance is returned, so callers never receive an uninitialised
		// instance.
		i.init();
		return i;
	}

	public static class ViewControllerInstance extends BaseViewController.ViewControllerInstance
	{
		private PageItem view;

		private PageItem titleView;

		/**
		 * Holds the raw attribute source, not its value, so each read resolves it again against
		 * the converter passed in.
		 */
		private Object autoUpdateView;

		private Producer onViewDidAppear;
		private Producer onViewWillAppear;
		private Producer onViewDidDisappear;
		private Producer onViewWillDisappear;
		private Producer onUpdateContent;
		private Producer onKeyboardWillShow;
		private Producer onKeyboardWillHide;

		ViewGroup container;

		ViewFragment fragment;

		/**
		 * Holds the parent FrameLayout's id, set by ensureLayoutRequirements.
		 * attachFragmentManager adds the fragment under this id, so the layout step must run first
		 * or the fragment goes under id 0.
		 */
		private int containerId = 0;

		public ViewControllerInstance(TypeFactory factory, DataNode def, Context2 context) {
			super(factory, def, context);
		}

		public DataNode getAutoUpdateView(ValueConverter cvt)
		{
			if (autoUpdateView == null)
				autoUpdateView = getAttrObject("AutoUpdateView");
			return resolveSource(autoUpdateView, cvt);
		}

		@Override
		protected void specificInitialization(Context context)
		{
			// The guard makes this idempotent: the container, the attached page and the fragment
			// are built only on the first call.
			if (container == null)
			{
				container = new FrameLayout(context);
				container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				PageItem cv = getCustomHandler();
				// The page is attached with no parent PageItem, straight into the new full-size
				// container.
				cv.attachTo((PageItem) null, container);
				fragment = new ViewFragment(cv, container);
			}
		}

		@Override
		public void attachFragmentManager(FragmentTransaction tr)
		{
			// There are three cases. If the fragment is not added yet, it is added into the
			// recorded container. If it is added but hidden, it is shown. If it is already
			// visible, nothing is queued on the transaction.
			if (!fragment.isAdded())
				tr.add(containerId, fragment);
			else if (fragment.isHidden())
				tr.show(fragment);
		}

		@Override
		protected void ensureLayoutRequirements(FrameLayout parent)
		{
			AppLogger.getInstance().debug("ViewControllerInstance", "ensureLayoutRequirements");
			containerId = parent.getId();
		}

		@Override
		public ActionResult select(String property)
		{
			// Each known name binds to its lazily cached child, which may be null; any other name
			// gives an empty binding.
			if ("View".equals(property))
			{
				return new Binding(getCustomHandler(), false);
			}
			else if ("TitleView".equals(property))
			{
				return new Binding(getTitleView(), false);
			}
			else if ("OnViewWillAppear".equals(property))
			{
				return new Binding(getOnViewWillAppear(), false);
			}
			else if ("OnViewDidAppear".equals(property))
			{
				return new Binding(getOnViewDidAppear(), false);
			}
			else if ("OnViewWillDisappear".equals(property))
			{
				return new Binding(getOnViewWillDisappear(), false);
			}
			else if ("OnViewDidDisappear".equals(property))
			{
				return new Binding(getOnViewDidDisappear(), false);
			}
			else if ("OnUpdateContent".equals(property))
			{
				return new Binding(getOnUpdateContent(), false);
			}
			else if ("OnKeyboardWillShow".equals(property))
			{
				return new Binding(getOnKeyboardWillShow(), false);
			}
			else if ("OnKeyboardWillHide".equals(property))
			{
				return new Binding(getOnKeyboardWillHide(), false);
			}
			else
			{
				return Binding.empty();
			}
		}

		@Override
		public void detachFragmentManager(FragmentTransaction tr)
		{
			// The fragment is hidden rather than removed, so it stays added and
			// attachFragmentManager can show it again.
			if (!fragment.isHidden())
				tr.hide(fragment);

		}

		@Override
		public FragmentTransaction getFragmentManager()
		{
			// Each call opens a new transaction on the current activity's support fragment
			// manager; nothing takes effect until the caller commits it.
			return GuiGlobals.getActivity().getSupportFragmentManager().beginTransaction();

		}

		@Override
		public void onUpdate()
		{
			if (shouldAutoUpdateView())
				getCustomHandler().updateViewContent();

		}

		@Override
		public List<Object> children()
		{
			// Only non-null children are collected, in a fixed order: the page, the title view,
			// then the handlers in declaration order.
			ArrayList<Object> result = new ArrayList<Object>();

			if (getCustomHandler() != null)
			{
				result.add(getCustomHandler());
			}

			if (getTitleView() != null)
			{
				result.add(getTitleView());
			}

			if (getOnViewWillAppear() != null)
			{
				result.add(getOnViewWillAppear());
			}

			if (getOnViewDidAppear() != null)
			{
				result.add(getOnViewDidAppear());
			}

			if (getOnViewWillDisappear() != null)
			{
				result.add(getOnViewWillDisappear());
			}

			if (getOnViewDidDisappear() != null)
			{
				result.add(getOnViewDidDisappear());
			}

			if (getOnUpdateContent() != null)
			{
				result.add(getOnUpdateContent());
			}

			if (getOnKeyboardWillShow() != null)
			{
				result.add(getOnKeyboardWillShow());
			}

			if (getOnKeyboardWillHide() != null)
			{
				result.add(getOnKeyboardWillHide());
			}

			return result;
		}

		@Override
		public PageItem getCustomHandler()
		{
			if (view == null)
				view = (PageItem) getChildObject("View");
			return view;
		}
		
		@Override
		public void viewDidAppear() {
				// The handler runs inside a call scope begun with an empty data node. The finally
				// block ends that scope even if produce throws, which keeps the thread's call
				// nesting balanced.
				Producer onViewDidAppear = getOnViewDidAppear();
				if (onViewDidAppear != null) {

					ExecutionContext ec = ThreadContext.current().beginCall(DataNode.nullNode(), false);
					try {
						onViewDidAppear.produce();

					} finally {
						ThreadContext.current().endCall(ec);
					}
					
				}

				getCustomHandler().notifyPhase(Appearable.Phase.WILL_SHOW, this);
		}

		@Override
		public void viewWillDisappear() {
		getCustomHandler().notifyPhase(Appearable.Phase.WILL_DISAPPEAR, this);
		}

		public PageItem getTitleView()
		{
			if (this.titleView == null)
			{
				this.titleView = (PageItem) this.getChildObject("TitleView");
			}
			return this.titleView;
		}

		/**
		 * Returns the value of the AutoUpdateView attribute, evaluating it if needed.
		 */
		public boolean shouldAutoUpdateView()
		{        		
			// The converter is taken from the runtime's current scope on every call, both to
			// resolve the source and to read the boolean.
			return readBoolean(getAutoUpdateView(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AutoUpdateView");
		}

		/**
		 * This getter, like the other handler getters, caches the child on first success. A
		 * missing child is looked up again on each call, because null is never cached.
		 */
		public Producer getOnViewWillAppear()
		{
			if (this.onViewWillAppear == null)
			{
				this.onViewWillAppear = (Producer) (this.getChildObject("OnViewWillAppear"));
			}
			return this.onViewWillAppear;
		}

		public Producer getOnViewDidAppear()
		{
			if (this.onViewDidAppear == null)
			{
				this.onViewDidAppear = (Producer) (this.getChildObject("OnViewDidAppear"));
			}
			return this.onViewDidAppear;
		}

		public Producer getOnViewWillDisappear()
		{
			if (this.onViewWillDisappear == null)
			{
				this.onViewWillDisappear = (Producer) (this.getChildObject("OnViewWillDisappear"));
			}
			return this.onViewWillDisappear;
		}
		
		public Producer getOnViewDidDisappear()
		{
			if (this.onViewDidDisappear == null)
			{
				this.onViewDidDisappear = (Producer) (this.getChildObject("OnViewDidDisappear"));
			}
			return this.onViewDidDisappear;
		}

		public Producer getOnUpdateContent()
		{
			if (this.onUpdateContent == null)
			{
				this.onUpdateContent = (Producer) (this.getChildObject("OnUpdateContent"));
			}
			return this.onUpdateContent;
		}

		public Producer getOnKeyboardWillShow()
		{
			if (this.onKeyboardWillShow == null)
			{
				this.onKeyboardWillShow = (Producer) (this.getChildObject("OnKeyboardWillShow"));
			}
			return this.onKeyboardWillShow;
		}

		public Producer getOnKeyboardWillHide()
		{
			if (this.onKeyboardWillHide == null)
			{
				this.onKeyboardWillHide = (Producer) (this.getChildObject("OnKeyboardWillHide"));
			}
			return this.onKeyboardWillHide;
		}

	}
}
