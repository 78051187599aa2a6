/*
 * Defines a type factory for a size component with numeric Width and Height. instantiate appends a
 * Defaults child giving both -1, then builds and initialises a SizeInstance. Each getter caches
 * the raw attribute source on first lookup. It resolves that source against the current scope's
 * converter before reading it as a double. The instance has no selectable properties and no
 * children.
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

public class ViewSize extends TypeFactory {
	private DataNode defaults = null;
	public ViewSize() {
		try{
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Height=\"-1\" Width=\"-1\"/>");
		}
		catch (ParseException2 ex){
			ErrorReporter.getReporter().logException(ex);
		}
	}

	@Override
	public Context2 instantiate(DataNode def, Context2 context) {
		def = def.withChild(defaults);
		SizeInstance i = new SizeInstance(this, def, context);
		i.init();
		return i;
	}

	public static class SizeInstance extends Instance {
		/**
		 * Null until the first read. The unresolved source is kept so each read resolves it again.
		 */
		private Object width;
		private Object height;

		public SizeInstance(TypeFactory factory, DataNode def, Context2 context) {
			super(factory, def, context);
		}

		public double getWidth() {
			// The converter is fetched twice from the current scope: once to resolve the source
			// and once to convert it to a double.
			return readDouble(getWidthAttr(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "Width");
		}

		public DataNode getWidthAttr(ValueConverter cvt) {
			if (width == null)
				width = getAttrObject("Width");
			return resolveSource(width, cvt);
		}

		@Override
		public ActionResult select(String name) {
			return Binding.empty();
		}

		public DataNode getHeightAttr(ValueConverter cvt) {
			if (height == null)
				height = getAttrObject("Height");
			return resolveSource(height, cvt);
		}

		public double getHeight() {
			return readDouble(getHeightAttr(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "Height");
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
	}
}
