/*
 * Creates and initialises TileGroupPage instances, as requested by
 * TileCollectionPage.getTileGroups. Each page keeps its source node but exposes no selectable
 * names and no children.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class TileGroup extends TypeFactory
{
	
	@Override
	public Context2 instantiate(DataNode source, Context2 context)
	{
		TileGroupPage page = new TileGroupPage(this, source, context);
		page.init();
		return page;
	}
	
	public static class TileGroupPage extends Instance
	{
		
		public TileGroupPage(
				TypeFactory typeFactory, DataNode source, Context2 context)
		{
			super(typeFactory, source, context);
		}
		
		@Override
		public ActionResult select(String name)
		{
			// Every name yields an empty binding.
			return Binding.empty();
		}

		@Override
		public List<Object> children()
		{
			return new ArrayList<Object>();
		}
	}
}
