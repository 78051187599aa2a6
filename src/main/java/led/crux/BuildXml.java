/*
 * Defines a type factory whose instances build an XML string level by level from data. generate
 * evaluates Root, which defaults to a types.EmptyData source, and turns it into the top element
 * named by TagName. It then calls appendChildren at level 0. Each Level child is an XmlPart. At
 * level n, that part's Nodes are evaluated, and each resulting child becomes an element, named by
 * the part's TagName, under the current element. Recursion then fills level n+1 beneath each new
 * element. Each call pushes a frame of variables from the definition, binds Parent to the current
 * data node and pops the frame when done.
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
import ledata.core.ReadOnlyList.ValueList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.crux.XmlPart.XmlPartInstance;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.Converter;
import led.xml.ElementBuilder;
import led.parser.ParseException2;

public class BuildXml extends TypeFactory {

	private DataNode defaults;
	
	public BuildXml() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults><Root t=\"types.EmptyData\"/></Defaults>");
		}
		catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		def = def.withChild(defaults);
		Instance ret = new BuildXmlInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class BuildXmlInstance extends Generator implements Evaluator {
	
		private Object tagName;
		private Evaluator root;
		private ValueList<XmlPartInstance> levels;
		
		public BuildXmlInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		public DataNode getTagName(ValueConverter conv) {
			if (tagName == null) {
				tagName = getAttrObject("TagName");
			}
			return resolveSource(tagName, conv);
		}
		public void appendChildren(ElementBuilder parent, DataNode parentNode, int level) {
			ValueList<XmlPartInstance> levels = getLevels();
			// The recursion stops once level equals the number of Level parts. With two parts,
			// levels 0 and 1 add elements and level 2 returns at once.
			if (level == levels.size()) return;
			
			XmlPartInstance li = (XmlPartInstance) levels.get(level);
			
			// Run in body context
			generateVars(getDefinition());
			// Parent is declared after generateVars pushes the frame, so it lands in that frame
			// and the Nodes expression below sees the data node of the element being filled.
			getRuntime().getCurrentScope().declareVariable("Parent", parentNode);
			
			// The finally block pops the frame even if building this level throws, which keeps the
			// scope stack balanced for the caller.
			try {
				String tag = li.getTagName();
				// Nodes is evaluated anew on each call, so it reflects the Parent just declared.
				for (Object item : li.getNodes().evaluate().children()) {
					DataNode item2 = DataNode.wrap(item);
					ElementBuilder x2 = DataNode.toBuilder(item2, tag);
					parent.addChild(x2);
					
					// Recursively append the next level
					appendChildren(x2, item2, level+1);
					
					// An element that gained child elements has its text set to empty, so only
					// elements without children keep text.
					if (x2.childCount() > 0) {
						x2.setText("");
					}
				}
			}
			finally {
				// The frame that generateVars pushed must be this instance's.
				if (getRuntime().getCurrentScope().popFrame() != this) {
					getRuntime().getCurrentScope().fail("BaseGUI.setViewStyle did not pop self");
				}
			}
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			if ("Root".equals(name)) {
				return new Binding(getRoot(), false);
			}
			else if ("Level".equals(name)) {
				List<Object> result = new ArrayList<Object>();
				for (XmlPartInstance var : getLevels()) {
					result.add(var);
				}
				return new Binding(result, true);
			}
			else {
				return Binding.empty();
			}
		}
		/**
		 *   Create new xml from Data.
		 */
		@Override
		public DataNode generate() {
			DataNode root = getRootValue();
			ElementBuilder parent = DataNode.toBuilder(root, getTagNameValue());
			this.appendChildren(parent, root, 0);
			String result = null;
			try {
				// A serialisation error fails the scope and is logged, and the returned node then
				// wraps a null string.
				result = parent.toString();
			}
			catch (Exception ex1) {
				getRuntime().getCurrentScope().fail("Failed to build xml");
				ErrorReporter.getReporter().logException(ex1);
			}
			return DataNode.wrap(result);
		}
		/**
		 * Get the value of the TagName Source.
		 */
		public String getTagNameValue()    {
			return readString(getTagName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TagName");
		}
		
		public Evaluator getRoot()    {
			if (root == null) {
				root = getSource("Root");
			}
			return root;
		}
		/**
		 * Get the value of the Root Source.
		 */
		public DataNode getRootValue()    {
			Evaluator src = getRoot();
			if (src == null) {
				throw new RuntimeException("Failed to generate \"Root\" since it is null");
			}
			return src.evaluate();
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			ArrayList<Object> ret = new ArrayList<Object>();
			if (getRoot() != null)
				ret.add(getRoot());
			for (XmlPartInstance item : getLevels()) {
				ret.add(item);
			}
			return ret;
		}
		/**
		 * Get a List of all Levels
		 */
		public ValueList<XmlPartInstance> getLevels()    {
			if (levels == null) {
				// Each Level child is instantiated as led.crux.XmlPart. The list is cached, so the
				// parts are created once per instance.
				ArrayList lst = (ArrayList) Converter.toList(instantiateAll("led.crux.XmlPart", "Level"));
				levels = new ValueList<XmlPartInstance>(lst);
			}
			return levels;
		}
	}

}
