/*
 * Lookup surface shared by instances and their wrappers: named children, variables, definition,
 * source location.
 */
package ledata.core;

import led.debug.source.SourceLocation;
import led.util.view.NodeView;

public interface Context2 extends NodeView
{
	Context2 findChild(String name, boolean currentOnly);

	Context2 getChild2(String name);

	DataNode getVar(String name);

	DataNode getDefinition();

	SourceLocation getDebugInfo();
}
