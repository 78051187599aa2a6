/*
 * Logs the Source value at info level through ErrorReporter and returns it unchanged, so it can be
 * placed around a value without changing it. Short, which defaults to True, chooses the node's
 * toText form; false chooses toString. Source is read as an attribute through resolveSource rather
 * than as a child evaluator. The factory adds defaults of Short True and an AsInput Source, builds
 * a PrintAndReturnNode and initialises it.
 */
package led.crux;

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
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class PrintAndReturn extends TypeFactory {

    /**
     * Parsed once per factory; a parse failure is logged and leaves this null.
     */
    private DataNode defaults;

    public PrintAndReturn() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString(
                    "<Defaults Short=\"True\"><Source t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        data = data.withChild(defaults);
        Instance instance = new PrintAndReturnNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class PrintAndReturnNode extends Generator implements Evaluator {

        /**
         * Source is held as a raw attribute object here, not as an evaluator, and is cached after
         * the first lookup.
         */
        private Object source;

        private Object shortForm;

        public PrintAndReturnNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        public DataNode getSource(ValueConverter valueConverter) {
            if (source == null) {
                source = getAttrObject("Source");
            }
            return resolveSource(source, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            // No names are selectable; every name gets an empty binding.
            return Binding.empty();
        }

        public DataNode getShortForm(ValueConverter valueConverter) {
            if (shortForm == null) {
                shortForm = getAttrObject("Short");
            }
            return resolveSource(shortForm, valueConverter);
        }

        @Override
        protected DataNode generate() {

            // get the source
            DataNode ret = getSourceValue();

            // see if we print in short form
            if (isShortForm()) {
                // Short is the default, so the toText form is logged unless Short is set false.
                ErrorReporter.getReporter().logInfo(
                        ret.toText());
            } else {
                // print to error reporter
                ErrorReporter.getReporter().logInfo(
                        ret.toString());
            }

            // return the node
            return ret;
        }

        public DataNode getSourceValue() {
            // The resolved node is returned with no further conversion.
            return getSource(getRuntime().getCurrentScope().getConverter());
        }

        public boolean isShortForm() {
            // Resolved and read as a boolean with the current scope's converter.
            return readBoolean(getShortForm(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Short");
        }

        @Override
        public List<Object> children() {

            // Source is not reported as a child; the list is always empty.
            List<Object> ret = new ArrayList<>();

            return ret;
        }

    }
}
