package led.util;

import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.view.NodeView;

/**
 * Resolves a '/'-separated path over NodeViews, one member name a step.
 */
public final class PathResolver
{
	private PathResolver()
	{
	}

	/**
	 * Every step selects its name on each node reached so far; a list result, or an array node,
	 * fans out over its items. A ".." step goes to the parent. A "$" step is selected on the scope
	 * when one is given.
	 */
	public static ActionResult resolve(NodeView scope, NodeView start, String path)
	{
		List<Object> current = new ArrayList<>();
		current.add(start);
		// Leading, trailing and doubled slashes give empty steps, which are skipped.
		for (String step : path.split("/"))
		{
			if (step.isEmpty())
				continue;
			List<Object> next = new ArrayList<>();
			for (Object item : current)
			{
				// A "$" step reads the scope once for each item reached. For other steps, plain
				// values reached earlier are dropped, as they have no members.
				NodeView node = scope != null && step.startsWith("$") ? scope : item instanceof NodeView ? (NodeView) item : null;
				if (node == null)
					continue;
				if ("..".equals(step))
				{
					// At a node without a parent, ".." ends that branch.
					if (node.parent() != null)
						next.add(node.parent());
					continue;
				}
				ActionResult result = node.select(step);
				if (result.isMissing())
					continue;
				for (Object value : result.list())
				{
					// An array node is replaced by its items, so the next step works on each item.
					if (value instanceof NodeView && ((NodeView) value).isArray())
						next.addAll(((NodeView) value).children());
					else
						next.add(value);
				}
			}
			current = next;
		}
		if (current.isEmpty())
			return Binding.empty();
		// One result gives a single binding, more give a list binding: "a/b" over two a's, each
		// with one b, gives a list of two.
		return current.size() == 1 ? new Binding(current.get(0), false) : new Binding(current, true);
	}
}
