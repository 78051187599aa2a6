/*
 * Sorts the items of the evaluated Source. Each item is reduced to a comparison value by the
 * ComperatorValue evaluator, those values are compared by a comperator node, and the order is
 * flipped when Ascending is false. Each definition is given the defaults Ascending=True, a
 * crux.AsInput Source and ComperatorValue, and a list.StringComperator Comperator. The comperator
 * is built on first use through the component registry, with this Sorter as its parent. All parts
 * are cached once they are found.
 */
package led.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ledata.core.DataNode;
import ledata.core.Context2;
import ledata.core.ComponentRegistry;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class Sort extends TypeFactory {

	private DataNode defaults;

	public Sort() {
		try {
			this.defaults = DataNode.NodeFactory
					.fromXmlString("<Defaults Ascending=\"True\">"
							+ "<Source t=\"crux.AsInput\"/>"
							+ "<Comperator t=\"list.StringComperator\"/>"
							+ "<ComperatorValue t=\"crux.AsInput\"/>"
							+ "</Defaults>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		DataNode defx = x.withChild(this.defaults);
		Instance i = new Sorter(this, defx, c);
		i.init();
		return i;
	}

	/**
	 * C-node for sorting nodes
	 */
	public static class Sorter extends Generator implements Evaluator {

		private Evaluator source;
		private Object ascending;
		private Evaluator comperatorValue;
		private Comperator.ComperatorNode comperator;

		public Sorter(TypeFactory spawner, DataNode definition, Context2 parent) {
			super(spawner, definition, parent);
		}

		public DataNode getAscending(ValueConverter vc) {
			if (this.ascending == null) {
				this.ascending = this.getAttrObject("Ascending");
			}
			return this.resolveSource(this.ascending, vc);
		}

		@Override
		public ActionResult select(String property) {
			return "Source".equals(property) ? new Binding(this.getSource(),
					false) : "ComperatorValue".equals(property) ? new Binding(
					this.getComperatorValue(), false)
					: "Comperator".equals(property) ? new Binding(
							this.getComperator(), false) : Binding.empty();
		}

		@Override
		public DataNode generate() {
			DataNode dn = this.evaluateSource();
			// The top-level children are copied into a plain list, which is what gets sorted and
			// wrapped.
			ArrayList<DataNode> dt = new ArrayList<DataNode>(dn.size());
			for (int i = 0; i < dn.size(); i++) {
				dt.add(dn.child(i));
			}
			// Ascending is read once per generate call. Collections.sort is stable, so items that
			// compare equal keep their source order.
			Collections.sort(dt,
					new DirectionalComparator(this.isAscending()));
			return DataNode.wrap(dt);
		}

		public Evaluator getSource() {
			if (this.source == null) {
				this.source = this.getSource("Source");
			}
			return this.source;
		}

		public DataNode evaluateSource() {
			Evaluator ev = this.getSource();
			if (ev == null) {
				// Throws a RuntimeException when no Source evaluator exists.
				throw new RuntimeException(
						"Failed to generate \"Source\" since it is null");
			}
			return ev.evaluate();
		}

		public boolean isAscending() {
			return this.readBoolean(
					this.getAscending(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "Ascending");
		}

		@Override
		public List<Object> children() {
			ArrayList<Object> ds = new ArrayList<Object>();
			if (this.getSource() != null) {
				ds.add(this.getSource());
			}
			if (this.getComperatorValue() != null) {
				ds.add(this.getComperatorValue());
			}
			if (this.getComperator() != null) {
				ds.add(this.getComperator());
			}
			return ds;
		}

		/**
		 * Gives the value to compare from an item, for use with comperator.
		 * Will be given a single item.
		 */
		public Evaluator getComperatorValue() {
			if (this.comperatorValue == null) {
				this.comperatorValue = this.getSource("ComperatorValue");
			}
			return this.comperatorValue;
		}

		public Comperator.ComperatorNode getComperator() {
			if (this.comperator == null) {
				// When no Comperator element exists, null is returned and nothing is cached, so
				// this lookup runs again on the next call.
				DataNode x = this.getDefinition().first("Comperator");
				if (x.isEmpty())
					return null;
				String et = x.stringOf("t");
				// The class name is "led." followed by the t attribute. The default
				// t="list.StringComperator" gives led.list.StringComperator, and a missing t falls
				// back to led.list.Comperator.
				String classname = et == null ? "led.list.Comperator" : "led."
						+ et;
				this.comperator = (Comperator.ComperatorNode) ComponentRegistry
						.getInstance().createByName(classname, x, this);
			}
			return this.comperator;
		}

		private class DirectionalComparator implements Comparator {
			private boolean ascending;

			public DirectionalComparator(boolean asc) {
				this.ascending = asc;
			}

			public int compareValues(DataNode one, DataNode another) {
				// ComperatorValue is evaluated with the item as its input, and the first child of
				// the result is compared. Both items are evaluated again on every comparison, so a
				// sort runs this evaluator many times per item.
				DataNode o = Sorter.this.getRuntime().getCurrentScope().evaluateEvaluator(
						Sorter.this.getComperatorValue(), one).firstChild();
				DataNode a = Sorter.this.getRuntime().getCurrentScope().evaluateEvaluator(
						Sorter.this.getComperatorValue(), another).firstChild();
				int res = Sorter.this.getComperator().compareItems(o, a);
				// The direction only scales the sign. A comperator result of 3 stays 3 when
				// ascending and becomes -3 when descending.
				return (this.ascending ? 1 : -1) * res;
			}

			@Override
			public int compare(Object arg0, Object arg1) {
				return this.compareValues((DataNode) arg0, (DataNode) arg1);
			}
		}
	}

}
