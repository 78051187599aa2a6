/*
 * Defines a panel that wraps one child view in a RelativeLayout that the child fills. The panel
 * background is painted as a filled drawable in BackgroundColor, with corners rounded by the
 * configured radius. The factory adds its own defaults, including a transparent background and
 * rounded-corner flags, ahead of its base class's defaults. The updating flag is cleared during
 * attachTo and set again at its end. While it is clear, applyStyle does not style the child.
 */
package led.gui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class PanelView extends BaseGUI {
	private DataNode defaults;

	public PanelView() {
		try {
			this.defaults = DataNode.NodeFactory.fromXmlString ("<Defaults "
					+ "GradientFromColor=\"\" "
					+ "CornerBottomRightRounded=\"Y\" "
					+ "CornerBottomLeftRounded=\"Y\" "
					+ "GradientBackground=\"NO\" " + "CornerTopLeftRounded=\"Y\" "
					+ "CornerTopRightRounded=\"Y\" "
					+ "BackgroundColor=\"0x00000000\" " + "GradientToColor=\"\""
					+ "/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter ().logException (e);
		}
	}

	@Override
	public void addDefaults (List<DataNode> addDefaults) {
		// This factory's defaults are added to the list before those the base class adds.
		addDefaults.add (this.defaults);
		super.addDefaults (addDefaults);
	}

	@Override
	public Context2 instantiate (final DataNode definition, final Context2 aParent) {
		List<DataNode> addDefaults = new ArrayList<DataNode> ();
		this.addDefaults (addDefaults);

		DataNode actualDefinition = (addDefaults.size () != 0)
				? definition.withChildren (addDefaults)
				: definition;
		Instance i = new PanelViewInstance (this, actualDefinition, aParent);
		i.init ();
		return i;
	}

	public static class PanelViewInstance extends ViewInstance {


		public PanelViewInstance (TypeFactory type, final DataNode definition, Context2 parent) {
			super (type, definition, parent);
		}

		@Override
		public void applyVisibility () {
			// Applying visibility refreshes the child view's content; with no child, nothing
			// happens.
			if (null != this.getChildView ())
				this.getChildView ().updateViewContent();
		}

		/**
		 * The child view
		 */
		private PageItem childView;

		public PageItem getChildView () {
			if (null == this.childView) {
				this.childView = (PageItem) getChildObject (
						"View");
			}
			return this.childView;
		}

		@Override
		public ActionResult select (final String aName) {
			if ("View".equals (aName)) {
				return new Binding (this.getChildView (), false);
			}
			return Binding.empty ();
		}

		@Override
		public void attachTo(PageItem parent, ViewGroup container) {
			// Clearing the flag first means any applyStyle called during doInit leaves the child
			// alone, because the child is not attached yet.
			this.updating = false;
			super.doInit(parent, container);
			if (null != this.getChildView ()) {
				// The child attaches into this panel's own view, cast to ViewGroup; createView
				// makes that view a RelativeLayout.
				this.getChildView ().attachTo (this, (ViewGroup) getView ());
				// Layout params are set after attaching so the child fills the panel in both
				// directions.
				this.getChildView ().getView ()
						.setLayoutParams (new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			this.updating = true;
		}
		
		// true once attachTo has completed; applyStyle detaches the child view only then
		boolean updating=false;

		@Override
		protected View createView() {
			// The layout is built on the main frame's context.
			return new RelativeLayout(GuiGlobals.getMainFrame().getContext());
		}

		@Override
		public List<Object> children () {
			List<Object> result = new ArrayList<Object> ();
			{
				Object element = this.getChildView ();
				if (null != element) {
					result.add (element);
				}
			}
			return result;
		}

		@Override
                public void release() {
			// Cleared so applyStyle will not style a released child; the child is released before
			// the reference is dropped.
			this.updating = false;
                        if (this.childView != null) {
                                this.childView.release();
                        }
			this.childView = null;
			this.gradientFromColor = null;
			this.cornerBottomRightRounded = null;
			this.cornerBottomLeftRounded = null;
			this.gradientBackground = null;
			this.cornerTopLeftRounded = null;
			this.cornerTopRightRounded = null;
			this.gradientToColor = null;
		}

		@Override
		public void applyStyle() {
			View vv = this.getView ();
			{
				// An empty color string skips background painting entirely.
				String s = this.getBackgroundColorValue ();
				if (!s.isEmpty ()) {
					try {
						// The 0x prefix is replaced with # before parsing; for example, the
						// default 0x00000000 becomes #00000000, an ARGB value with zero alpha, so
						// fully transparent.
						int sharpColor = Color.parseColor(s.replaceFirst("0x", "#"));
						PaintDrawable d = new PaintDrawable();
						d.getPaint().setColor(sharpColor);
						d.getPaint().setStyle(Paint.Style.FILL);
						// A radius of zero or less leaves the drawable with square corners.
						float rnd = (float)this.getCornerRadiusValue();
						if (rnd > 0) {
							d.setCornerRadius ((float) rnd);
						}
						// Any exception in this block is swallowed, so a malformed color leaves
						// the view's background unchanged.
						NavigationDialog.setBackgroundCompat(vv, d);
					} catch (Exception e) {
						// ignore color format errors
					}
				}
			}
			
			// The child is styled only after attachTo has finished attaching it.
			if (this.updating) {
				if((null != this.getChildView ())){
					this.getChildView ().setViewStyle ();
				}
			}
		}

		private Object gradientFromColor;

		private Object cornerBottomRightRounded;

		private Object cornerBottomLeftRounded;

		private Object gradientBackground;

		private Object cornerTopLeftRounded;

		private Object cornerTopRightRounded;

		private Object gradientToColor;

	}
}
