/*
 * Provides a large indeterminate Android spinner view that an IndicatorOperation can show or hide
 * by name.
 */
package led.gui;

import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.TypeFactory;

public class Indicator extends BaseGUI {
	public Indicator() {
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		List<DataNode> list = new ArrayList<DataNode>();
		this.addDefaults(list);
		if (list.size() != 0) {
			definition = definition.withChildren(list);
		}
		IndicatorState declaration = new IndicatorState(this, definition,
				parent);
		declaration.init();
		return declaration;
	}

	public static class IndicatorState extends BaseGUI.ViewInstance {

		public IndicatorState(TypeFactory parent, DataNode definition,
				Context2 cr) {
			super(parent, definition, cr);
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		void showSpinner() {
			ProgressBar bar = (ProgressBar) this.view;
			// A bar created here when there is no view is never attached or stored.
			if (bar == null) {
				bar = new ProgressBar(GuiGlobals.getMainFrame().getContext(),
						null, android.R.attr.progressBarStyleLarge);
			}
			bar.setIndeterminate(true);
			bar.setVisibility(View.VISIBLE);
		}

		void hideSpinner() {
			ProgressBar bar = (ProgressBar) this.view;
			// Hiding uses GONE, so the spinner takes no space in the layout until showSpinner
			// makes it visible again; with no view, nothing happens.
			if (bar != null) {
				bar.setIndeterminate(true);
				bar.setVisibility(View.GONE);
			}
		}

		@Override
		public led.util.Bindings.ActionResult select(String name) {
			return led.util.Bindings.Binding.empty();
		}

		@Override
		protected View createView() {
			// Same large style as the fallback in showSpinner; the view returned here is the one
			// showSpinner and hideSpinner cast and change.
			ProgressBar bar = new ProgressBar(GuiGlobals.getMainFrame()
					.getContext(), null, android.R.attr.progressBarStyleLarge);
			return bar;
		}
	}
}
