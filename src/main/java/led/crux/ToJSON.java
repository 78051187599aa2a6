/*
 * Converts the value of the Source slot into a JSON string. generate evaluates Source and
 * DataTypes, reads the ExportString flag and hands all three to
 * DataNode.NodeConverter.toJsonString, wrapping the returned string. The factory merges a Defaults
 * node so ExportString is "Y" and DataTypes is a types.EmptyData when the instruction data gives
 * neither. Source and DataTypes are looked up once and cached; children and select expose both,
 * while ExportString stays an attribute.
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
 * <Type t="crux.ToJSON"
 *       ExportString="Y"/>
 *
 * Attributes:
 * ExportString (bool ["Y"])
 *
 * TypeSlots:
 * Source
 * DataTypes (types.EmptyData)
 *
 * Base classes: <b>Generator</b>
 *
 */
public class ToJSON extends TypeFactory {

	public Context2 instantiate(DataNode instructionData, Context2 parent) {
		// withChild adds the Defaults node to the instruction data before the instance is built,
		// which is how the ExportString and DataTypes defaults reach it.
		DataNode defaultedData = instructionData.withChild(defaults);
		Instance result = new ToJSONInstance(this, defaultedData, parent);
		result.init();
		return result;
	}

	public ToJSON(){
		try {
			// If parsing fails the exception is logged and defaults stays unset.
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults ExportString=\"Y\"><DataTypes t=\"types.EmptyData\"/></Defaults>");
		} catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}

	private DataNode defaults;
	public static class ToJSONInstance extends Generator implements Evaluator {

		public ToJSONInstance(TypeFactory factory, DataNode instructionData, Context2 parent) {
			super(factory, instructionData, parent);
		}

		public DataNode generate() {
                    // The output comes from toJsonString, which is given the
                    // DataTypes value and the ExportString flag.
                    return DataNode.wrap(DataNode.NodeConverter.toJsonString(this.getSourceValue(), this.getDataTypesValue(), this.isExportString()));
                };

		private Evaluator sourceNode;
		public Evaluator getSourceNode() {
			if (this.sourceNode == null) {
				this.sourceNode = this.getSource("Source");
			}
			return this.sourceNode;
		}

		public DataNode getSourceValue() {
			Evaluator node = getSourceNode();
			// Source has no default, so instruction data without it makes generate fail here with
			// a RuntimeException.
			if (node == null) {
                            throw new RuntimeException("Failed to generate \"Source\" since it is null");
                        }
			return node.evaluate();
		}

		/**
		 * Only the raw ExportString attribute object is cached; isExportString resolves and
		 * converts it again on each call, and a null lookup is retried.
		 */
		private Object exportStringKey;
		public DataNode resolveExportString(ValueConverter converter) {
			if (exportStringKey == null) {
				exportStringKey = this.getAttrObject("ExportString");
			}
			return this.resolveSource(exportStringKey, converter);
		}

		public boolean isExportString(){
			return readBoolean(resolveExportString(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ExportString");
		}

		public java.util.List<Object> children() {
			java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
			if (getSourceNode() != null) {
				result.add(getSourceNode());
			}
			if (getDataTypesNode() != null) {
				result.add(getDataTypesNode());
			}
			return result;
		}

		public Bindings.ActionResult select(String name) {
			Bindings.Binding result;
			if ("Source".equals(name)) {
				result = new Bindings.Binding(this.getSourceNode(), false);
			} else if ("DataTypes".equals(name)) {
				result = new Bindings.Binding(this.getDataTypesNode(), false);
			} else {
				result = Bindings.Binding.empty();
			}
			return result;
		}

		private Evaluator dataTypesNode;
		public Evaluator getDataTypesNode() {
			if (this.dataTypesNode == null) {
				this.dataTypesNode = this.getSource("DataTypes");
			}
			return this.dataTypesNode;
		}

		public DataNode getDataTypesValue() {
			Evaluator node = getDataTypesNode();
			// Because DataTypes defaults to types.EmptyData, this is reached only when the slot
			// still resolves to no evaluator.
			if (node == null) {
                            throw new RuntimeException("Failed to generate \"DataTypes\" since it is null");
                        }
			return node.evaluate();
		}

	}
}
