/*
 * Splits the evaluated Source list into consecutive chunks of Size items, and the last chunk holds
 * any remainder. Each definition is given the defaults Size=100 and a crux.AsInput Source.
 * generate evaluates the source once, reads Size once, and then walks the items a single time,
 * sealing a chunk each time it fills.
 */
package led.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ledata.core.DataNode;
import ledata.core.Context2;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

/**
 * Divides a list into chunks of a given size. Left over elements are given in
 * the last chunk.
 */
public class IntoChunks extends TypeFactory {

	private DataNode defaults;

	public IntoChunks() {
		try {
			// If parsing fails, the exception is logged and defaults stays null.
			this.defaults = DataNode.NodeFactory.fromXmlString(
					"<Defaults Size=\"100\">"
							+ "<Source t=\"crux.AsInput\"/>"
							+ "</Defaults>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		DataNode defx = x.withChild(this.defaults);
		Instance i = new Chunker(this, defx, c);
		i.init();
		return i;
	}

	public static class Chunker extends Generator implements Evaluator {

		private Evaluator source;
		private Object size;

		public Chunker(TypeFactory spawner, DataNode definition, Context2 parent) {
			super(spawner, definition, parent);
		}

		/**
		 * The raw Size attribute is cached, but it is resolved again with the given converter on
		 * each call.
		 */
		public DataNode getSize(ValueConverter vc) {
			if (this.size == null) {
				this.size = this.getAttrObject("Size");
			}
			return this.resolveSource(this.size, vc);
		}

		@Override
		public ActionResult select(String property) {
			return "Source".equals(property) ? new Binding(this.getSource(),
					false) : Binding.empty();
		}

		@Override
		public DataNode generate() {
			DataNode list = this.evaluateSource();
			int size = this.getSizeValue();
			// The capacity hint is the number of full chunks. Seven items with Size=3 gives 2,
			// while three chunks are produced.
			List<DataNode> parts = new ArrayList<DataNode>(list.size()
					/ size);
			List<Object> chunk = new ArrayList<Object>(size); // initial chunk
			Iterator<?> i = list.iterator();
			while (i.hasNext()) {
				Object x = i.next();
				chunk.add(DataNode.wrap(x));
				// When a chunk reaches Size it is stored, and a fresh list is started, so items
				// never move between chunks.
				if (chunk.size() >= size) {
					parts.add(DataNode.wrap(chunk));
					chunk = new ArrayList<Object>(size);
				}
			}
			// This stores the leftover partial chunk. Seven items with Size=3 give [1,2,3],
			// [4,5,6], [7]. An empty source gives an empty list of chunks.
			if (chunk.size() > 0) { // in case of leftovers, assuming size is > 0.
				parts.add(DataNode.wrap(chunk));
			}
			return DataNode.wrap(parts);
		}

		public Evaluator getSource() {
			if (this.source == null) {
				this.source = this.getSource("Source");
			}
			return this.source;
		}

		/**
		 * Throws a RuntimeException when no Source evaluator exists.
		 */
		public DataNode evaluateSource() {
			Evaluator ev = this.getSource();
			if (ev == null) {
				throw new RuntimeException(
						"Failed to generate \"Source\" since it is null");
			}
			return ev.evaluate();
		}

		public int getSizeValue() {
			return this.readInt(
					this.getSize(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "Size");
		}

		@Override
		public List<Object> children() {
			ArrayList<Object> ds = new ArrayList<Object>();
			if (this.getSource() != null) {
				ds.add(this.getSource());
			}
			return ds;
		}

	}

}
