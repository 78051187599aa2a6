/*
 * Selects the children of a Source value for which the Condition option reads as true. For each
 * child, generate pushes that child as the current scope's parameter, evaluates Condition, and
 * pops the parameter again in a finally block, so Condition can read the current item. Defaults
 * make Condition, OnlyFirst and ReturnWithIndex False and supply a crux.AsInput Source. OnlyFirst
 * returns the first match directly instead of a list. ReturnWithIndex turns each match into a pair
 * of its index and the item.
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

public class Filter extends TypeFactory
{

    private DataNode defaults;
    {
        try { this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults Condition=\"False\" OnlyFirst=\"False\" ReturnWithIndex=\"False\"><Source t=\"crux.AsInput\"/></Defaults>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    @Override
    public Context2 instantiate(final DataNode data1, final Context2 context)
    {
        final DataNode data = data1.withChild(this.defaults);
        final Instance n = new FilterNode(this, data, context);
        n.init();
        return n;
    }

    public static class FilterNode extends Generator implements Evaluator
    {

        public FilterNode(final TypeFactory factory, final DataNode data, final Context2 context)
        {
            super(factory, data, context);
        }

        /**
         * The raw OnlyFirst attribute object, cached by getOnlyFirst and resolved on each call.
         */
        private Object onlyFirstOption;

        @Override
        public Bindings.ActionResult select(final String name)
        {
            if ("Source".equals(name))
                return new Bindings.Binding(this.getSource(), false);
            return Bindings.Binding.empty();
        }

        public DataNode getReturnWithIndex(final ValueConverter context)
        {
            if (this.returnWithIndexOption == null)
                this.returnWithIndexOption = this.getAttrObject("ReturnWithIndex");
            return this.resolveSource(this.returnWithIndexOption, context);
        }

        private Object returnWithIndexOption;
        private Object conditionOption;

        @Override
        protected DataNode generate()
        {
            DataNode result = null;
            // Both flags are read once, before any parameter is pushed, so they are resolved
            // against the caller's scope rather than per item.
            final boolean hasFirst = this.isOnlyFirst();
            final boolean hasIndex = this.isReturnWithIndex();
            ArrayList res = null;
            // res exists only when all matches are collected. With OnlyFirst it stays null.
            if (!hasFirst)
                res = new ArrayList();
            final DataNode source = this.getSourceValue();
            for (int p = 0; p < source.size(); p++) {
                DataNode v;
                // the condition is evaluated against the current item
                getRuntime().getCurrentScope().pushParam(source.child(p));
                // The finally block pops the parameter even when continue or return leaves this
                // iteration, so each push has exactly one matching pop.
                try {
                    if (!this.isCondition())
                        continue;
                    // Example: a match at index 2 with ReturnWithIndex becomes the two-element
                    // list [2, item].
                    if (hasIndex) {
                        final ArrayList arrayList = new ArrayList();
                        arrayList.add(DataNode.wrap(p));
                        arrayList.add(source.child(p));
                        result = DataNode.wrap(arrayList); v = result;
                    } else
                        v = source.child(p);

                    // With OnlyFirst the first match is returned at once, and the finally block
                    // still pops its parameter.
                    if (!hasFirst)
                        res.add(v);
                    else
                        return v;
                } finally {
                    getRuntime().getCurrentScope().popParam();
                }

            }

            // With OnlyFirst this is reached only when nothing matched, so res is null and a
            // wrapped null is returned. Without OnlyFirst the list of matches is wrapped, and it
            // is empty when nothing matched.
            result = DataNode.wrap(res);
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

        public boolean isOnlyFirst()
        {
            return this.readBoolean(this.getOnlyFirst(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OnlyFirst");
        }

        public DataNode getOnlyFirst(final ValueConverter context)
        {
            if (this.onlyFirstOption == null)
                this.onlyFirstOption = this.getAttrObject("OnlyFirst");
            return this.resolveSource(this.onlyFirstOption, context);
        }
        @Override
        public List<Object> children()
        {
            final List<Object> res = new ArrayList<Object>();
            if (this.getSource() != null)
                res.add(this.getSource());
            return res;
        }

        public boolean isReturnWithIndex()
        {
            return this.readBoolean(this.getReturnWithIndex(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ReturnWithIndex");
        }

        /**
         * Called once per item while that item is the pushed parameter, so the result can differ
         * from item to item.
         */
        public boolean isCondition()
        {
            return this.readBoolean(this.getCondition(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Condition");
        }

        /**
         * Caches the raw Condition attribute object but resolves it against the given converter on
         * every call.
         */
        public DataNode getCondition(final ValueConverter context)
        {
            if (this.conditionOption == null)
                this.conditionOption = this.getAttrObject("Condition");
            return this.resolveSource(this.conditionOption, context);
        }
    }
}
