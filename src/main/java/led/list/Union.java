/*
 * Concatenates the results of several Source children into one list, flattened to the depth chosen
 * by UnionType. UnionType defaults to OneLevel. The source evaluators are gathered once and cached
 * as a read-only typed list. generate evaluates the sources in declaration order and appends their
 * items to a single result according to the upper-cased UnionType.
 */
package led.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ledata.core.DataNode;
import ledata.core.Context2;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class Union extends TypeFactory {

	private DataNode defaults;

	public Union() {
		try {
			// If parsing fails, the exception is logged and defaults stays null.
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults UnionType=\"OneLevel\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		DataNode defx = x.withChild(this.defaults);
		Instance i = new Merger(this, defx, c);
		i.init();
		return i;
	}

	/**
	 * C-node for merging.
	 */
	public static class Merger extends Generator implements Evaluator {

		private ReadOnlyList.TypedList<Evaluator> sources;
		private Object unionType;

		public Merger(TypeFactory spawner, DataNode definition, Context2 parent) {
			super(spawner, definition, parent);
		}

		public DataNode getUnionType(ValueConverter vc) {
			if (this.unionType == null) {
				this.unionType = this.getAttrObject("UnionType");
			}
			return this.resolveSource(this.unionType, vc);
		}

		@Override
		public ActionResult select(String property) {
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
			// The type is upper-cased with the English locale, so matching ignores case and does
			// not depend on the default locale. A type matching none of the three names adds
			// nothing from any source, which gives an empty list.
			String uType = this.getUnionTypeValue().toUpperCase(
					Locale.ENGLISH);
			List<Object> result = new ArrayList<Object>();
			Iterator<Evaluator> i = this.getSources().iterator();
			while (i.hasNext()) {
				DataNode data = i.next().evaluate();
				// Take sources [[a,b],[c]] and [[d]]. ZeroLevel gives the two whole results.
				// OneLevel gives [a,b], [c] and [d]. TwoLevel gives a, b, c and d.
				if ("ZEROLEVEL".equals(uType)) {
					result.add(data);
				} else if ("ONELEVEL".equals(uType)) {
					for (int l = 0; l < data.size(); l++) {
						result.add(data.child(l));
					}
				} else if ("TWOLEVEL".equals(uType)) {
					for (int l = 0; l < data.size(); l++) {
						for (int h = 0; h < data.child(l).size(); h++) {
							result.add(data.child(l).child(h));
						}
					}
				}
			}

			return DataNode.wrap(result);
		}

		public ReadOnlyList.TypedList<Evaluator> getSources() {
			if (this.sources == null) {
				ArrayList<Evaluator> sources = (ArrayList<Evaluator>) Converter
						.toList(this.getChildren("Source", true));
				this.sources = new ReadOnlyList.TypedList<Evaluator>(sources);
			}
			return this.sources;
		}
		

		public String getUnionTypeValue() {
			return this.readString(
					this.getUnionType(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "UnionType");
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
