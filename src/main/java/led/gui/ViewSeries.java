/*
 * Builds a LinearLayout that repeats a template page once for each element of an Items data
 * source. The factory merges its Defaults node, which sets Orientation and nested DefaultSize and
 * Size children, into each definition. On each prepare pass the instance evaluates Items and
 * reuses or creates one template page per element in childViews. It lays out and updates each page
 * inside a call scope bound to that element plus its ViewIndex, then hides any leftover pages.
 * attachTo resets childViews, and release drops every cached reference.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.ExecutionContext;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class ViewSeries extends BaseGUI
{
	private DataNode defaults = null;

	public ViewSeries() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Orientation=\"Vertical\"><DefaultSize Height=\"100\" Width=\"100\"/><Size Height=\"-1\" Width=\"-1\"/></Defaults>");
		}
		catch (ParseException2 ex){
			ErrorReporter.getReporter().logException(ex);
		}
	}

	@Override
	public void addDefaults(List<DataNode> children)
	{
		children.add(defaults);
		super.addDefaults(children);
	}

	@Override
	public Context2 instantiate(DataNode def, Context2 context)
	{
		List<DataNode> children = new ArrayList<DataNode>();
		addDefaults(children);

		if (children.size() != 0)
		{
			def = def.withChildren(children);
		}

		SeriesInstance i = new SeriesInstance(this, def, context);
		i.init();
		return i;
	}

	public static class SeriesInstance extends BaseGUI.ViewInstance
	{
		private ViewSize.SizeInstance defaultSize;
		private PageItem viewTemplate;
		private Object orientation;
		private Evaluator items;

		/**
		 * Holds the result of the latest Items evaluation, taken at the start of onPrepare.
		 */
		DataNode itemsSnapshot = null;

		int count = 0;
		/**
		 * Template pages in item order. Entries beyond the current item count are kept hidden for
		 * reuse rather than removed.
		 */
		ArrayList<PageItem> childViews = new ArrayList<PageItem>();

		public SeriesInstance(TypeFactory factory, DataNode def, Context2 context) {
			super(factory, def, context);
		}


		DataNode withViewIndex(int index, DataNode child)
		{
			// Adds a child holding one ViewIndex entry with the decimal index; for example, item 3
			// gains ViewIndex "3".
			HashMap<String, DataNode> map = new HashMap<String, DataNode>();
			map.put("ViewIndex", DataNode.wrap(String.format("%d", index)));
			child = child.withChild(DataNode.wrap(map));
			return child;
		}

		public DataNode getOrientationAttr(ValueConverter cvt)
		{
			if (orientation == null)
				orientation = getAttrObject("Orientation");
			return resolveSource(orientation, cvt);
		}

		public ViewSize.SizeInstance getDefaultSize()
		{
			if (defaultSize == null)
			{
				// Built on first call from the first DefaultSize child. If there is none, null is
				// returned and nothing is cached, so the lookup repeats on the next call.
				DataNode def = getDefinition().first("DefaultSize");
				if (def.isEmpty())
				{
					return null;
				}
				else
				{
					// The t attribute picks the type. If it is absent, led.gui.ViewSize is used;
					// otherwise "led." is prefixed, so t="gui.ViewSize" becomes led.gui.ViewSize.
					// The cast requires the named type to produce a SizeInstance.
					String t = def.stringOf("t");
					if (t == null)
					{
						t = "led.gui.ViewSize";
					}
					else {
						t = "led." + t;
					}
					defaultSize = (ViewSize.SizeInstance) ComponentRegistry.getInstance().createByName(t, def, this);
				}
			}
			return defaultSize;
		}

		@Override
		public ActionResult select(String name)
		{
			if ("DefaultSize".equals(name))
			{
				return new Binding(getDefaultSize(), false);
			}
			else if ("ViewTemplate".equals(name))
			{
				return new Binding(getViewTemplate(), false);
			}
			else if ("Items".equals(name))
			{
				return new Binding(getItems(), false);
			}
			else
			{
				return Binding.empty();
			}
		}

		@Override
		public void attachTo(PageItem parent, ViewGroup p)
		{
			super.attachTo(parent, p);
			// Attaching to a parent starts from an empty list, so the next onPrepare creates new
			// template pages inside the new view.
			childViews = new ArrayList<PageItem>();
		}

		public PageItem getViewTemplate()
		{
			if (viewTemplate == null)
				viewTemplate = (PageItem) getChildObject("ViewTemplate");
			return viewTemplate;
		}

		public String getOrientation()
		{
			return readString(getOrientationAttr(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "Orientation");
		}

		public Evaluator getItems()
		{
			// Items is kept as an evaluator, not a value, so each getItemsData call evaluates it
			// again.
			if (items == null)
				items = getSource("Items");
			return items;
		}

		@Override
		protected View createView()
		{
			LinearLayout view = new LinearLayout(GuiGlobals.getMainFrame().getContext());
			// Only "horizontal", in any letter case, gives a horizontal layout; any other value,
			// including Vertical from the defaults, gives a vertical one.
			if (getOrientation().equalsIgnoreCase("horizontal"))
				view.setOrientation(LinearLayout.HORIZONTAL);
			else
				view.setOrientation(LinearLayout.VERTICAL);
			return view;
		}

		@Override
		public List<Object> children()
		{
			ArrayList<Object> result = new ArrayList<Object>();

			if (getDefaultSize() != null)
			{
				result.add(getDefaultSize());
			}

			if (getViewTemplate() != null)
			{
				result.add(getViewTemplate());
			}

			if (getItems() != null)
			{
				result.add(getItems());
			}

			return result;
		}
		
		@Override
		public void release()
		{
			// Clearing the cached children makes any later access read them again from the
			// definition.
			items = null;
			defaultSize = null;
			viewTemplate = null;
			orientation = null;
			childViews = null;
			itemsSnapshot=null;
			super.release();
	    }

		@Override
		void onPrepare()
		{

			// One snapshot per pass keeps the item count the same for both loops below.
			itemsSnapshot = getItemsData();

			for (int i = 0; i < itemsSnapshot.size(); i++)
			{

				DataNode c = itemsSnapshot.child(i);

				c = withViewIndex(i, c);
				// Each item gets its own call scope whose data is the item plus its ViewIndex; the
				// finally block below closes it.
				ExecutionContext sc = getRuntime().beginCall(c, false);
				PageItem v = null;
				// Reuse an existing child view for this item or create one from the template
				if (i >= childViews.size())
				{
					// A new slot fetches a template page, attaches it into this series'
					// LinearLayout and appends it, so index i of childViews matches item i.
					v = (PageItem) getChildObject("ViewTemplate");
					v.attachTo(this, (ViewGroup) this.view);
					childViews.add(v);
				}
				else
				{
					v = childViews.get(i);
					// A slot hidden by an earlier pass with fewer items is shown again.
					v.setHidden(false);
				}
				try
				{
					int[] margin = v.getLocation();
					LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					// A width or height of 0 keeps MATCH_PARENT on that axis; any other value is
					// passed through dpToPx.
					int w = v.getWidth();
					int h = v.getHeight();
					if (w != 0){
						mp.width = GuiGlobals.dpToPx(w);
					}
					if (h != 0){
						mp.height = GuiGlobals.dpToPx(h);
					}

					// The four location values are applied in setMargins order: left, top, right,
					// bottom.
					mp.setMargins(margin[0],margin[1],margin[2],margin[3]);
					v.getView().setLayoutParams(mp);

					v.updateViewContent();
				}
				finally
				{
					getRuntime().endCall(sc);
				}

			}

			// Slots past the item count are hidden, not removed; for example, 5 pages and 3 items
			// hides pages 3 and 4.
			for (int i = itemsSnapshot.size(); i < childViews.size(); i++)
			{
				PageItem v = childViews.get(i);
				v.setHidden(true);
			}
		}

		public DataNode getItemsData()
		{
			Evaluator e = getItems();
			// Throws when no Items source is defined, so a series without Items fails on its first
			// prepare.
			if (e != null)
				return e.evaluate();
			else
				throw new RuntimeException("Failed to generate \"Items\" since it is null");
		}

	}



}
