/*
 * Defines a type factory for a layout-size component whose Width and Height attributes are read as
 * strings. instantiate appends a Defaults child that sets SizePriority, Height and Width, then
 * builds and initialises the instance. The instance exposes no selectable properties and no
 * children. It only resolves its two attributes against the current scope's converter.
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

public class ViewLayoutSize extends TypeFactory
{
	private DataNode defaults = null;

	public ViewLayoutSize() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults SizePriority=\"0\" Height=\"none\" Width=\"none\"/>");
		}
		catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}

	@Override
	public Context2 instantiate(DataNode def, Context2 context)
	{
		def = def.withChild(defaults);
		LayoutSizeInstance i = new LayoutSizeInstance(this, def, context);
		i.init();
		return i;
	}

	public static class LayoutSizeInstance extends Instance
	{
		/**
		 * These hold the raw attribute sources. Each is cached after its first lookup and resolved
		 * again on every read.
		 */
		private Object width;
		private Object height;

		public LayoutSizeInstance(TypeFactory factory, DataNode def, Context2 context) {
			super(factory, def, context);
		}

		public String getWidth()
		{
			// The value is read as text, so a value such as none from the defaults stays a string
			// rather than failing numeric conversion.
			return readString(getWidthAttr(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(),
					"Width");
		}

		public DataNode getWidthAttr(ValueConverter cvt)
		{
			if (width == null)
				width = getAttrObject("Width");
			return resolveSource(width, cvt);
		}

		@Override
		public ActionResult select(String name)
		{
			return Binding.empty();
		}

		public DataNode getHeightAttr(ValueConverter cvt)
		{
			if (height == null)
				height = getAttrObject("Height");
			return resolveSource(height, cvt);
		}

		public String getHeight()
		{
			return readString(getHeightAttr(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(),
					"Height");
		}

		@Override
		public List<Object> children()
		{
			return new ArrayList<Object>();
		}
	}
}
