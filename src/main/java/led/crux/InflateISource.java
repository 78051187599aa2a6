/*
 * Builds an evaluator on demand from the Profile node and has the current scope evaluate it with
 * the Params node, returning the result as this node's value. Profile defaults to an AsInput child
 * and Params has no default. A fresh child is created on every generate call. The factory adds the
 * defaults, builds an InflateISourceNode and initialises it.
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

public class InflateISource extends TypeFactory {

    /**
     * Parsed once per factory; a parse error is logged and leaves this null.
     */
    private DataNode defaults;

    public InflateISource() {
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
        Instance instance = new InflateISourceNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class InflateISourceNode extends Generator implements Evaluator {

        /**
         * Raw attribute objects, each cached on first lookup; null means "not fetched yet".
         */
        private Object profile;

        private Object params;

        public InflateISourceNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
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

        @Override
        protected DataNode generate() {

            // The profile node describes the child to create; it is passed as resolved, without
            // conversion.
            DataNode profileNode = getProfileValue();

            // get the child we are referring to
            Evaluator child = (Evaluator) createChild(profileNode);
            // child is not reassigned in this branch, so a null child still reaches
            // evaluateEvaluator below.
            if (child == null) {
                // a second attempt whose result is not used
                createChild(profileNode);
            }

            // get the parameters to pass that child
            DataNode params = getParamsValue();

            // now produce
            return getRuntime().getCurrentScope().evaluateEvaluator(child, params);
        }

        /**
         * Resolved with the converter of the scope that is current at call time.
         */
        public DataNode getProfileValue() {
            return getProfile(getRuntime().getCurrentScope().getConverter());
        }

        /**
         * Params is handed on as a node, with no conversion.
         */
        public DataNode getParamsValue() {
            return getParams(getRuntime().getCurrentScope().getConverter());
        }

        @Override
        public List<Object> children() {

            // The on-demand child is not reported, so the list is always empty.
            List<Object> ret = new ArrayList<>();

            return ret;
        }
    }
}
