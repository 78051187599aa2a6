/*
 * Defines a point whose X and Y coordinates are read as doubles from the definition. The factory
 * attaches a Defaults node that sets both X and Y to 0. Each coordinate's source is looked up
 * once, then resolved with the current scope's converter on every read.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class Point2D extends TypeFactory {
	private DataNode defaults;

	public Point2D() {
		try {
			// Parsed once per factory and attached to every definition; a parse failure is logged,
			// not thrown.
			this.defaults = DataNode.NodeFactory.fromXmlString ("<Defaults Y=\"0\" X=\"0\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter ().logException (e);
		}
	}

	@Override
	public Context2 instantiate (final DataNode definition, final Context2 aParent) {
		DataNode actualDefinition = definition.withChild(this.defaults);
		Instance i = new Point2DInstance (this, actualDefinition, aParent);
		i.init ();
		return i;
	}

	public static class Point2DInstance extends Instance {


		public Point2DInstance(TypeFactory type, final DataNode definition, Context2 parent) {
			super (type, definition, parent);
		}

		private Object x;

		/**
		 * Read through the current scope's converter on each call, so a bound value is resolved
		 * anew every time.
		 */
		public double getX () {
			DataNode element = this.getXElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readDouble (element, this.getRuntime ().getCurrentScope ().getConverter (), "X");
		}

		public DataNode getXElement (ValueConverter converter) {
			if (null == this.x) {
				this.x = this.getAttrObject ("X");
			}
			return resolveSource (this.x, converter);
		}

		@Override
		public ActionResult select (final String aName) {
			// A point exposes nothing for binding and has no children.
			return Binding.empty ();
		}

		@Override
		public List<Object> children () {
			return new ArrayList<Object> ();
		}

		private Object y;

		public DataNode getYElement (ValueConverter converter) {
			if (null == this.y) {
				this.y = this.getAttrObject ("Y");
			}
			return resolveSource (this.y, converter);
		}

		public double getY () {
			DataNode element = this.getYElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readDouble (element, this.getRuntime ().getCurrentScope ().getConverter (), "Y");
		}

	}
}
