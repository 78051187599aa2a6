/*
 * Base for runtime objects built from a definition node. init reads scope items, variables, params
 * and a global name from the definition. Named children are kept as pending definitions,
 * instantiated on first lookup through findChild and then cached. Variables are looked up through
 * the parent chain, and generateVars pushes a frame of stack variables whose evaluators are cached
 * across calls. The read helpers convert attribute nodes to typed values; when conversion yields
 * null they record a scope failure and return a default.
 */
package ledata.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import led.debug.source.SourceLocation;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.view.NodeView;

public abstract class Instance implements Context2
{
	private DataNode definition;
	protected TypeFactory factory;
	/**
	 * Loaded from the StackVar children on the first generateVars call; the evaluator cache is
	 * created only after that.
	 */
	private ArrayList<DataNode> stackVars = null;
	private Map<String, Evaluator> stackVarCache = null;

	private Context2 parent;
	/**
	 * Either a DataNode or a created child; init sets it, and resolveParams resolves it on each
	 * call.
	 */
	private Object params;

	/**
	 * Leaf data passes through the converter as a string, structured data is returned unchanged,
	 * and an evaluator contributes the first child of its result.
	 */
	public static DataNode resolveSource(Object object, ValueConverter converter)
	{
		DataNode result;
		if(object instanceof DataNode)
		{
			DataNode dataDefinition = (DataNode)object;
			if(dataDefinition.isLeaf())
			{
				if(converter == null)
					result = dataDefinition;
				else
					result = DataNode.wrap(converter.getString(dataDefinition,null));
			}
			else
				result = dataDefinition;
		}
		else if(object instanceof Evaluator)
		{
			result = ((Evaluator)object).evaluate().firstChild();
		}
		else
			throw new RuntimeException("Unkown ISource: " + object.toString());
		return result;
	}

	protected String readString(DataNode data, ValueConverter converter, String gcPropertyName)
	{
		String result;
		if(converter==null)
			result = data.string();
		else
			result = converter.getString(data,null);

		// A null conversion records a scope failure naming the class and property, then falls back
		// to an empty string so callers keep running.
		if(result == null)
		{
			getRuntime().getCurrentScope().fail("null String value for " + this.getClass().getName() + "." + gcPropertyName);
			result="";
		}
		return result;
	}

	public ArrayList<Object> instantiateAll(String type, String gcPropertyName)
	{
		ArrayList<DataNode> definitions = definition.childrenNamed(gcPropertyName);
		ArrayList<Object> result = new ArrayList<>(definitions.size());
		ComponentRegistry registry = ComponentRegistry.getInstance();
		// The type is passed as given, without the led. prefix that createFromDefinition adds.
		for (Object definition : definitions)
			result.add(registry.createByName(type,DataNode.wrap(definition),this));
		return result;
	}

	public ArrayList<Context2> getChildrenOf(String gcPropertyName, DataNode extraData, boolean produce)
	{
		ArrayList<DataNode> definitions = definition.childrenNamed(gcPropertyName);
		ArrayList<Context2> result = new ArrayList<>(definitions.size());

		for (DataNode subDefinition : definitions)
		{
			// The extra node is appended to each sub-definition before it is instantiated.
			if (extraData != null)
				subDefinition = subDefinition.withChild(extraData);
			// When produce is set, each item becomes an evaluator, which may wrap plain data,
			// instead of a created child instance.
			result.add(produce ? createSource(subDefinition) : createChild(subDefinition));
		}
		return result;
	}

	@Override
	public Context2 findChild(String chain,boolean currentOnly)
	{
		// Only the first path segment is resolved here: for a/b/c, a is found locally and b/c is
		// then resolved on it with currentOnly set.
		int i = chain.indexOf("/");
		String name = i>=0 ? chain.substring(0,i) : chain;
		Context2 result = null;
		if (pendingChildren!=null || selfName!=null)
		{
			// A match with this object's own SelfName counts only when the search may go beyond
			// the current level.
			if (selfName!=null && selfName.equals(name) && !currentOnly)
				result = this;

			if (result==null && pendingChildren!=null)
			{
				if (childInstances != null)
					result = childInstances.get(name);

				if (result==null)
				{
					// A pending definition is instantiated once, cached in childInstances and
					// removed from pending, so later lookups reuse the same instance.
					DataNode data = pendingChildren.get(name);
					if (data != null)
					{
						result = createChild(data);
						putChild(name, result);
						pendingChildren.remove(name);
					}
				}
			}

			if (result != null)
			{
				if (i < 0)
					return result;
				else
					return result.findChild(chain.substring(i+1), true);
			}
		}

		// If nothing was found locally, currentOnly stops the search here. Otherwise the root
		// falls back to runtime globals, and any other instance asks its parent with the full
		// chain.
		if (currentOnly)
			result = null;
		else if (parent == null)
		{
			result = getRuntime().getGlobal(name);
			if (result == null)
			{
				// A missing global is recorded as a failure on the current scope instead of
				// thrown.
				getRuntime().getCurrentScope().fail("Failed to find instance \"" + name + "\"");
				result = null;
			}
			else if (i >= 0)
			{
				chain = chain.substring(i + 1);
				result = result.findChild(chain, true);
			}
		}
		else
			result = parent.findChild(chain, currentOnly);
		return result;
	}

	@Override
	public ActionResult nodeAt(int i)
	{
		List<Object> items = children();
		// Negative indices count from the end: with three children, -1 selects index 2.
		if (i < 0)
			i = i+items.size();
		return new Binding(items.get(i),false);
	}

	void cacheSource(String name, Evaluator evaluator)
	{
		// Evaluators are cached only after stackVars has been read, and the map is sized to the
		// variable count.
		if(stackVars!=null)
		{
			if(stackVarCache == null)
				stackVarCache = new HashMap<>(stackVars.size());
			stackVarCache.put(name, evaluator);
		}
	}

	private Map<String, DataNode> pendingChildren;
	private Map<String, Context2> childInstances;

	protected void putScope(String name, DataNode data)
	{
		if (pendingChildren==null)
			pendingChildren = new HashMap<>();
		pendingChildren.put(name,data);
	}

	protected void putChild(String name,Context2 item)
	{
		if (childInstances==null)
			childInstances = new HashMap<>();
		childInstances.put(name,item);
	}
	
	public Instance(TypeFactory factory, DataNode data, Context2 parent)
	{
		this.factory = factory;
		this.definition = data;
		this.parent = parent;


		DataNode xmlFileId = data.first("XML_FILE_ID");
		DataNode xmlLine = data.first("XML_LINE");
		DataNode xmlCol = data.first("XML_COL");


		// A source location is built only when file id, line and column are all present; a line or
		// column that cannot be parsed becomes -1.
		if (!xmlLine.isEmpty() && !xmlCol.isEmpty() && !xmlFileId.isEmpty())
		{
			// A current thread context is needed during construction to obtain the converter.
			ValueConverter converter = getRuntime().getCurrentScope().getConverter();
			int line = converter.getInteger(xmlLine,-1);
			int col = converter.getInteger(xmlCol,-1);
			debugInfo = new SourceLocation(xmlFileId.string(),line,col);
		}
	}

	public ArrayList<Context2> getChildren(String gcPropertyName, boolean produce)
	{
		return getChildrenOf(gcPropertyName, null,produce);
	}

	@Override
	public Context2 getChild2(String name)
	{
		return findChild(name,false);
	}

	private Map<String, DataNode> varDefs;
	public void setVar(String key, DataNode value)
	{
		if (varDefs == null)
			varDefs = new HashMap<>();
		varDefs.put(key, value);
	}

	protected boolean readBoolean(DataNode data,ValueConverter converter,String gcPropertyName)
	{
		boolean result;
		Boolean nullable;
		if(converter == null)
			nullable = ValueConverter.toBoolean(data.string(),null);
		else
			nullable = converter.getBoolean(data,null);

		// On failure this returns false; readInt and readDouble return 0 and readDate returns the
		// epoch.
		if (nullable==null)
		{
			getRuntime().getCurrentScope().fail("null Boolean value for " + this.getClass().getName() + "." + gcPropertyName);
			result = false;
		}
		else
			result = nullable;
		return result;
	}

	protected int readInt(DataNode data,ValueConverter converter,String gcPropertyName)
	{
		int result;
		Integer nullable;
		if(converter == null)
			nullable = ValueConverter.toInteger(data.string(),null);
		else
			nullable = converter.getInteger(data,null);

		if (nullable==null)
		{
			getRuntime().getCurrentScope().fail("null Integer value for " + this.getClass().getName() + "." + gcPropertyName);
			result = 0;
		}
		else
			result = nullable;
		return result;
	}

	@Override
	public DataNode getVar(String key)
	{
		DataNode result = null;
		if (varDefs != null || parent!=null)
		{
			DataNode object = null;
			if (varDefs != null)
				object = varDefs.get(key);
			// A local null, including a key set to null, falls through to the parent; the root
			// returns null for unknown keys.
			result = object != null ? object : parent == null ? null : parent.getVar(key);
		}
		return result;
	}

	protected double readDouble(DataNode data,ValueConverter converter,String gcPropertyName)
	{
		double result;
		Double nullable;
		if(converter == null)
			nullable = ValueConverter.toDouble(data.string(), null);
		else
			nullable = converter.getDouble(data,null);

		if (nullable==null)
		{
			getRuntime().getCurrentScope().fail("null Double value for " + this.getClass().getName() + "." + gcPropertyName);
			result = 0;
		}
		else
			result = nullable;
		return result;
	}

	public Context2 createChild(DataNode data)
	{
		ComponentRegistry registry = ComponentRegistry.getInstance();
		return registry.createFromDefinition(data,this);
	}

	public Evaluator createSource(DataNode object)
	{
		Object oChild = resolveObject(object);
		// A created instance is cast to Evaluator; plain data is wrapped in a RootEvaluator.
		return oChild instanceof Context2 ? (Evaluator)oChild : new RootEvaluator((DataNode)oChild);
	}

	public void removeVar(String key)
	{
		if (varDefs!=null)
			varDefs.remove(key);
	}

	public Object resolveObject(DataNode definition)
	{
		Object result = definition;
		// A node with neither a type nor a name is treated as data, so a definition that has only
		// a file attribute is returned as data here rather than loaded.
		if(definition.first("t")
				.isEmpty() && definition.first("n").isEmpty())
		{
			DataNode node = definition.first("special_tag_for_text");
			// When the node has an XML_LINE entry and a special_tag_for_text child, that child is
			// returned in its place.
			if(!definition.first("XML_LINE").isEmpty() && !node.isEmpty())
				definition = node;
			result = definition;
		}
		else
		{
			result = createChild(definition);
		}
		return result;
	}

	protected Date readDate(DataNode data,ValueConverter converter, String gcPropertyName)
	{
		Date result;
		if(converter == null)
			result = ValueConverter.toDate(data.string(), DateFormatter.getInstance(), null);
		else
			result = converter.getDate(data,null);

		if (result==null)
		{
			getRuntime().getCurrentScope().fail("null Date value for " + this.getClass().getName() + "." + gcPropertyName);
			result = new Date(0L);
		}
		return result;
	}

	public Context2 getChildObject(String key)
	{
		DataNode definition = this.definition.first(key);
		// Returns null when the key is absent rather than creating a child from an empty node.
		return definition.isEmpty() ? null : createChild(definition);
	}

	public Evaluator getSource(String key)
	{
		DataNode arg = definition.first(key);
		return arg.isEmpty() ? null : createSource(arg);
	}

	public void generateVars(DataNode data)
	{
		// Later calls reuse this list even if they pass different data.
		if (stackVars==null)
			stackVars = data.childrenNamed("StackVar");
		int count = stackVars.size();
		// The frame, sized to the StackVar count, is pushed before any variable is evaluated; the
		// caller pops it.
		if (count == 0)
			getRuntime().getCurrentScope().pushFrame(this);
		else
		{
			getRuntime().getCurrentScope().pushFrameAt(this,count);
			int i = 0;
			for (Object definition : stackVars)
			{
				DataNode varData = DataNode.wrap(definition);
				try
				{
					String varName = varData.stringOf("VarName");
					if (varName == null)
					{
						getRuntime().getCurrentScope().fail("Failed to find name in variable. VarData: " + varData.toString());
						// Unnamed variables are skipped without advancing the position counter.
						continue;
					}
					//cache key is the variable name followed by its position
					String cacheKey = varName + i++;
					// With variables x and y the keys are x0 and y1. The first call creates and
					// caches each evaluator; later calls only re-evaluate it.
					Evaluator source = getStackSource(cacheKey);
					if (source == null)
					{
						source = createSource(varData);
						cacheSource(cacheKey,source);
					}
					DataNode value = source.evaluate();
					getRuntime().getCurrentScope().declareVariable(varName,value);
				}
				catch (Exception ex)
				{
					// A failing variable is recorded and logged, and the loop continues with the
					// next one.
					getRuntime().getCurrentScope().fail("generate var failed: " + Converter.describe(ex));
					ErrorReporter.getReporter().logException(ex);

					DataNode.nullNode();
				}
			}
		}
	}

	public Object getAttrObject(String key)
	{
		return resolveObject(definition.first(key));
	}

	public DataNode resolveParams(ValueConverter converter)
	{
		return params == null ? null : resolveSource(params,converter);
	}

	Evaluator getStackSource(String name)
	{
		return stackVarCache==null ? null : stackVarCache.get(name);
	}

	@Override
	public DataNode getDefinition()
	{
		return definition;
	}

	protected SourceLocation debugInfo = null;

	@Override
	public SourceLocation getDebugInfo()
	{
		return debugInfo;
	}

	private String selfName = null;
	protected String uiTag = null;

	@Override
	public NodeView parent()
	{
		return parent;
	}

	@Override
	public boolean isArray()
	{
		return false;
	}

	@Override
	public ActionResult select(String name)
	{
		return Binding.empty();
	}

	@Override
	public List<Object> children()
	{
		return new ArrayList<>();
	}

	/**
	 * Scope items are registered before Var children are evaluated, so lookups made while
	 * evaluating vars can see them.
	 */
	public void init()
	{
		selfName = definition.stringOf("SelfName");
		uiTag = definition.stringOf("UITAG");
		for (Object child : definition.childrenNamed("ScopeItem"))
		{
			DataNode data = DataNode.wrap(child);
			String itemName = data.stringOf("ScopeName");
			if (itemName == null)
				getRuntime().getCurrentScope().fail("Scope item with no name. Item: " + data.toString());
			// An item without a name is still stored, under a null key, after the failure is
			// recorded.
			putScope(itemName, data);
		}

		for (Object varRef : definition.childrenNamed("Var"))
		{
			DataNode varData = DataNode.wrap(varRef);
			Evaluator source = createSource(varData);
			// Vars are evaluated once here and stored as values, with the null node passed as the
			// fallback.
			DataNode value = getRuntime().getCurrentScope().evaluateEvaluator(source, DataNode.nullNode());
			setVar(varData.stringOf("VarName"), value);
		}

		DataNode paramsNode = definition.first("params");
		if (paramsNode.isEmpty())
			params = null;
		else
			params = resolveObject(paramsNode);

		DataNode globalNode = definition.first("global");
		if (!globalNode.isEmpty())
		{
			String override = definition.stringOf("globalOverride");
			// The override flag is true whenever globalOverride is present, whatever its value.
			getRuntime().setGlobal(globalNode.string(), this,override!=null);
		}
	}

	public TypeFactory getFactory()
	{
		return factory;
	}

	public ThreadContext getRuntime()
	{
		return ThreadContext.current();
	}

	/**
	 * The return value tells the caller whether a param was pushed, so it pops exactly once.
	 */
	public boolean applyParams()
	{
		DataNode result = resolveParams(getRuntime().getCurrentScope().getConverter());
		if (result != null)
			getRuntime().getCurrentScope().pushParam(result);
		return (result!=null);
	}

	@Override
	public String toString()
	{
		return getClass().getName()+": "+getDefinition().toString();
	}
}
