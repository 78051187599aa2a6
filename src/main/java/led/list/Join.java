/*
 * Zips several Source children into rows. Row n holds the n-th item of each source, in the order
 * the sources are declared. Every source is evaluated once at the start of generate. Rows are then
 * built index by index until some source runs out of items. The list of source evaluators is read
 * once and cached as a read-only typed list, which is shared by select, generate and children.
 */
package led.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ledata.core.DataNode;
import ledata.core.Context2;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Merges several sources into one. Source with
 * index 0 will be the first item in all merged elements. Source 1 is the second
 * item in all merged elements. etc.
 * 
 * Rows are produced up to the size of the shortest source.
 */
public class Join extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		Instance i = new Joiner(this, x, c);
		i.init();
		return i;
	}

	/**
	 * C-node for joining
	 */
	public static class Joiner extends Generator implements Evaluator {

        private ReadOnlyList.TypedList<Evaluator> sources;
		
		public Joiner(TypeFactory spawner, DataNode definition, Context2 parent) {
			super(spawner, definition, parent);	
		}
		
		@Override
		public ActionResult select(String property) {
			// The Source property is exposed as a new list that holds every source evaluator in
			// declaration order.
			if ("Source".equals(property)) {
				ArrayList<Object> sources = new ArrayList<Object>();
				Iterator<Evaluator> i = this.getSources().iterator();
				while (i.hasNext()) {
					sources.add(i.next());
				}
				return new Binding(sources, true);
			}
			return Binding.empty();
		}
		
		@Override
		public DataNode generate() {
			List<DataNode> rows = new ArrayList<DataNode>();
			
			List<DataNode> sources = new ArrayList<DataNode>();
			Iterator<Evaluator> i = this.getSources().iterator();
			while (i.hasNext()) {
				DataNode source = i.next().evaluate();
				sources.add(source);
			}
			
			// without sources there is nothing to stop the loop
			boolean more = !sources.isEmpty();
			int index = 0;
			while (more) {
				// The row is collected separately so that it can be dropped if any source is too
				// short at this index.
				List<Object> indice = new ArrayList<Object>(sources.size());
				
				Iterator<DataNode> ii = sources.iterator();
				while (ii.hasNext()) {
					DataNode source = ii.next();
					// With sources of sizes 3 and 2, indexes 0 and 1 produce rows. At index 2 the
					// second source fails this check, and zipping stops, giving two rows.
					if (index < source.size()) {
						indice.add(source.child(index));
					} else {
						more = false;
						break;
					}
				}
				// A half-filled row is discarded, so every row has exactly one item per source.
				if (!more) {
					break;
				}
				rows.add(DataNode.wrap(indice));
				index++;
			}
			
			return DataNode.wrap(rows);
		}
		
		public ReadOnlyList.TypedList<Evaluator> getSources() {
			if (this.sources == null) {
				// Source children are gathered once, and later calls reuse the cached list.
				ArrayList<Evaluator> sources = (ArrayList<Evaluator>) Converter.toList(this.getChildren("Source", true));
				this.sources = new ReadOnlyList.TypedList<Evaluator>(sources);
			}
			return this.sources;
		}

		
		@Override
		public List<Object> children() {
			List<Object> ds = new ArrayList<Object>();
			Iterator<Evaluator> i = this.getSources().iterator();
			while (i.hasNext()) {
				ds.add(i.next());
			}
			return ds;	
		}
		
	}
	
}
