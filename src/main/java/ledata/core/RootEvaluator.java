/*
 * Wraps one fixed definition node as an Evaluator. evaluate returns a non-leaf node unchanged. A
 * leaf's text goes through the current scope's ValueConverter, which replaces %...% references
 * using the variables and the top parameter. Every Context2 lookup returns null, an empty binding
 * or an empty list, so this node exposes no children, variables or debug location.
 */
package ledata.core;

import java.util.ArrayList;
import java.util.List;

import led.debug.source.SourceLocation;
import led.util.view.NodeView;
import led.util.Bindings;

/**
 * Evaluator wrapping a fixed definition node; a leaf node is
 * interpolated in the current scope.
 */
public class RootEvaluator
	implements Evaluator
{
	public RootEvaluator(DataNode expression)
	{
		this.root = expression;
	}

	@Override
	public DataNode evaluate()
	{
		// Resolve the referenced value
		return root.isLeaf() ? DataNode.wrap(ThreadContext.current().getCurrentScope().getConverter().getString(root, null)) : root;
	}

	@Override
	public Context2 findChild(String childId, boolean deep)
	{
		return null;
	}

	@Override
	public Bindings.ActionResult nodeAt(int index)
	{
		return Bindings.Binding.empty();
	}

	@Override
	public Bindings.ActionResult select(String subPath)
	{
		return Bindings.Binding.empty();
	}

	@Override
	public Context2 getChild2(String resolution)
	{
		return null;
	}

	@Override
	public DataNode getVar(String name)
	{
		return null;
	}

	@Override
	public List<Object> children()
	{
		return new ArrayList<Object>();
	}

	@Override
	public DataNode getDefinition()
	{
		// Returns the wrapped node itself, so an ExecutionError's last-instance section prints
		// this expression.
		return root;
	}

	@Override
	public SourceLocation getDebugInfo()
	{
		return null;
	}

	@Override
	public NodeView parent()
	{
		return null;
	}

	@Override
	public boolean isArray()
	{
		return false;
	}

	private DataNode root;
}
