/*
 * Finds an Evaluator and returns its value. When XPath is set, the path is resolved from this node
 * by PathResolver. When XPath is empty, which is the default, the Name attribute names a child
 * found through getChild2. A missing path result gives a null node and a list result supplies its
 * first element. Anything that is not an Evaluator is passed to the scope's fail along with the
 * path used. The factory adds the defaults, builds a NamedISourceNode and initialises it.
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
import led.util.PathResolver;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class NamedISource extends TypeFactory {

    /**
     * Shared by all nodes from this factory; it stays null if parsing failed.
     */
    private DataNode defaults;

    public NamedISource() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString(
                    "<Defaults XPath=\"\"/>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        data = data.withChild(defaults);
        Instance instance = new NamedISourceNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class NamedISourceNode extends Generator implements Evaluator {

        /**
         * Raw attribute objects, fetched once and cached; null means "not fetched yet".
         */
        private Object name;

        private Object xPath;

        public NamedISourceNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        public DataNode getName(ValueConverter valueConverter) {
            if (name == null) {
                name = getAttrObject("Name");
            }
            return resolveSource(name, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            // Nothing is selectable by name; every name gets an empty binding.
            return Binding.empty();
        }

        public DataNode getXPath(ValueConverter valueConverter) {
            if (xPath == null) {
                xPath = getAttrObject("XPath");
            }
            return resolveSource(xPath, valueConverter);
        }

        @Override
        public DataNode generate() {

            // XPath and Name are both read at every call, so the target can change with the
            // current scope.
            String path = getXPathValue();

            // get the named item
            Object child;
            // With an empty XPath the Name string replaces path, so the failure message below
            // reports the Name that was looked up.
            if (path.isEmpty()) {
                // with no xpath, look up the child by name and
                // return it directly if it is an ISource
                path = getNameValue();
                child = getChild2(path);
            } else {
                // PathResolver starts at this node; the first argument is null.
                ActionResult result = PathResolver.resolve(null,
                        this, path);
                // An absent path gives a null node instead of a failure; the Name route has no
                // such early return.
                if (result.isMissing()) {
                    // no child
                    return DataNode.nullNode();
                }
                if (result.isList()) {
                    List<Object> values = result.list();
                    // Element 0 is taken whether there is one match or several.
                    if (values.size() == 1) {
                        child = values.get(0);
                    } else {
                        // several matches: the first one is used
                        child = values.get(0);
                    }
                } else {
                    child = result.get();
                }
            }

            // the child must simply be an ISource
            if (!(child instanceof Evaluator)) {
                // The message names the path or Name that was used; a null child also reaches this
                // call.
                getRuntime().getCurrentScope().fail("Not an ISource at: " + path);
            }

            // now generate
            return ((Evaluator) child).evaluate();
        }

        public String getNameValue() {
            // Read as a string with the converter of the scope current at call time.
            return readString(getName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Name");
        }

        public String getXPathValue() {
            return readString(getXPath(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "XPath");
        }

        @Override
        public List<Object> children() {

            // Targets found by name or path are not listed; the list is always empty.
            List<Object> ret = new ArrayList<>();

            return ret;
        }
    }
}
