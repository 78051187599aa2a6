package led.util.view;

import java.util.List;

import led.util.Bindings.ActionResult;

/**
 * A node that can be navigated: members by name, items by position, its children and its parent.
 */
public interface NodeView
{
	/** The item at a position; a negative index counts from the end. */
	ActionResult nodeAt(int index);

	/** The member of that name, or an empty binding. */
	ActionResult select(String name);

	List<Object> children();

	/**
	 * Null at the root; PathResolver stops a ".." step there.
	 */
	NodeView parent();

	boolean isArray();
}
