/*
 * Lays child views out in an Android grid, taking each view's cell from a matching Position child
 * read as a ViewOffset. The Position children are built once on first use and cached. After
 * initialization they are paired by index with the views. Every instance also gets a BorderWidth
 * of 0 among its defaults.
 */
package led.gui;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Converter;

public class GridLayout extends BaseGUILayout {
	private DataNode defaults;

	public GridLayout() {
		try {
			defaults = DataNode.NodeFactory
					.fromXmlString("<Defaults><BorderWidth>0</BorderWidth></Defaults>");
		} catch (led.parser.ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}

	}

	@Override
	public void addDefaults(List<DataNode> list) {
		// These defaults go into the list ahead of those the superclass adds.
		list.add(defaults);
		super.addDefaults(list);
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		List<DataNode> list = new ArrayList<DataNode>();
		// When any defaults were gathered, they become children of the definition before the state
		// is built and initialized.
		addDefaults(list);
		if (list.size() != 0) {
			definition = definition.withChildren(list);
		}
		GridState state = new GridState(this, definition, parent);
		state.init();
		return state;
	}

	public static class GridState extends BaseGUILayout.LayoutInstance {
		private ReadOnlyList.ValueList<ViewOffset.OffsetInstance> positions;

		public GridState(TypeFactory definition, DataNode node, Context2 parent) {
			super(definition, node, parent);
		}

		@Override
		public List<Object> children() {
			List<Object> retval = new ArrayList<Object>();
			for (Context2 item : this.initChildren()) {
				retval.add(item);
			}
			return retval;
		}

		public ReadOnlyList.ValueList<ViewOffset.OffsetInstance> initChildren() {
			// Built on the first call only; later calls, children() and select all share the same
			// cached list.
			if (positions == null) {
				ArrayList<Object> ctx = this.instantiateAll(
						"led.gui.ViewOffset", "Position");
				ArrayList list = (ArrayList) Converter.unwrap(ctx);
				positions = new ReadOnlyList.ValueList<ViewOffset.OffsetInstance>(
						list);
			}
			return positions;
		}

		@Override
		protected ViewGroup createView() {
			return new android.widget.GridLayout(GuiGlobals.getMainFrame().getContext());
		}

		/**
		 * Each view sits in the cell its Position names: X is the column, Y the row.
		 */
		@Override
		protected void onInitialized() {
			ReadOnlyList.ValueList<ViewOffset.OffsetInstance> cells = initChildren();
			// Pairs by index and stops at the shorter list: with three views and two positions,
			// the third view keeps its params. Coordinates are truncated, so X 2.7, Y 1 puts the
			// view in row 1, column 2.
			for (int i = 0; i < getChildren().size() && i < cells.size(); i++) {
				ViewOffset.OffsetInstance cell = cells.get(i);
				getChildren().get(i).getView().setLayoutParams(new android.widget.GridLayout.LayoutParams(
						android.widget.GridLayout.spec((int) cell.getY()), android.widget.GridLayout.spec((int) cell.getX())));
			}
		}

		@Override
		public led.util.Bindings.ActionResult select(String member) {
			if ("Position".equals(member)) {
				List<Object> list = new ArrayList<Object>();
				for (Context2 item : this.initChildren()) {
					list.add(item);
				}
				return new led.util.Bindings.Binding(list, true);
			} else {
				return led.util.Bindings.Binding.empty();
			}
		}

	}

}
