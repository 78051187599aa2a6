package ledata.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import led.util.Bindings;

/**
 * Type factory that builds a component by filling an Example template with values taken from a
 * PTBE node.
 */
public class LedPTByExampleGC extends TypeFactory
{
	private DataNode definition;
	private DataNode defaults;
	private List<String> nullableFields;
	private List<String> arrayFields;

	public LedPTByExampleGC(DataNode definition)
	{
		super();

		this.definition = definition;
		nullableFields = new ArrayList<String>();
		arrayFields = new ArrayList<String>();
		for (DataNode field : definition.childrenNamed("Field"))
		{
			// AllowNull and IsArray default to false when absent or unrecognised.
			if (ValueConverter.toBoolean(field.stringOf("AllowNull"), false))
				nullableFields.add(field.stringOf("Name"));

			if (ValueConverter.toBoolean(field.stringOf("IsArray"), false))
				arrayFields.add(field.stringOf("Name"));
		}

		defaults = definition.first("Defaults");
		// An empty Defaults section is stored as null, so later code tests only for null.
		if (defaults.isEmpty())
		{
			defaults = null;
		}
	}

	/**
	 * This class represents the result of a recursive node resolving.
	 */
	private class ResolvedValue
	{
		/**
		 * Set when the field, or a field in the child nodes,
		 * has been resolved to some value.
		 */
		public boolean found = false;

		/**
		 * Set when a field directive has been resolved from the PTBE;
		 * the enclosing node is then replaced by the resolved value.
		 */
		public boolean terminal = false;

		/**
		 * The resolved value of a node.
		 */
		public DataNode node = null;


		/**
		 * Constructs the result object with all parameters initialized.
		 */
		public ResolvedValue(DataNode node, boolean found, boolean terminal)
		{
			this.found = found;
			this.node = node;
			this.terminal = terminal;
		}
	}

	/**
	 * Recursively resolves the field directives in the node against the PTBE values.
	 * @return the result of the resolving.
	 */
	private ResolvedValue resolveField(DataNode node, DataNode ptBE, boolean root, Set<String> fields)
	{
		Bindings.ActionResult r;

		ResolvedValue res;

		// Leaves carry no directive and are returned unchanged, marked not found.
		if (node.isLeaf())
		{
			res = new ResolvedValue(node, false, false);
		}
		else
		if (node instanceof DataNode.ListNode)
		{
			final DataNode.ListStore resultNode = new DataNode.ListStore(node.tagName());
			final List<DataNode> target = resultNode.list();
			ResolvedValue nestedResult;
			boolean passed = false, found = false;
			for (Object nestedNode : node.children())
			{
				nestedResult = resolveField((DataNode) nestedNode, ptBE, false, fields);
				// A single-element list whose element is a field directive collapses to the
				// resolved value itself.
				if (nestedResult.terminal && node.size() == 1)
				{
					return new ResolvedValue(nestedResult.node, true, false);
				}

				found = found || nestedResult.found;

				if (nestedResult.node != null)
				{
					target.add(nestedResult.node);
				}
				else
				{
					// A null child result is dropped from the copy; passed records that something
					// was dropped.
					passed = true;
				}
			}

			// A one-element list whose only element resolved to nothing resolves to nothing as
			// well.
			if (found && passed && node.size() == 1)
			{
				res = new ResolvedValue(null, true, false);
			}
			else
			{
				// The original node is reused when nothing below it was resolved, avoiding a copy.
				res = new ResolvedValue(found ? resultNode : node, found, false);
			}
		}
		else
		{
			final DataNode directive = node.first("field");
			if (directive.isEmpty())
			{
				// first we resolve the nested nodes
				final DataNode.MutableMapNode resultNode = new DataNode.MutableMapNode(node.tagName());
				final Set<String> keys = node.keys();
				ResolvedValue nestedResult;
				boolean found = false;
				for (String key : keys)
				{
					nestedResult = resolveField((DataNode) node.select(key).get(), ptBE, false, fields);
					// A terminal child means this map was a field directive wrapper, so the map is
					// replaced by the value.
					if (nestedResult.terminal)
					{
						return new ResolvedValue(nestedResult.node, true, false);
					}

					found = found || nestedResult.found;

					if (nestedResult.node != null)
					{
						resultNode.append(key, nestedResult.node);
					}
				}

				// second we overlay it with the fields which are in PTBE, but not in the path
				if (root)
				{
					// These bookkeeping keys are never copied from the PTBE into the result.
					fields.add("t");
					fields.add("XML_LINE");
					fields.add("XML_COL");
					fields.add("XML_FILE_ID");
					for (String field : ptBE.keys())
					{
						if (!fields.contains(field))
							resultNode.put(field, DataNode.wrap(ptBE.childrenNamed(field)));
					}
				}

				if (root || found)
				{
					res = new ResolvedValue(resultNode, true, false);
				}
				else
				{
					res = new ResolvedValue(node, false, false);
				}
			}
			else
			{
				// The directive text names the PTBE key; recording it keeps the root overlay from
				// copying it twice.
				String key = directive.string();
				fields.add(key);
				r = ptBE.select(key);
				if (r.isMissing())
				{
					// A missing value is allowed only for AllowNull fields, using Defaults when
					// one is present; otherwise resolution fails.
					if (nullableFields.contains(key))
					{
						if (defaults == null)
						{
							res = new ResolvedValue(null, true, false);
						}
						else
						{
							r = defaults.select(key);
							if (r.isMissing())
								res = new ResolvedValue(null, true, false);
							else
								res = new ResolvedValue((DataNode) r.get(), true, false);
						}
					}
					else
					{
						String s = "null value for \"" + key + "\" for PTBE \"" + ptBE.stringOf("t") + "\"";
						throw new RuntimeException(s);
					}
				}
				else
				if (r.isList())
				{
					// A list-valued selection resolves to all values for the key, wrapped in one
					// node, and counts as found and terminal.
					res = new ResolvedValue(DataNode.wrap(ptBE.childrenNamed(key)), true, true);
				}
				else
				{
					final DataNode resultNode = (DataNode) r.get();
					// Non-array fields unwrap to their first child, e.g. a single "Name" child
					// becomes the value itself; array fields keep the whole node.
					res = new ResolvedValue(!arrayFields.contains(key) && resultNode.size() > 0 ? resultNode.child(0) : resultNode, true, true);
				}
			}
		}

		return res;
	}

	/**
	 * Resolves the example definition against the given PTBE values.
	 */
	private DataNode resolveValue (DataNode definition, DataNode ptBE)
	{
		ResolvedValue result = resolveField(definition, ptBE, true, new HashSet<String>());
		return result.node;
	}

	public String getName()
	{
		return definition.stringOf("FullName");
	}

	@Override
	public Context2 instantiate(DataNode data, Context2 instance)
	{
		// Defaults are attached to the data so the directives can also see them.
		if (defaults != null)
			data = data.withChild(defaults);

		DataNode example = definition.first("Example");

		// we get the value for the node from the data according to the example.
		DataNode value = resolveValue(example, data);

		// Extra child definitions of the data are carried over onto the resolved value.
		List<DataNode> localDefs = data.childrenView();
		if (localDefs != null)
			value = value.withChildren(localDefs);
		return ComponentRegistry.getInstance().createFromDefinition(value, instance);
	}
}
