/*
 * Turns the Source value into a string, either as XML markup of the whole node or as the
 * converter's string form of it. The OuterXml attribute picks between the two, and the factory
 * merges defaults that set OuterXml to false and Source to crux.AsInput. Source is read through
 * resolveSource on an attribute key rather than through a cached evaluator as in ToXml, and
 * children and select report no slots.
 */
package led.crux;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;
import led.parser.ParseException2;

/**
 * <Type t="crux.ToString"
 *       OuterXml="false"/>
 *
 * Attributes:
 * OuterXml (bool ["false"])
 *
 * TypeSlots:
 * Source (crux.AsInput)
 *
 * Base classes: <b>Generator</b>
 *
 */
public class ToString extends TypeFactory {

    @Override
    public Context2 instantiate(DataNode instructionData, Context2 parent) {
        DataNode defaultedData = instructionData.withChild(defaults);
        Instance result = new ToStringInstance(this, defaultedData, parent);
        result.init();
        return result;
    }

    public ToString() {
        try {
            this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults OuterXml=\"false\"><Source t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 ex) {
            ErrorReporter.getReporter().logException(ex);
        }
    }

    private DataNode defaults;

    public static class ToStringInstance extends Generator implements Evaluator {

        public ToStringInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
            super(factory, instructionData, parent);
        }

        @Override
        public DataNode generate() {
            DataNode value = this.getSourceValue();
            // With OuterXml true the node goes through DataNode.NodeConverter.toXml; otherwise the
            // current scope's converter turns it into a string, with null as the second argument.
            return DataNode.wrap(this.isOuterXml() ? DataNode.NodeConverter.toXml(value) : getRuntime().getCurrentScope().getConverter().getString(value, null));
        }

        /**
         * Holds the raw Source object from getAttrObject; the resolved value is computed again on
         * every getSourceValue call.
         */
        private Object sourceKey;

        /**
         * This one-argument overload delegates to the inherited two-argument resolveSource with
         * the cached key.
         */
        public DataNode resolveSource(ValueConverter converter) {
            if (sourceKey == null) {
                sourceKey = this.getAttrObject("Source");
            }
            return this.resolveSource(sourceKey, converter);
        }

        private Object outerXmlKey;

        public DataNode resolveOuterXml(ValueConverter converter) {
            if (outerXmlKey == null) {
                outerXmlKey = this.getAttrObject("OuterXml");
            }
            return this.resolveSource(outerXmlKey, converter);
        }

        @Override
        public java.util.List<Object> children() {
            return new java.util.ArrayList<>();
        }

        public DataNode getSourceValue() {
            // The attribute lookup also evaluates a Source child (crux.AsInput by default) and
            // takes the first node of its result.
            return resolveSource(getRuntime().getCurrentScope().getConverter());
        }

        /**
         * The flag is read on each generate call, so it follows the attribute's resolved value at
         * that moment.
         */
        public boolean isOuterXml() {
            return readBoolean(resolveOuterXml(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OuterXml");
        }

        @Override
        public Bindings.ActionResult select(String name) {
            return Bindings.Binding.empty();
        }

    }
}
