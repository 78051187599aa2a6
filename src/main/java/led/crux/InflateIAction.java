/*
 * Runs an action built on demand: it creates a child from the Profile node and has the current
 * scope evaluate it as a Producer with the Params node. Profile defaults to an AsInput child;
 * Params has no default. Each execute call creates a fresh child from the profile, so nothing is
 * reused between runs. The factory adds the defaults, builds an InflateIActionNode and initialises
 * it.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class InflateIAction extends TypeFactory {

    /**
     * Shared by every node this factory creates; it stays null if parsing failed.
     */
    private DataNode defaults;

    public InflateIAction() {
        try {
            defaults = DataNode.NodeFactory
                    .fromXmlString("<Defaults><Profile t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        data = data.withChild(defaults);
        Instance instance = new InflateIActionNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class InflateIActionNode extends Action implements Producer {

        private Object profile;

        /**
         * Raw Params attribute object, cached after the first lookup.
         */
        private Object params;

        public InflateIActionNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        /**
         * The resolved node itself is returned, not a string or other converted value, because it
         * is used as the description for createChild.
         */
        public DataNode getProfileValue() {
            return getProfile(getRuntime().getCurrentScope().getConverter());
        }

        public DataNode getProfile(ValueConverter valueConverter) {
            if (profile == null) {
                profile = getAttrObject("Profile");
            }
            return resolveSource(profile, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            // No names are selectable; every name gets an empty binding.
            return Binding.empty();
        }

        public DataNode getParams(ValueConverter valueConverter) {
            if (params == null) {
                params = getAttrObject("Params");
            }
            return resolveSource(params, valueConverter);
        }

        public DataNode getParamsValue() {
            // Params is passed on as a node; a missing attribute is handed over as whatever
            // resolveSource returns.
            return getParams(getRuntime().getCurrentScope().getConverter());
        }

        @Override
        public List<Object> children() {

            // The child created in execute is not listed, so the list is always empty.
            List<Object> ret = new ArrayList<>();

            return ret;
        }

        @Override
        protected DataNode execute() {

            // The created child is cast to Producer. A non-null child of any other type makes the
            // cast throw ClassCastException.
            DataNode profileNode = getProfileValue();

            // get the child we are referring to
            Producer child = (Producer) createChild(profileNode);

            // get the parameters to pass that child
            DataNode params = getParamsValue();

            // now produce
            return getRuntime().getCurrentScope().evaluateProducer(child, params);
        }
    }
}
