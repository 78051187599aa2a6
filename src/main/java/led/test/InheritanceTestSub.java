/*
 * Extends the base test component with a third, boolean attribute, Three, appended to the base
 * result. This factory parses its own Defaults node setting Three and attaches only that node to
 * each definition before building a SubValues instance. SubValues reuses the base readers for One
 * and Two.
 */
package led.test;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings;

public class InheritanceTestSub extends InheritanceTestBase
{
    /**
     * Separate from the base class's private field of the same name. The base constructor runs
     * first and fills its own field.
     */
    private DataNode _defaults;

    public InheritanceTestSub()
    {
        try
        {
            _defaults = DataNode.NodeFactory.fromXmlString("<Defaults Three=\"No\"/>");
        }
        catch(ParseException2 ex)
        {
            ErrorReporter.getReporter().logException(ex);
        }
    }

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent)
	{
        // Only this class's defaults node is added here, because the base factory's instantiate is
        // overridden and not called.
        DataNode expanded = definition.withChild(_defaults);

		SubValues provider = new SubValues(this, expanded, parent);
		provider.init();

		return provider;
	}

    public static class SubValues extends BaseValues
    {
        private Object _three;

        public SubValues(TypeFactory provider, DataNode definition, Context2 parent)
        {
            super(provider, definition, parent);
        }

        @Override
        public Bindings.ActionResult select(String key) { return Bindings.Binding.empty(); }
        public DataNode getThree(ValueConverter converter)
        {
            if(_three == null) { _three = getAttrObject("Three"); }
            return resolveSource(_three, converter);
        }

        @Override
        public DataNode generate()
        {
            // The base node is turned into a string with an empty-string fallback before the
            // boolean is appended. A base result "A,2" with Three read as false gives "A,2,false".
            return DataNode.wrap(getRuntime().getCurrentScope().getConverter().getString(super.generate(), "") + "," + getThree());
        }

        public boolean getThree() { return readBoolean(getThree(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Three"); }
        @Override
        public List<Object> children() { return new ArrayList<Object>(); }

    }
}
