/*
 * Negates a single boolean Condition option and wraps the result. The factory attaches defaults in
 * which Condition is a crux.AsInput child. generate reads that option through readBoolean with the
 * current scope's converter and returns its inverse. The node exposes no bindings and reports no
 * children, so Condition is reached only through getCondition.
 */
package led.is;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.ErrorReporter;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;
import led.parser.ParseException2;

public class Not extends TypeFactory
{
    private DataNode defaults;

    /**
     * Defaults are parsed in the constructor. A parse failure is logged and leaves defaults null.
     */
    public Not()
    {
        try { this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults><Condition t=\"crux.AsInput\"/></Defaults>"); } catch (final ParseException2 ex) { ErrorReporter.getReporter().logException(ex); }
    }
    @Override
    public Context2 instantiate(final DataNode data1, final Context2 context)
    {
        final DataNode data = data1.withChild(this.defaults);
        final Instance n = new NotNode(this, data, context);
        n.init();
        return n;
    }

    public static class NotNode extends Generator implements Evaluator
    {
        public NotNode(final TypeFactory factory, final DataNode data, final Context2 context)
        {
            super(factory, data, context);
        }

        /**
         * Caches the raw Condition attribute object on the first call and resolves it against the
         * given converter every time.
         */
        public DataNode getCondition(final ValueConverter context)
        {
            if (this.conditionOption == null)
                this.conditionOption = this.getAttrObject("Condition");
            return this.resolveSource(this.conditionOption, context);
        }

        private Object conditionOption;

        @Override
        public Bindings.ActionResult select(final String name)
        {
            return Bindings.Binding.empty();
        }

        @Override
        public DataNode generate()
        {
            // The condition is read afresh on each generate call, so the result follows the
            // current scope.
            final boolean res = !this.isCondition();
            return DataNode.wrap(res);
        }

        public boolean isCondition()
        {
            return this.readBoolean(this.getCondition(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Condition");
        }
        /**
         * Returns a new empty list on each call, even when a Condition is defined.
         */
        @Override
        public List<Object> children()
        {
            return new ArrayList<Object>();
        }
    }
}
