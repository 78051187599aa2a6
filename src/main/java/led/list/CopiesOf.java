/*
 * Produces a list that holds the value of one Source evaluator Count times. Defaults set Count to
 * 1 and Source to a crux.AsInput child. generate evaluates Source exactly once and adds that same
 * result repeatedly, so every entry is the same DataNode object rather than a separate evaluation.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;
import led.parser.ParseException2;

public class CopiesOf extends TypeFactory
{
    private DataNode defaults;
    {
        try { this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults Count=\"1\"><Source t=\"crux.AsInput\"/></Defaults>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    @Override
    public Context2 instantiate(final DataNode data1, final Context2 context)
    {
        final DataNode data = data1.withChild(this.defaults);
        final Instance n = new CopiesOfNode(this, data, context);
        n.init();
        return n;
    }

    public static class CopiesOfNode extends Generator implements Evaluator
    {
        public CopiesOfNode(final TypeFactory factory, final DataNode data, final Context2 context)
        {
            super(factory, data, context);
        }

        public DataNode getCount(final ValueConverter context)
        {
            if (this.countOption == null)
                this.countOption = this.getAttrObject("Count");
            return this.resolveSource(this.countOption, context);
        }

        /**
         * Cached on the first getSource call. A null value means it has not been looked up yet or
         * is absent.
         */
        private Evaluator source;

        @Override
        public Bindings.ActionResult select(final String name)
        {
            if ("Source".equals(name))
                return new Bindings.Binding(this.getSource(), false);
            return Bindings.Binding.empty();
        }

        @Override
        public DataNode generate()
        {
            // Example: Count 3 with a source value X gives [X, X, X], and Count 0 gives an empty
            // list. A negative Count makes the ArrayList constructor throw
            // IllegalArgumentException before Source is evaluated.
            final int count = this.getCountValue();
            final ArrayList aResult = new ArrayList(count);
            // Evaluated once, outside the loop, so all copies share this one result.
            final DataNode sourceResult = this.getSource().evaluate();
            for (int p = 0; p < count; p++)
                aResult.add(sourceResult);
            return DataNode.wrap(aResult);
        }

        public Evaluator getSource()
        {
            if (this.source == null)
                this.source = this.getSource("Source");
            return this.source;
        }

        /**
         * Resolved through readInt with the current scope's converter on every call, with no
         * cached value.
         */
        public int getCountValue()
        {
            return this.readInt(this.getCount(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Count");
        }
        @Override
        public List<Object> children()
        {
            final List<Object> res = new ArrayList<Object>();
            if (this.getSource() != null)
                res.add(this.getSource());
            return res;
        }

        /**
         * Holds the raw Count attribute object once getCount has read it. Resolving it still
         * happens on each call.
         */
        private Object countOption;
    }
}
