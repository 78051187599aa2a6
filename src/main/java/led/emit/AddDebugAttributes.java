/*
 * Produces the result of DebugAttributes.apply on two attribute values, the XmlString text and the
 * FileIdentifier name. The factory creates and initialises an instance. On evaluation, generate
 * resolves both attributes and wraps the returned value as a DataNode. The attribute references
 * are looked up once and cached in fields, and the instance exposes no channels and no child
 * inputs.
 */
package led.emit;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.DebugAttributes;

public class AddDebugAttributes extends TypeFactory {
    // instantiate an instance
        @Override
    public Context2 instantiate(DataNode spec, Context2 context) {
        // init runs before the instance is handed back, so callers of instantiate receive an
        // initialised instance.
        Instance instance = new DebugAttributesInstance(this, spec, context);
        instance.init();
        return instance;
    }

    /**
     * Runtime part of the type.
     */
    public static class DebugAttributesInstance extends Generator implements Evaluator  {
        /**
         * Attribute references fetched on first use and reused afterwards; null means not yet
         * looked up.
         */
        private Object xmlStringRef;
        private Object fileIdentifierRef;
        /**
         * Instance constructor passes the factory, properties,
         * and parent context to the super class.
         */
        public DebugAttributesInstance(TypeFactory factory, DataNode properties, Context2 context) {
            super(factory, properties, context);
        }

        // Implement the properties and other functions
        public DataNode resolveFileIdentifier(ValueConverter producer) {
            if (fileIdentifierRef == null) fileIdentifierRef = getAttrObject("FileIdentifier");
            return resolveSource(fileIdentifierRef, producer);
        }
        @Override
        public ActionResult select(String channel) {
            // Every channel name yields an empty binding.
            return Binding.empty();
        }
        /**
         * produce is how a Generator implements the Evaluator output.
         */
        @Override
        public DataNode generate() {
            if (xmlStringRef == null) xmlStringRef = getAttrObject("XmlString");
            // XmlString is resolved with a null converter, while FileIdentifier goes through the
            // current scope's converter in getFileIdentifierName.
            String xmlArg = resolveSource(xmlStringRef, null).string();
            String fileIdentifierArg = getFileIdentifierName();
            return DataNode.wrap(DebugAttributes.apply(xmlArg, fileIdentifierArg));

        }

        /**
         * @return the inputs this instance reads from; none here
         */
        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }
        public String getFileIdentifierName() {
            // The converter is taken from the current scope on every call, so the name reflects
            // whichever scope is active at generation time.
            ValueConverter converter = getRuntime().getCurrentScope().getConverter();
            return readString(resolveFileIdentifier(converter), converter, "FileIdentifier");
        }
    }
}
