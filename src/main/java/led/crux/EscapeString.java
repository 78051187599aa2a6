/*
 * Evaluates the Source child to a string and escapes it. With UseImport true, the string goes
 * through StringSplitter.importString. Otherwise every percent sign is replaced by "&per;". A
 * source whose string is null yields a wrapped null. The factory supplies defaults of UseImport
 * False and an AsInput Source child, then builds and initialises an EscapeStringNode.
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
import led.util.StringSplitter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class EscapeString extends TypeFactory {

    /**
     * Shared by all nodes this factory creates; it stays null if parsing failed, since the error
     * is only logged.
     */
    private DataNode defaults;

    public EscapeString() {
        try {
            defaults = DataNode.NodeFactory
                    .fromXmlString("<Defaults UseImport=\"False\"><Source t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        data = data.withChild(defaults);
        Instance instance = new EscapeStringNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class EscapeStringNode extends Generator implements Evaluator {

        private Object useImport;

        /**
         * The Source evaluator is looked up once by getSource and reused afterwards.
         */
        private Evaluator source;

        public EscapeStringNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        public DataNode getUseImport(ValueConverter valueConverter) {
            if (useImport == null) {
                useImport = getAttrObject("UseImport");
            }
            return resolveSource(useImport, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            // Only "Source" is selectable; it is bound to the cached Source evaluator with the
            // flag false.
            return "Source".equals(name) ? new Binding(getSource(), false) : Binding.empty();
        }

        @Override
        public DataNode generate() {

            DataNode node = getSourceValue();
            String string = node.string();
            // A null string skips both escaping paths and is wrapped as null.
            if (string != null) {
                if (isUseImport()) {
                    string = StringSplitter.importString(string, false);
                } else {
                    // "%" has no special meaning as a regex, and the replacement contains no '$'
                    // or '\', so it is inserted literally. E.g. "50% off" becomes "50&per; off".
                    string = string.replaceAll("%", "&per;");
                }
            }
            return DataNode.wrap(string);
        }

        public Evaluator getSource() {
            if (source == null) {
                source = getSource("Source");
            }
            return source;
        }

        public DataNode getSourceValue() {
            Evaluator child = getSource();
            // Callers that need a value get an exception rather than a null when no Source was
            // found.
            if (child == null) {
                throw new RuntimeException("Failed to generate \"Source\" since it is null");
            }
            return child.evaluate();
        }

        public boolean isUseImport() {
            return readBoolean(getUseImport(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "UseImport");
        }

        @Override
        public List<Object> children() {

            List<Object> ret = new ArrayList<>();

            // The Source evaluator is listed only when it exists, so the list holds zero or one
            // entry.
            Object source = getSource();
            if (source != null) {
                ret.add(source);
            }

            return ret;
        }

    }
}
