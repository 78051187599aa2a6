/*
 * Base for factories that build a Context2 from a definition and a parent.
 */
package ledata.core;

import java.util.List;

public abstract class TypeFactory
{
	public void addDefaults(List<DataNode> components)
	{
		;
	}

	public abstract Context2 instantiate(DataNode data, Context2 parent);
}
