/*
 * Defines a type factory for an offset component with numeric X and Y and textual XAlign and
 * YAlign attributes. instantiate appends a Defaults child supplying all four attributes, then
 * builds and initialises an OffsetInstance. Each getter caches the raw attribute source on first
 * use and resolves it against the current scope's converter on every read. The instance has no
 * selectable properties and no children.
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

public class ViewOffset extends TypeFactory
{
	private DataNode defaults = null;

	public ViewOffset() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults XAlign=\"\" Y=\"0\" X=\"0\" YAlign=\"\"/>");
		}
		catch (ParseException2 ex){
			ErrorReporter.getReporter().logException(ex);
		}
	}

	@Override
	public Context2 instantiate(DataNode def, Context2 context)
	{
		def = def.withChild(defaults);
		OffsetInstance i = new OffsetInstance(this, def, context);
		i.init();
		return i;
	}

	public static class OffsetInstance extends Instance
	{
		/**
		 * These are unresolved attribute sources; a null field means that attribute has not been
		 * looked up yet.
		 */
		private Object x;
		private Object y;
		private Object xAlign;
		private Object yAlign;

		public OffsetInstance(TypeFactory factory, DataNode def, Context2 context)
		{
			super(factory, def, context);
		}

		public double getX()
		{
			// The converter comes from the current scope and is used both to resolve the source
			// and to convert it to a double.
			return readDouble(getXAttr(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(),
					"X");
		}

		public DataNode getXAttr(ValueConverter cvt)
		{
			if (x == null)
				x = getAttrObject("X");
			return resolveSource(x, cvt);
		}

		@Override
		public ActionResult select(String name)
		{
			// Offsets expose nothing to property selection, so every name gives an empty binding.
			return Binding.empty();
		}


		public DataNode getYAttr(ValueConverter cvt)
		{
			if (y == null)
				y = getAttrObject("Y");
			return resolveSource(y, cvt);
		}

		public DataNode getXAlignAttr(ValueConverter cvt)
		{
			if (xAlign == null)
				xAlign = getAttrObject("XAlign");
			return resolveSource(xAlign, cvt);
		}

		public double getY()
		{
			return readDouble(getYAttr(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(),
					"Y");
		}

		public DataNode getYAlignAttr(ValueConverter cvt)
		{
			if (yAlign == null)
				yAlign = getAttrObject("YAlign");
			return resolveSource(yAlign, cvt);
		}

		public String getXAlign()
		{
			// Alignments are returned as raw strings; no check against a set of allowed values
			// happens here.
			return readString(getXAlignAttr(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "XAlign");
		}

		public String getYAlign()
		{
			return readString(getYAlignAttr(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "YAlign");
		}


		@Override
		public List<Object> children()
		{
			return new ArrayList<Object>();
		}
	}
}
