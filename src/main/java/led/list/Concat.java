/*
 * Joins the text of the values produced by the Source evaluators into one string. Separator is
 * appended after each piece and the final separator is cut off afterwards. Defaults set
 * InternalConcat to Yes, Separator to a comma and Source to a crux.AsInput child. With
 * InternalConcat on, every child of each source result contributes a piece; with it off, only the
 * first child of each result contributes.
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
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;
import led.parser.ParseException2;

public class Concat extends TypeFactory
{
    private DataNode defaults;
    {
        try { this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults InternalConcat=\"Yes\" Separator=\",\"><Source t=\"crux.AsInput\"/></Defaults>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    @Override
    public Context2 instantiate(final DataNode data1, final Context2 context)
    {
        final DataNode data = data1.withChild(this.defaults);
        final Instance n = new ConcatNode(this, data, context);
        n.init();
        return n;
    }

    public static class ConcatNode extends Generator implements Evaluator
    {


        /**
         * Stays null until the first getSources call, then holds the wrapped list of Source
         * evaluators.
         */
        private ReadOnlyList.TypedList<Evaluator> sources;

        public ConcatNode(final TypeFactory factory, final DataNode data, final Context2 context)
        {
            super(factory, data, context);
        }

        public DataNode getSeparator(final ValueConverter context)
        {
            if (this.separatorOption == null)
                this.separatorOption = this.getAttrObject("Separator");
            return this.resolveSource(this.separatorOption, context);
        }
        @Override
        public Bindings.ActionResult select(final String name)
        {
            if ("Source".equals(name)) {
                final List<Object> v = new ArrayList<Object>();
                for (final Evaluator g : this.getSources())
                    v.add(g);
                return new Bindings.Binding(v, true);
            }
            return Bindings.Binding.empty();
        }

        public DataNode getInternalConcat(final ValueConverter context)
        {
            if (this.internalConcatOption == null)
                this.internalConcatOption = this.getAttrObject("InternalConcat");
            return this.resolveSource(this.internalConcatOption, context);
        }

        @Override
        protected DataNode generate()
        {
            final StringBuilder sb = new StringBuilder();
            // Read once before the loop. The trailing cut at the end removes exactly this many
            // characters.
            final String separator = this.getSeparatorText();
            for (final Evaluator item : this.getSources())
                if (this.isInternalConcat()) {
                    final DataNode dataItem = item.evaluate();
                    for (int p = 0; p < dataItem.size(); p++) {
                        final DataNode child = dataItem.child(p);
                        // Each child is converted with "" as the fallback value.
                        sb.append(getRuntime().getCurrentScope().getConverter().getString(child, ""));
                        sb.append(separator);
                    }
                } else {
                    sb.append(getRuntime().getCurrentScope().getConverter().getString(item.evaluate().firstChild(), ""));
                    sb.append(separator);
                }
            // drop the trailing separator
            if (sb.length() > 0)
                sb.delete(sb.length() - separator.length(), sb.length());
            // Example: sources yielding a and b with separator "," build "a,b,", and the cut
            // before this return leaves "a,b". With no sources, or with no children to append, the
            // builder stays empty and the result is "".
            return DataNode.wrap(sb.toString());
        }

        public ReadOnlyList.TypedList<Evaluator> getSources()
        {
            if (this.sources == null) {
                // Gathers the children named Source into a read-only typed list. The cast relies
                // on the converter returning an ArrayList.
                final ArrayList list = (ArrayList) led.util.Converter.toList(getChildren("Source", true));
                this.sources = new ReadOnlyList.TypedList(list);
            }
            return this.sources;
        }

        /**
         * Resolves Separator through the current scope's converter. With the defaults attached it
         * is "," unless the definition sets another value.
         */
        public String getSeparatorText()
        {
            return this.readString(this.getSeparator(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Separator");
        }

        private Object separatorOption;

        /**
         * Resolved through the current scope's converter on every call, which generate makes once
         * per source.
         */
        public boolean isInternalConcat()
        {
            return this.readBoolean(this.getInternalConcat(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "InternalConcat");
        }
        @Override
        public List<Object> children()
        {
            final List<Object> res = new ArrayList<Object>();
            for (final Evaluator g : this.getSources())
                res.add(g);
            return res;
        }

        private Object internalConcatOption;
    }
}
