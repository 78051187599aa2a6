/*
 * Serializes the Source value to text, optionally wrapping it in a named root element and renaming
 * its children. With MainTag set, generate builds an ElementBuilder under that tag, renames each
 * direct child to InnerTag when InnerTag is set, and formats the result according to AddNewLines.
 * With MainTag empty it returns a leaf's string form or the node's XML. Defaults set both tags to
 * an empty string, AddNewLines to False and Source to crux.AsInput; Source is the only child and
 * the only bound slot.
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
import led.xml.ElementBuilder;
import led.parser.ParseException2;

/**
 * <Type t="crux.ToXml"
 *       InnerTag=""
 *       AddNewLines="False"
 *       MainTag=""/>
 *
 * Attributes:
 * InnerTag (string)
 * AddNewLines (bool)
 * MainTag (string)
 *
 * TypeSlots:
 * Source (crux.AsInput)
 *
 * Base classes: <b>Generator</b>
 *
 */
public class ToXml extends TypeFactory {

    @Override
    public Context2 instantiate(DataNode instructionData, Context2 parent) {
        DataNode defaultedData = instructionData.withChild(defaults);
        Instance result = new ToXmlInstance(this, defaultedData, parent);
        result.init();
        return result;
    }

    public ToXml() {
        try {
            this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults InnerTag=\"\" AddNewLines=\"False\" MainTag=\"\"><Source t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 ex) {
            ErrorReporter.getReporter().logException(ex);
        }
    }

    private DataNode defaults;

    public static class ToXmlInstance extends Generator implements Evaluator {

        public ToXmlInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
            super(factory, instructionData, parent);
        }

        @Override
        public DataNode generate() {
            // Source is evaluated before the attributes are read, and each attribute is read once
            // per generate call.
            DataNode value = getSourceValue();
            String mainTag = this.getMainTag();
            String innerTag = this.getInnerTag();
            boolean newLines = this.isAddNewLines();
            String outputValue;
            // MainTag decides the branch; InnerTag and AddNewLines only matter when MainTag is
            // set.
            if (!mainTag.isEmpty()) {
                // a single child is unwrapped unless its children are to be retagged
                DataNode data = (value.size() == 1 && innerTag.isEmpty()) ? value.child(0) : value;
                ElementBuilder builder = DataNode.toBuilder(data, mainTag);
                if (!innerTag.isEmpty()) {
                    // Only the builder's direct children are renamed: with InnerTag "Item" and
                    // three children, all three become Item and their own descendants keep their
                    // names.
                    for (int i = 0; i < builder.childCount(); i++) {
                        builder.getChildAt(i).setName(innerTag);
                    }
                }
                // AddNewLines true uses the builder's toString; false calls format with an empty
                // string and false as its arguments.
                outputValue = newLines ? builder.toString() : builder.format("", false);
            } else {
                // Without MainTag a leaf becomes its converter string, while any non-leaf node is
                // written out with DataNode.NodeConverter.toXml.
                if (value.isLeaf()) {
                    outputValue = getRuntime().getCurrentScope().getConverter().getString(value, null);
                } else {
                    outputValue = DataNode.NodeConverter.toXml(value);
                }
            }

            return DataNode.wrap(outputValue);
        }

        private Evaluator sourceNode;

        public Evaluator getSourceNode() {
            if (this.sourceNode == null) {
                this.sourceNode = this.getSource("Source");
            }
            return this.sourceNode;
        }

        public DataNode getSourceValue() {
            Evaluator node = getSourceNode();
            if (node == null) {
                throw new RuntimeException("Failed to generate \"Source\" since it is null");
            }
            return node.evaluate();
        }

        /**
         * Each tag attribute caches only its raw object; the strings are resolved again with the
         * current converter on every generate.
         */
        private Object mainTagKey;

        public DataNode resolveMainTag(ValueConverter converter) {
            if (mainTagKey == null) {
                mainTagKey = this.getAttrObject("MainTag");
            }
            return this.resolveSource(mainTagKey, converter);
        }

        public String getMainTag() {
            return readString(resolveMainTag(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "MainTag");
        }

        private Object innerTagKey;

        public DataNode resolveInnerTag(ValueConverter converter) {
            if (innerTagKey == null) {
                innerTagKey = this.getAttrObject("InnerTag");
            }
            return this.resolveSource(innerTagKey, converter);
        }

        public String getInnerTag() {
            return readString(resolveInnerTag(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "InnerTag");
        }

        private Object addNewLinesKey;

        public DataNode resolveAddNewLines(ValueConverter converter) {
            if (addNewLinesKey == null) {
                addNewLinesKey = this.getAttrObject("AddNewLines");
            }
            return this.resolveSource(addNewLinesKey, converter);
        }

        public boolean isAddNewLines() {
            return readBoolean(resolveAddNewLines(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AddNewLines");
        }

        @Override
        public java.util.List<Object> children() {
            java.util.ArrayList<Object> result = new java.util.ArrayList<>();
            if (this.getSourceNode() != null) {
                result.add(this.getSourceNode());
            }
            return result;
        }

        @Override
        public Bindings.ActionResult select(String name) {
            return "Source".equals(name) ? new Bindings.Binding(this.getSourceNode(), false) : Bindings.Binding.empty();
        }

    }
}
