/*
 * Defines a type factory whose instances register components and return a string that joins the
 * Name and Main attributes with StringSplitter's separator. The factory attaches a Defaults child
 * that supplies Name and Main fallback values. generate runs in a fixed order. It first registers
 * the definition's inline PTBE children with the ComponentRegistry. It then loads each file named
 * by the PTBEsFromFile evaluators. Only after that does it read Name and Main. A file that fails
 * to load fails the current scope and is logged, but the remaining files are still tried.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.ReadOnlyList.RawFragmentList;
import ledata.core.ReadOnlyList.TypedList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.Converter;
import led.util.StringSplitter;
import led.parser.ParseException2;

public class Application extends TypeFactory {

	private DataNode defaults;
	
	public Application() {
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Name=\"Name\" Main=\"Placeholder\"/>");
		}
		catch (ParseException2 ex) {
			ErrorReporter.getReporter().logException(ex);
		}
	}
	
	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		def = def.withChild(defaults);
		Instance ret = new ApplicationInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class ApplicationInstance extends Generator implements Evaluator {
	
		/**
		 * Wraps the definition's PTBE children. It is created once, but it is given the current
		 * scope each time it is fetched.
		 */
		private RawFragmentList ptbeLoader;
		private Object name;
		private TypedList<Evaluator> ptbesFromFile;
		private Object main;
		
		public ApplicationInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		private RawFragmentList getPtbeLoader()    {
			if (ptbeLoader == null) {
				ArrayList<DataNode> children = getDefinition().childrenNamed("PTBE");
				ptbeLoader = new RawFragmentList(this.getRuntime(), children);
			}
			// The context is reset on every call, not only on creation, so registration uses the
			// scope that is current when generate runs.
			ptbeLoader.setContext(getRuntime().getCurrentScope());
			return ptbeLoader;
		}
		
		public DataNode resolveName(ValueConverter conv) {
			if (name == null) {
				name = getAttrObject("Name");
			}
			return resolveSource(name, conv);
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			if ("PTBEsFromFile".equals(name)) {
				List<Object> result = new ArrayList<Object>();
				for (Evaluator var : getPtbesFromFile()) {
					result.add(var);
				}
				return new Binding(result, true);
			}
			else {
				return Binding.empty();
			}
		}
		
		public DataNode getMain(ValueConverter conv) {
			if (main == null) {
				main = getAttrObject("Main");
			}
			return resolveSource(main, conv);
		}
		/**
		 * Registers the inline PTBEs and those from files, then returns Name and Main joined by the separator.
		 */
		@Override
		public DataNode generate() {
			// Inline PTBEs are registered before any PTBE file is loaded.
			ComponentRegistry.getInstance().registerAll(getPtbeLoader());
			
			for (Evaluator item : getPtbesFromFile()) {
				try {
					// Each evaluator's result, read as a string, is the file passed to loadFile.
					String file = item.evaluate().string();
					ComponentRegistry.getInstance().loadFile(file, true);
				}
				catch (Exception x) {
					getRuntime().getCurrentScope().fail("Failed loading PTBEs from " + item);
					ErrorReporter.getReporter().logException(x);
				}
			}
			
			String name = getNameValue();
			String main = getMainValue();
			// For example, Name "App" and Main "Start" give App, then the separator, then Start,
			// as a single string node.
			return DataNode.wrap(name + StringSplitter.separator() + main);
		}
		/**
		 * Get the value of the Name Source.
		 */
		public String getNameValue()    {
			return readString(resolveName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Name");
		}
		/**
		 * Get a List of all PTBEs
		 */
		public TypedList<Evaluator> getPtbesFromFile()    {
			if (ptbesFromFile == null) {
				// Built once from the PTBEsFromFile children and cached. Unlike the PTBE loader,
				// it is not given a fresh scope on each access.
				ArrayList lst = (ArrayList) Converter.toList(getChildren("PTBEsFromFile", true));
				ptbesFromFile = new TypedList<Evaluator>(lst);
			}
			return ptbesFromFile;
		}
		/**
		 * Get the value of the Main Source.
		 */
		public String getMainValue()    {
			return readString(getMain(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Main");
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			ArrayList<Object> ret = new ArrayList<Object>();
			for (Evaluator item : getPtbesFromFile()) {
				ret.add(item);
			}
			return ret;
		}
	}

}
