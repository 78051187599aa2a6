/*
 * Evaluates the Condition children as a logical OR and wraps the boolean outcome. The factory
 * builds a OneNode. generate walks the conditions that getConditions collects on first use, and
 * converts the first child of each condition's result to a boolean. select, children and generate
 * all read that same cached list, so they see the conditions in the same order.
 */
package led.is;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Converter;
import led.util.Bindings;

public class One extends TypeFactory
{

    @Override
    public Context2 instantiate(final DataNode data, final Context2 context)
    {
        final Instance n = new One.OneNode(this, data, context);
        n.init();
        return n;
    }

    public static class OneNode extends Generator implements Evaluator
    {

        /**
         * Stays null until the first getConditions call, then holds the wrapped list for the rest
         * of the node's life.
         */
        private ReadOnlyList.TypedList<Evaluator> conditions;

        public OneNode(final TypeFactory factory, final DataNode data, final Context2 context)
        {
            super(factory, data, context);
        }

        @Override
        public Bindings.ActionResult select(final String name)
        {
            if ("Condition".equals(name)) {
                final List<Object> v = new ArrayList<Object>();
                for (final Evaluator g : this.getConditions())
                    v.add(g);
                return new Bindings.Binding(v, true);
            }
            return Bindings.Binding.empty();
        }

        @Override
        public DataNode generate()
        {
            // Starts at false, so a node with no Condition children yields false. Because ||
            // short-circuits, evaluation stops at the first condition whose first child converts
            // to true. Boolean.FALSE is passed to getBoolean as the fallback value.
            boolean result = false;
            for (final Evaluator item : this.getConditions())
                result = result || getRuntime().getCurrentScope().getConverter().getBoolean(item.evaluate().firstChild(), Boolean.FALSE);
            return DataNode.wrap(result);
        }

        public ReadOnlyList.TypedList<Evaluator> getConditions()
        {
            if (this.conditions == null) {
                // Gathers the children named Condition, passing true to getChildren, and wraps
                // them in a read-only typed list. The cast relies on Converter.toList returning an
                // ArrayList.
                final ArrayList list = (ArrayList) Converter.toList(getChildren("Condition", true));
                this.conditions = new ReadOnlyList.TypedList(list);
            }
            return this.conditions;
        }
        @Override
        public List<Object> children()
        {
            // Copies the cached conditions into a new list on each call, so callers cannot change
            // the cached list through the result.
            final List<Object> res = new ArrayList<Object>();
            for (final Evaluator g : this.getConditions())
                res.add(g);
            return res;
        }

    }
}
