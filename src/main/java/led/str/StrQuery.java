/*
 * Answers a question about a string instead of transforming it. Each StringQuery reads its Source
 * text and, according to Operation, returns whether it contains Substr, its length, or the index
 * of Substr. The Source, Operation and Substr attribute objects are looked up once and cached,
 * then resolved against the current scope's converter on each evaluation.
 */
package led.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;

public class StrQuery extends TypeFactory
{

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent)
	{
		StringQuery provider = new StringQuery(this, definition, parent);
		provider.init();

		return provider;
	}


    public static class StringQuery extends Generator implements Evaluator
    {
        private Object _source;
        private Object _operation;
        private Object _substr;

        public StringQuery(TypeFactory provider, DataNode definition, Context2 parent)
        {
            super(provider, definition, parent);
        }

        public DataNode getSource(ValueConverter converter)
        {
            if(_source == null) { _source = getAttrObject("Source"); }
            return resolveSource( _source, converter );
        }

        @Override
        public Bindings.ActionResult select(String key)
        {
            return Bindings.Binding.empty();
        }

        public DataNode getOperation(ValueConverter converter) { if(_operation == null) { _operation = getAttrObject("Operation"); } return resolveSource( _operation, converter ); }
        public DataNode getSubstr(ValueConverter converter) { if(_substr == null) { _substr = getAttrObject("Substr"); } return resolveSource( _substr, converter ); }

        @Override
        public DataNode generate()
        {
            // The operation name is upper-cased with an English locale, so matching ignores case
            // and does not depend on the default locale.
            String op = getOperation().toUpperCase(Locale.ENGLISH);

            String v = getSource(getRuntime().getCurrentScope().getConverter()).string();
            // A null source yields a wrapped null without checking the operation name.
            if(v == null)
            {
                return DataNode.wrap(null);
            }

            DataNode res = null;
            switch(op)
            {
                // Results are typed: CONTAINS gives a Boolean, while LENGTH and INDEXOF give
                // Integers. INDEXOF is -1 when Substr is absent; for "banana" and "an" it is 1.
                case "CONTAINS": res = DataNode.wrap(Boolean.valueOf(v.contains(getSubstr()))); break;
                case "LENGTH": res = DataNode.wrap(Integer.valueOf(v.length())); break;
                case "INDEXOF": res = DataNode.wrap(Integer.valueOf(v.indexOf(getSubstr()))); break;
                // An unknown name reports a failure to the current scope and evaluates to a
                // wrapped null.
                default: getRuntime().getCurrentScope().fail("Unknown string query operation: " + op);
                    res = DataNode.wrap(null);
            }

            return res;
        }


        public String getOperation() { return readString(getOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation"); }

        public String getSubstr() { return readString(getSubstr(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Substr"); }

        @Override
        public List<Object> children()
        {
            return new ArrayList<Object>();
        }
    }
}
