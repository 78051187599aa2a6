/*
 * Compares the value of a Source evaluator with the value of a To evaluator and wraps the boolean
 * outcome. Before building the node, the factory attaches defaults to each definition:
 * EmptyAsString and IgnoreWhite are False, and Source is a crux.AsInput child. generate evaluates
 * each side once. compareValues then compares bytes when both sides are binary nodes, recurses per
 * key when the left side is a map node, and otherwise compares text. Text is first interpolated
 * against the current scope and its top parameter, then optionally stripped of whitespace and
 * optionally replaced by "" for empty nodes.
 */
package led.is;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.ErrorReporter;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.StringSplitter;
import led.util.Bindings;
import led.parser.ParseException2;

public class Equal extends TypeFactory
{
    /**
     * Parsed once per factory in the instance initializer. If parsing fails, the exception is
     * logged and defaults stays null.
     */
    private DataNode defaults;
    {
        try { this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults EmptyAsString=\"False\" IgnoreWhite=\"False\"><Source t=\"crux.AsInput\"/></Defaults>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    @Override
    public Context2 instantiate(final DataNode data1, final Context2 context)
    {
        final DataNode data = data1.withChild(this.defaults);
        final Instance n = new EqualNode(this, data, context);
        n.init();
        return n;
    }

    public static class EqualNode extends Generator implements Evaluator    {

        /**
         * Cached on first lookup by getSource. A null value means the evaluator has not been
         * looked up yet or is absent.
         */
        private Evaluator source;
        /**
         * Cached like source. When no To is defined the field stays null, so every getTo call
         * looks it up again.
         */
        private Evaluator to;

        public EqualNode(final TypeFactory factory, final DataNode data, final Context2 context)
        {
            super(factory, data, context);
        }

        /**
         * Binary is checked first and applies only when both sides are binary. For a map on the
         * left, each key of the left side is compared by wrapping the same-named child lists from
         * both sides and recursing. Only the left side's keys are visited, so extra keys on the
         * right do not affect the result.
         */
        private boolean compareValues(final DataNode left, final DataNode right)
        {
            // Stays true in the text branch when both texts are null.
            boolean res = true;
            if (DataNode.BinaryNode.isBinary(left) && DataNode.BinaryNode.isBinary(right))
                res = Arrays.equals(DataNode.BinaryNode.asBytes(left), DataNode.BinaryNode.asBytes(right));
            else {
                if (left instanceof DataNode.MapNode) {
                    res = true;
                    for (final String child : left.keys()) {
                        final ArrayList<DataNode> leftChildren = left.childrenNamed(child);
                        final ArrayList<DataNode> rightChildren = right.childrenNamed(child);
                        res = res && compareValues(DataNode.wrap(leftChildren), DataNode.wrap(rightChildren));
                    }
                } else {
                    String leftValue1 = left.toText();
                    String rightValue1 = right.toText();
                    // Interpolation uses the current scope and its top parameter, so the same node
                    // can compare differently under different parameters.
                    String leftValue2 = ValueConverter.interpolate(leftValue1, getRuntime().getCurrentScope(), getRuntime().getCurrentScope().peekParam());
                    String rightValue2 = ValueConverter.interpolate(rightValue1, getRuntime().getCurrentScope(), getRuntime().getCurrentScope().peekParam());
                    if (this.isIgnoreWhite()) {
                        if (leftValue2 != null)
                            leftValue2 = StringSplitter.removeWhitespace(leftValue2);
                        if (rightValue2 != null)
                            rightValue2 = StringSplitter.removeWhitespace(rightValue2);
                    }
                    // Runs after whitespace removal and overrides it: the text of an empty node
                    // becomes "" whatever toText returned.
                    if (this.isEmptyAsString()) {
                        if (left.isEmpty())
                            leftValue2 = "";
                        if (right.isEmpty())
                            rightValue2 = "";
                    }
                    // Null cases: both null leaves res true; left null with right non-null gives
                    // rightValue2.equals(null), which is false. Otherwise String.equals decides.
                    if (leftValue2 == null) {
                        if (rightValue2 != null)
                            res = rightValue2.equals(leftValue2);
                    } else
                        res = leftValue2.equals(rightValue2);
                }
            }
            return res;
        }

        /**
         * Caches the raw IgnoreWhite attribute object but resolves it against the given converter
         * on every call.
         */
        public DataNode getIgnoreWhite(final ValueConverter context)
        {
            if (this.ignoreWhiteOption == null)
                this.ignoreWhiteOption = this.getAttrObject("IgnoreWhite");
            return this.resolveSource(this.ignoreWhiteOption, context);
        }
        @Override
        public Bindings.ActionResult select(final String name)
        {
            if ("Source".equals(name))
                return new Bindings.Binding(this.getSource(), false);
            if ("To".equals(name))
                return new Bindings.Binding(this.getTo(), false);
            return Bindings.Binding.empty();
        }

        public DataNode getEmptyAsString(final ValueConverter context)
        {
            if (this.emptyAsStringOption == null)
                this.emptyAsStringOption = this.getAttrObject("EmptyAsString");
            return this.resolveSource(this.emptyAsStringOption, context);
        }
       @Override
        protected DataNode generate()
        {
            final DataNode left = this.getSourceValue();
            // A missing To is compared as a wrapped null, so the throw in getToValue is never
            // reached from here.
            final DataNode right = this.getTo() == null ? DataNode.wrap(null) : this.getToValue();
            final boolean res = this.compareValues(left, right);
            return DataNode.wrap(res);
        }

        public Evaluator getSource()
        {
            if (this.source == null)
                this.source = this.getSource("Source");
            return this.source;
        }
        /**
         * Throws a RuntimeException when no Source evaluator exists. Otherwise the source is
         * evaluated afresh on each call, with no caching of its value.
         */
        public DataNode getSourceValue()
        {
            final Evaluator d = this.getSource();
            if (d == null)
                throw new RuntimeException("Failed to generate \"Source\" since it is null");
            return d.evaluate();
        }

        public Evaluator getTo()
        {
            if (this.to == null)
                this.to = this.getSource("To");
            return this.to;
        }
        @Override
        public List<Object> children()
        {
            final List<Object> res = new ArrayList<Object>();
            if (this.getSource() != null)
                res.add(this.getSource());
            if (this.getTo() != null)
                res.add(this.getTo());
            return res;
        }

        public DataNode getToValue()
        {
            final Evaluator d = this.getTo();
            if (d == null)
                throw new RuntimeException("Failed to generate \"To\" since it is null");
            return d.evaluate();
        }

        /**
         * Resolved through the current scope's converter on every call, so it is read again each
         * time compareValues reaches the text branch, at every recursion level.
         */
        public boolean isIgnoreWhite()
        {
            return this.readBoolean(this.getIgnoreWhite(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(),  "IgnoreWhite");
        }

        private Object ignoreWhiteOption;

        public boolean isEmptyAsString()
        {
            return this.readBoolean(this.getEmptyAsString(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(),  "EmptyAsString");
        }

        private Object emptyAsStringOption;
    }
}
