/*
 * Reports how many children the value of a Source evaluator has. Defaults supply a crux.AsInput
 * Source. generate evaluates it once through getSourceValue and wraps its size as the result.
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
import led.util.Bindings;
import led.parser.ParseException2;

public class Count extends TypeFactory
{

    private DataNode defaults;
    {
        try { this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults><Source t=\"crux.AsInput\"/></Defaults>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    @Override
    public Context2 instantiate(final DataNode data1, final Context2 context)
    {
        final DataNode data = data1.withChild(this.defaults);
        final Instance n = new CountNode(this, data, context);
        n.init();
        return n;
    }

    public static class CountNode extends Generator implements Evaluator
    {
        public CountNode(final TypeFactory factory, final DataNode data, final Context2 context)
        {
            super(factory, data, context);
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
            // Throws a RuntimeException when no Source evaluator exists, rather than returning 0.
            final DataNode sourceResult = this.getSourceValue();
            // Example: a source value with three children yields 3. Only the top node's size is
            // taken, so children of those children add nothing.
            return DataNode.wrap(sourceResult.size());
        }

        public Evaluator getSource()
        {
            if (this.source == null)
                this.source = this.getSource("Source");
            return this.source;
        }
        /**
         * Evaluates the source afresh on each call and does not cache the value.
         */
        public DataNode getSourceValue()
        {
            final Evaluator d = this.getSource();
            if (d == null)
                throw new RuntimeException("Failed to generate \"Source\" since it is null");
            return d.evaluate();
        }
        @Override
        public List<Object> children()
        {
            // Lists the Source evaluator only when one exists, so the result has either zero or
            // one entry.
            final List<Object> res = new ArrayList<Object>();
            if (this.getSource() != null)
                res.add(this.getSource());
            return res;
        }
    }
}
