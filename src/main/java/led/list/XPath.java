/*
 * Selects a value by a path expression read from the Path attribute. Each definition is given a
 * crux.AsInput Source by default. generate chooses the node the path is resolved against: the
 * current scope's root for paths starting with "$" or "{", and the evaluated Source otherwise. It
 * then resolves the path through ValueConverter.lookup with the current scope and wraps the
 * resulting value. Path and Source are each looked up once and cached.
 */
package led.list;

import java.util.ArrayList;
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
 * C-node for selecting XPath expressions.
 * 
 * Specify the XPath expression in the Path parameter. Paths starting with "$"
 * or "{" are evaluated within the context root, others within the Source.
 */
public class XPath extends TypeFactory {

	private DataNode defaults;

	public XPath() {
		try {
			// If parsing fails, the exception is logged and defaults stays null.
			this.defaults = DataNode.NodeFactory
					.fromXmlString("<Defaults><Source t=\"crux.AsInput\"/></Defaults>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		DataNode defx = x.withChild(this.defaults);
		Instance i = new XPathSelector(this, defx, c);
		i.init();
		return i;
	}

	public static class XPathSelector extends Generator implements Evaluator {

		private Object path;
		private Evaluator source;

		public XPathSelector(TypeFactory spawner, DataNode definition,
				Context2 parent) {
			super(spawner, definition, parent);
		}

		public DataNode getPath(ValueConverter vc) {
			if (this.path == null) {
				// The raw Path attribute is cached, but it is resolved again with the given
				// converter on each call.
				this.path = this.getAttrObject("Path");
			}
			return this.resolveSource(this.path, vc);
		}

		@Override
		public ActionResult select(String property) {
			return ("Source".equals(property)) ? new Binding(this.getSource(),
					false) : Binding.empty();
		}

		@Override
		protected DataNode generate() {
			String xpath = this.getPathValue();
			DataNode vc;
			// For paths that start with "$" or "{", Source is not evaluated at all. So a missing
			// Source only raises an error for other paths.
			if (xpath.startsWith("$") || xpath.startsWith("{")) {
				vc = getRuntime().getCurrentScope().root();
			} else {
				vc = this.evaluateSource();
			}
			// The value found by the lookup is wrapped as a data node, and that wrapped node
			// becomes the generated result.
			return DataNode.wrap(ValueConverter.lookup(xpath, getRuntime()
					.getCurrentScope(), vc).get());
		}

		public String getPathValue() {
			return this.readString(
					this.getPath(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "Path");
		}

		public Evaluator getSource() {
			if (this.source == null) {
				this.source = this.getSource("Source");
			}
			return this.source;
		}

		public DataNode evaluateSource() {
			Evaluator ev = this.getSource();
			// Throws a RuntimeException when no Source evaluator exists.
			if (ev == null) {
				throw new RuntimeException(
						"Failed to generate \"Source\" since it is null");
			}
			return ev.evaluate();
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
