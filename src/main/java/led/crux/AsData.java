/*
 * Defines a type factory whose instances return a data node, either taken from their own
 * definition or parsed from a string. The attached Defaults child supplies Inline=Y, DataName=Data
 * and ProcessString=N. When Inline is on, the child named by DataName is returned. If
 * ProcessString is also on, that child is first serialised to XML, passed through the scope
 * converter's getString and parsed back. When Inline is off, the Source attribute is resolved to a
 * string and parsed as XML or JSON according to SourceType, which is matched without regard to
 * case. Parse failures fail the current scope instead of throwing.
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

public class AsData extends TypeFactory {

	private DataNode defaults;
	
	public AsData() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Inline=\"Y\" DataName=\"Data\" ProcessString=\"N\"/>");
		}
		catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		def = def.withChild(defaults);
		Instance ret = new AsDataInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class AsDataInstance extends Generator implements Evaluator {
	
		/**
		 * Raw attribute objects. Each is looked up once and then resolved again on every read.
		 */
		private Object source;
		private Object sourceType;
		private Object inline;
		private Object dataName;
		private Object processString;
		
		public AsDataInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		public DataNode getSourceType(ValueConverter conv) {
			if (sourceType == null) {
				sourceType = getAttrObject("SourceType");
			}
			return resolveSource(sourceType, conv);
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			return Binding.empty();
		}
		
		public DataNode getInline(ValueConverter conv) {
			if (inline == null) {
				inline = getAttrObject("Inline");
			}
			return resolveSource(inline, conv);
		}
		
		public DataNode getDataName(ValueConverter conv) {
			if (dataName == null) {
				dataName = getAttrObject("DataName");
			}
			return resolveSource(dataName, conv);
		}
		/**
		 *   Returns data from the definition, or parses the Source as XML or JSON.
		 */
		@Override
		protected DataNode generate() {
			DataNode result = null;
			if (isInline()) {
				String name = getDataNameValue();
				// With the default DataName of Data, a definition holding a <Data> child yields
				// that child.
				result = getDefinition().first(name);
				
				if (isProcessString()) {
					// The node goes out to a string and back so that the scope converter's
					// getString can run over the serialised XML before it is parsed again.
					String str = DataNode.NodeConverter.toXml(result);
					str = getRuntime().getCurrentScope().getConverter().getString(DataNode.wrap(str), null);
					try {
						result = DataNode.NodeFactory.fromXmlString(str);
					}
					catch (ParseException2 ex) {
						// When the processed text does not parse, the scope is failed and result
						// keeps the unprocessed child.
						getRuntime().getCurrentScope().fail("Failed to convert data to string and back. Error = " + ex.getLocalizedMessage());
					}
				}
			}
			else {
				if (source == null) {
					source = getAttrObject("Source");
				}
				// Source is resolved with a null converter, while the other attributes are read
				// with the scope's converter.
				DataNode content = resolveSource(source, null);
				String cs = content.string();
				String ct = getSourceTypeValue();
				
				try {
					// The test ignores case, so a SourceType of "xml" or "Xml" takes this branch
					// too.
					if (ct.equalsIgnoreCase("XML")) {
						return DataNode.NodeFactory.fromXmlString(cs);
					}
					else if (ct.equalsIgnoreCase("JSON")) {
						return DataNode.NodeFactory.fromJsonString(cs);
					}
				}
				catch (ParseException2 ex) {
					getRuntime().getCurrentScope().fail("Failed to convert xml string to data. Error = " + ex.getLocalizedMessage());
				}
				// Reached when SourceType is neither XML nor JSON, or when parsing failed. In both
				// cases a wrapped null is returned instead of an exception.
				result = DataNode.wrap(null);
			}
			return result;
		}
		
		public DataNode getProcessString(ValueConverter conv) {
			if (processString == null) {
				processString = getAttrObject("ProcessString");
			}
			return resolveSource(processString, conv);
		}
		/**
		 * Get the value of the SourceType Source.
		 */
		public String getSourceTypeValue()    {
			return readString(getSourceType(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "SourceType");
		}
		/**
		 * Get the value of the Inline Source.
		 */
		public boolean isInline()    {
			return readBoolean(getInline(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Inline");
		}
		/**
		 * Get the value of the DataName Source.
		 */
		public String getDataNameValue()    {
			return readString(getDataName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "DataName");
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
		/**
		 * Get the value of the ProcessString Source.
		 */
		public boolean isProcessString()    {
			return readBoolean(getProcessString(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ProcessString");
		}
	}

}
