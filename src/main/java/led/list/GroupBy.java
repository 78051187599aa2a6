/*
 * Groups the items of the evaluated Source into a map keyed by the By string computed for each
 * item. For each item, the item is pushed onto the current scope as a parameter so that By can
 * resolve against it, and popped again afterwards. Each group is a list of items in source order.
 * If an Aggregator is present, it is then evaluated on each group's list, and its result replaces
 * that group. Source, By and Aggregator are each looked up once and cached.
 */
package led.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ledata.core.DataNode;
import ledata.core.Context2;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Creates dictionaries from lists by grouping items by a key of each item.
 * 
 * Source to specify what to group. By (String) to specify the group key of
 * each item.
 * 
 * If Source is empty, the resulting dictionary will be empty.
 */
public class GroupBy extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		Instance i = new Grouper(this, x, c);
		i.init();
		return i;
	}

	public static class Grouper extends Generator implements Evaluator {

		private Evaluator source;

		private Object by;

		private Evaluator aggregator;

		public Grouper(TypeFactory spawner, DataNode definition, Context2 parent) {
			super(spawner, definition, parent);
		}

		public DataNode getBy(ValueConverter vc) {
			if (this.by == null) {
				this.by = this.getAttrObject("By");
			}
			return this.resolveSource(this.by, vc);
		}

		@Override
		public ActionResult select(String property) {
			return "Source".equals(property) ? new Binding(this.getSource(),
					false) : "Aggregator".equals(property) ? new Binding(
					this.getAggregator(), false) : Binding.empty();
		}

		@Override
		public DataNode generate() {
			// A HashMap is used, so the key order of the resulting dictionary is unspecified.
			Map<String, DataNode> bundles = new HashMap<String, DataNode>();

			DataNode items = this.evaluateSource();
			Iterator i = items.iterator();

			while (i.hasNext()) {
				Object item = i.next();
				DataNode bundled = DataNode.wrap(item);
				// The item is made the current parameter so that the By attribute is resolved for
				// this item. The finally block pops it even if reading By throws, which keeps the
				// scope's parameter stack balanced.
				getRuntime().getCurrentScope().pushParam(bundled);
				try {
					// Items whose By strings are equal share one bundle. For example, By values
					// "x", "y", "x" give x mapped to the first and third items and y mapped to the
					// second.
					String groupBy = this.getByValue();
					DataNode bundle = bundles.get(groupBy);
					if (bundle == null) {
						bundle = new DataNode.ListStore();
						bundles.put(groupBy, bundle);
					}
					((DataNode.ListStore) bundle).list().add(bundled);
				} finally {
					getRuntime().getCurrentScope().popParam();
				}
			}

			// Apply aggregator if given...

			if (this.getAggregator() != null) {
				// Overwriting existing keys while iterating the key set is not a structural change
				// to the HashMap, so the loop does not throw ConcurrentModificationException.
				Set<String> keys = bundles.keySet();
				for (String key : keys) {
					// The aggregator is evaluated with the group's list as its input, and its
					// result replaces that group in the map.
					bundles.put(key, getRuntime().getCurrentScope().evaluateEvaluator(
							this.getAggregator(), bundles.get(key)));
				}
			}
			return DataNode.wrap(bundles);
		}

		public Evaluator getSource() {
			if (this.source == null) {
				this.source = this.getSource("Source");
			}
			return this.source;
		}

		/**
		 * Throws a RuntimeException when no Source evaluator exists, instead of grouping nothing.
		 */
		public DataNode evaluateSource() {
			Evaluator ev = this.getSource();
			if (ev == null) {
				throw new RuntimeException(
						"Failed to generate \"Source\" since it is null");
			}
			return ev.evaluate();
		}

		public String getByValue() {
			return this.readString(
					this.getBy(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "By");
		}

		@Override
		public List<Object> children() {
			ArrayList<Object> ds = new ArrayList<Object>();
			// The children are the Source and then the Aggregator, each included only if it is
			// present.
			if (this.getSource() != null) {
				ds.add(this.getSource());
			}
			if (this.getAggregator() != null) {
				ds.add(this.getAggregator());
			}
			return ds;
		}

		/**
		 * Evaluator for reducing groups. If given, it is evaluated on the list
		 * of items of each group, and its result replaces the group.
		 */
		public Evaluator getAggregator() {
			if (this.aggregator == null) {
				this.aggregator = this.getSource("Aggregator");
			}
			return this.aggregator;
		}

	}

}
