/*
 * Defines a test component that joins two attributes, One as a string and Two as an integer, into
 * a comma-separated string. The factory parses a Defaults node that sets One and attaches it as a
 * child of each definition. It then builds and initializes a BaseValues instance from the expanded
 * definition. Attribute objects are cached lazily and resolved against the current scope's
 * converter whenever they are read.
 */
package led.test;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings;

public class InheritanceTestBase extends TypeFactory
{
    /**
     * Private to this factory, so a subclass field with the same name is a separate field and does
     * not replace it.
     */
    private DataNode _defaults;

    public InheritanceTestBase()
    {
        try
        {
            _defaults = DataNode.NodeFactory.fromXmlString("<Defaults One=\"Houston\"/>");
        }
        catch(ParseException2 ex)
        {
            ErrorReporter.getReporter().logException(ex);
        }
    }

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent)
	{
        DataNode expanded = definition.withChild(_defaults);

		BaseValues provider = new BaseValues(this, expanded, parent);
		provider.init();

		return provider;
	}

    public static class BaseValues extends Generator implements Evaluator
    {
        private Object _one;
        private Object _two;

        /**
         * The definition passed here is already expanded with the factory's defaults child.
         */
        public BaseValues(TypeFactory provider, DataNode definition, Context2 parent)
        {
            super(provider, definition, parent);
        }

        public DataNode getOne(ValueConverter converter)
        {
            if(_one == null) { _one = getAttrObject("One"); }
            return resolveSource(_one, converter);
        }

        @Override
        public Bindings.ActionResult select(String key)
        {
            return Bindings.Binding.empty();
        }

        public DataNode getTwo(ValueConverter converter)
        {
            if(_two == null) { _two = getAttrObject("Two"); }
            return resolveSource(_two, converter);
        }

        @Override
        public DataNode generate()
        {
            // Concatenates the two typed readers, so One "Houston" with Two 2 gives "Houston,2".
            return DataNode.wrap(getOne() + "," + getTwo());
        }

        public String getOne() { return readString(getOne(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "One"); }
        public int getTwo() { return readInt(getTwo(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Two"); }
        @Override
        public List<Object> children() { return new ArrayList<Object>(); }

    }

}
