/*
 * Wraps a created instance to log its results. Every Context2 and NodeView call is forwarded to
 * the inner instance. evaluate and produce cast the inner instance to Evaluator or Producer, call
 * trace first when the traced flag is set, and log the label followed by the result when a label
 * is given.
 */
package ledata.core;

import java.util.List;

import led.debug.source.SourceLocation;
import led.util.Bindings.ActionResult;
import led.util.view.NodeView;

public class TracedSource implements Producer,Evaluator
{
	private Context2 inner;
	/**
	 * Null disables result logging; an empty label still logs the bare result.
	 */
	private String label;
	private boolean traced;

	public TracedSource(Context2 inner, String label, boolean traced)
	{
		this.inner = inner;
		this.label = label;
		this.traced = traced;
	}

	private void trace()
	{
	}

	@Override
	public DataNode evaluate()
	{
		if(traced)
			trace();
		DataNode result = ((Evaluator)inner).evaluate();
		if(label!=null)
		{
			// A null result is logged as (null) instead of failing on toString.
			String val = result != null ? result.toString() : "(null)";
			ErrorReporter.getReporter().logInfo(label+val+'\n');
		}
		return result;
	}

	@Override
	public Context2 findChild(String chain, boolean currentOnly)
	{
		return inner.findChild(chain,currentOnly);
	}

	@Override
	public ActionResult nodeAt(int i)
	{
		return inner.nodeAt(i);
	}

	@Override
	public ActionResult select(String itemName)
	{
		return inner.select(itemName);
	}

	@Override
	public Context2 getChild2(String name)
	{
		return inner.getChild2(name);
	}

	@Override
	public DataNode getVar(String key)
	{
		return inner.getVar(key);
	}

	@Override
	public List<Object> children()
	{
		return inner.children();
	}

	@Override
	public DataNode getDefinition()
	{
		return inner.getDefinition();
	}

	@Override
	public SourceLocation getDebugInfo()
	{
		return inner.getDebugInfo();
	}

	@Override
	public DataNode produce()
	{
		if(traced)
			trace();
		// The inner instance must implement Producer; otherwise the cast throws
		// ClassCastException.
		DataNode result = ((Producer)inner).produce();
		if(label!=null)
		{
			String val = result != null ? result.toString() : "(null)";
			ErrorReporter.getReporter().logInfo(label+val+'\n');
		}
		return result;
	}

	@Override
	public NodeView parent()
	{
		return inner.parent();
	}

	@Override
	public boolean isArray()
	{
		return inner.isArray();
	}
}
