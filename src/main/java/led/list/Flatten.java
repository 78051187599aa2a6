/*
 * Unwraps nested single-element lists from the value of a Source evaluator. generate evaluates
 * Source once and keeps stepping into child 0 while the current node has exactly one child and is
 * a list. It stops at the first node that has zero or several children, or that is not a list.
 * Defaults supply a crux.AsInput Source.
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

public class Flatten extends TypeFactory
{

    private DataNode defaults;
    {
        try { this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults><Source t=\"crux.AsInput\"/></Defaults>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    @Override
    public Context2 instantiate(final DataNode data1, final Context2 context)
    {
        final DataNode data = data1.withChild(this.defaults);
        final Instance n = new FlattenNode(this, data, context);
        n.init();
        return n;
    }

    public static class FlattenNode extends Generator implements Evaluator
    {
        public FlattenNode(final TypeFactory factory, final DataNode data, final Context2 context)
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
            // unwrap lists holding a single element
            DataNode current = this.getSourceValue();
            // Example: [[[x]]] unwraps down to x, and goes further only if x is itself a list with
            // one child. [[a, b]] stops at [a, b] because it has two children. An empty list is
            // returned as it is.
            while (current.size() == 1) {
                // A node that has one child but is not a list ends the loop and is returned
                // unchanged.
                if (!DataNode.ListNode.isList(current))
                    break;
                current = current.child(0);
            }

            return current;
        }

        public Evaluator getSource()
        {
            if (this.source == null)
                this.source = this.getSource("Source");
            return this.source;
        }
        /**
         * Throws a RuntimeException when no Source evaluator exists. Otherwise the source is
         * evaluated once per generate call.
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
            final List<Object> res = new ArrayList<Object>();
            if (this.getSource() != null)
                res.add(this.getSource());
            return res;
        }
    }
}
