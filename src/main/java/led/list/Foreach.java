/*
 * Passes each child of a Source value through an ordered chain of Via evaluators and hands the
 * collected results to an Aggregator evaluator. For each item, generate can declare a scope
 * variable Original holding the untouched item. It then feeds the item through every Via step with
 * the scope's evaluateEvaluator and removes Original again in a finally block. A Via step whose
 * definition sets RemoveEmpty and that yields an empty value drops the item. Defaults make
 * PassParams and OriginalVar Yes and supply crux.AsInput Source and Aggregator children.
 */
package led.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings;
import led.parser.ParseException2;

public class Foreach extends TypeFactory
{
    private DataNode defaults;
    {
        try { this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults PassParams=\"Yes\" OriginalVar=\"Yes\"><Source t=\"crux.AsInput\"/><Aggregator t=\"crux.AsInput\"/></Defaults>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    /**
     * Defaults for each Via child rather than for the Foreach definition: RemoveEmpty is False.
     * getVia reaches this field through the node's factory.
     */
    private DataNode viaDefaults;
    {
        try { this.viaDefaults = DataNode.NodeFactory.fromXmlString("<Defaults RemoveEmpty=\"False\"/>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    @Override
    public Context2 instantiate(final DataNode data1, final Context2 context)
    {
        final DataNode data = data1.withChild(this.defaults);
        final Instance n = new ForeachNode(this, data, context);
        n.init();
        return n;
    }

    public static class ForeachNode extends Generator implements Evaluator
    {

        /**
         * Stays null until the first getVia call, then holds the Via steps in definition order.
         */
        private ReadOnlyList.TypedList<Evaluator> via;

        public ForeachNode(final TypeFactory factory, final DataNode data, final Context2 context)
        {
            super(factory, data, context);
        }

        public DataNode getOriginalVar(final ValueConverter context)
        {
            if (this.originalVarOption == null)
                this.originalVarOption = this.getAttrObject("OriginalVar");
            return this.resolveSource(this.originalVarOption, context);
        }

        private Object originalVarOption;
        private Evaluator aggregator;

        @Override
        public Bindings.ActionResult select(final String name)
        {
            if ("Source".equals(name))
                return new Bindings.Binding(this.getSource(), false);
            if ("Via".equals(name)) {
                final List<Object> v = new ArrayList<Object>();
                for (final Evaluator g : this.getVia())
                    v.add(g);
                return new Bindings.Binding(v, true);
            }
            if ("Aggregator".equals(name))
                return new Bindings.Binding(this.getAggregator(), false);
            return Bindings.Binding.empty();
        }

        public DataNode getPassParams(final ValueConverter context)
        {
            if (this.passParamsOption == null)
                this.passParamsOption = this.getAttrObject("PassParams");
            return this.resolveSource(this.passParamsOption, context);
        }
        @Override
        protected DataNode generate()
        {
            DataNode sourceResult = null;
            sourceResult = this.getSourceValue();
            // Sized to the source's child count. Items dropped by RemoveEmpty make the final list
            // shorter.
            final List<DataNode> resultList = new ArrayList(sourceResult.size());
            // Both flags are read once per generate call, before the loop starts.
            final boolean hasOriginal = this.isOriginalVar();
            final boolean hasParams = this.isPassParams();
            for (int p = 0; p < sourceResult.size(); p++) {
                DataNode currentItem = sourceResult.child(p);
                // Declared before the Via steps run so they can read it, and declared again for
                // each item.
                if (hasOriginal)
                    getRuntime().getCurrentScope().declareVariable("Original", currentItem);
                boolean executeItem;
                try {
                    executeItem = true;
                    final Iterator<Evaluator> it = this.getVia().iterator();
                    while (it.hasNext()) {
                        final Evaluator viaItem = it.next();
                        // With PassParams, the scope's top parameter is attached to the current
                        // item before every step, not only before the first.
                        if (hasParams)
                            currentItem = currentItem.withChild(getRuntime().getCurrentScope().peekParam());
                        // Each step's output becomes the next step's input, so order matters:
                        // steps [A, B] compute B(A(item)).
                        currentItem = getRuntime().getCurrentScope().evaluateEvaluator(viaItem, currentItem);
                        // an empty result of a RemoveEmpty step drops the item and skips the remaining steps
                        if (getRuntime().getCurrentScope().getConverter().getBoolean(viaItem.getDefinition().first("RemoveEmpty"), (Boolean) null) && currentItem.isEmpty()) {
                            executeItem = false;
                            break;
                        }
                    }
                } finally {
                    // Runs in finally so that a step which throws does not leave Original declared
                    // in the scope.
                    if (hasOriginal)
                        getRuntime().getCurrentScope().removeVariable("Original", false);
                }
                // Dropped items never reach resultList. An empty source still produces an empty
                // list, which goes on to the aggregator.
                if (executeItem)
                    resultList.add(currentItem);
            }

            DataNode result = null;
            result = DataNode.wrap(resultList);
            // The aggregator receives the whole wrapped list, and its output becomes the result of
            // this node.
            result = getRuntime().getCurrentScope().evaluateEvaluator(this.getAggregator(), result);
            return result;
        }
        private Evaluator source;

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

        public ReadOnlyList.TypedList<Evaluator> getVia()
        {
            if (this.via == null) {
                // Casts the factory to Foreach to reach viaDefaults and collects the Via children
                // with those defaults applied. The ArrayList cast relies on Converter.toList
                // returning one.
                final ArrayList list = (ArrayList) Converter.toList(getChildrenOf("Via", ((Foreach)this.getFactory()).viaDefaults, true));
                this.via = new ReadOnlyList.TypedList<Evaluator>(list);
            }
            return this.via;
        }
        @Override
        public List<Object> children()
        {
            final List<Object> res = new ArrayList<Object>();
            if (this.getSource() != null)
                res.add(this.getSource());
            for (final Evaluator g : this.getVia())
                res.add(g);
            if (this.getAggregator() != null)
                res.add(this.getAggregator());
            return res;
        }
        /**
         * Cached on first lookup. Without a defined Aggregator the field stays null and is looked
         * up again on each call.
         */
        public Evaluator getAggregator()
        {
            if (this.aggregator == null)
                this.aggregator = this.getSource("Aggregator");
            return this.aggregator;
        }

        public boolean isOriginalVar()
        {
            return this.readBoolean(this.getOriginalVar(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OriginalVar");
        }

        public boolean isPassParams()
        {
            return this.readBoolean(this.getPassParams(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "PassParams");
        }

        private Object passParamsOption;
    }
}
