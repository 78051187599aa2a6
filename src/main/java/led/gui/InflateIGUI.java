/*
 * Hosts another view inside a transparent FrameLayout, so only that inflated delegate shows. The
 * delegate is built lazily from the resolved Profile value. It is attached into the FrameLayout
 * during attachTo, after this view attaches to its parent. Style calls reach it only once that
 * attachment has finished.
 */
package led.gui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

public class InflateIGUI extends BaseGUI {
	public InflateIGUI() {
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		List<DataNode> list = new ArrayList<DataNode>();
		this.addDefaults(list);
		if (list.size() != 0) {
			definition = definition.withChildren(list);
		}
		InflateState state = new InflateState(this, definition, parent);
		state.init();
		return state;
	}

	/**
	 * A view that inflates the Profile child into its own FrameLayout and passes lifecycle calls on
	 * to it.
	 */
	public static class InflateState extends BaseGUI.ViewInstance {
		PageItem delegate;

		public InflateState(TypeFactory parent, DataNode definition, Context2 cr) {
			super(parent, definition, cr);
		}

		@Override
		public boolean isAttached() {
			return this.getDelegate().isAttached();
		}

		@Override
		public void applyVisibility() {
			// Visibility changes are passed on as a content update of the delegate.
			this.getDelegate().updateViewContent();
		}

		@Override
		public void refreshViewContent() {
			this.getDelegate().refreshViewContent();
		}

		public DataNode getProfileDefaults() {
			return this.getProfileDefaults(getRuntime().getCurrentScope().getConverter());
		}

		public DataNode getProfileDefaults(ValueConverter c) {
			if (profileDefaults == null) {
				profileDefaults = this.getAttrObject("Profile");
			}
			return this.resolveSource(profileDefaults, c);
		}

		@Override
		public led.util.Bindings.ActionResult select(String name) {
			return led.util.Bindings.Binding.empty();
		}

		@Override
		public void attachTo(PageItem parent, ViewGroup viewGroup) {
			super.attachTo(parent, viewGroup);
			// inflated stays false while the delegate attaches, so an applyStyle call during that
			// attach is not forwarded. It is set only once the delegate is inside this view's
			// FrameLayout.
			inflated = false;
			PageItem item = this.getDelegate();
			item.attachTo(this, (ViewGroup) this.view);
			inflated = true;
		}

		PageItem getDelegate() {
			if (delegate == null) {
				delegate = (PageItem) this.createChild(getProfileDefaults());
			}
			return delegate;
		}

		@Override
		public View createView() {
			FrameLayout view = new FrameLayout(GuiGlobals.getMainFrame().getContext());
			view.setBackgroundColor(Color.TRANSPARENT);
			return view;
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		@Override
		public void release() {
			// Release goes to the delegate only, which is created first if it was never built.
			PageItem di = this.getDelegate();
			di.release();
		}

		@Override
		public void applyStyle() {
			// False until attachTo finishes the delegate's attach, and reset at the start of each
			// attachTo.
			if (inflated)
				this.getDelegate().setViewStyle();
		}

		private Object profileDefaults;
		boolean inflated;

	}
}
