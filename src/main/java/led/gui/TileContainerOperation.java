/*
 * Builds actions that operate on a tile container found by name. The factory adds a Defaults child
 * with AnimationType and a Layer of 0 to each node. Each attribute's raw object is looked up once
 * and cached, but it is resolved through the current scope's converter on every read. execute
 * finds the named TileContainer and, depending on Operation, fades the collection out, fades it
 * in, or sets its tile collection name on the chosen layer. Problems are reported through the
 * scope's fail, and the result is always a null node.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class TileContainerOperation extends TypeFactory
{
	private DataNode defaults;
	
	public TileContainerOperation()
	{
		try
		{
			// Parsed once per factory and shared by every instance it creates; a parse error is
			// logged rather than thrown.
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults AnimationType=\"\" Layer=\"0\"/>");
		}
		catch (ParseException2 ex)
		{
			ErrorReporter.getReporter().logException(ex);
		}

	}
	@Override
	public Context2 instantiate(DataNode node, Context2 context)
	{
		
		// Each instantiated node gets the shared Defaults node as an extra child before the page
		// is built.
		node = node.withChild(defaults);
		Instance page = new TileContainerOperationPage(this, node, context);
		page.init();
		return page;
	}
	
	public static class TileContainerOperationPage extends Action implements Producer
	{
		/**
		 * Raw attribute objects cached after the first getAttrObject call; because resolution
		 * happens per read, the value can follow the current scope while the lookup itself happens
		 * only once.
		 */
		private Object containerName;
		private Object operation;
		private Object animationType;
		private Object tileCollectionName;
		private Object layer;
		
		public TileContainerOperationPage(
			TypeFactory typeFactory, DataNode source, Context2 context)
		{
			super(typeFactory, source, context);
		}

		public String getContainerName()
		{
			return readString(resolveContainerName(this.getRuntime().getCurrentScope().getConverter()),
				this.getRuntime().getCurrentScope().getConverter(), "TileContainerName");
		}
		
		public DataNode resolveContainerName(ValueConverter converter)
		{
			if (containerName == null)
			{
				containerName = getAttrObject("TileContainerName");
			}
			return resolveSource(containerName, converter);
		}
		
		@Override
		public ActionResult select(String name)
		{
			// This action exposes no named sub-objects to bindings.
			return Binding.empty();
		}

		public DataNode resolveLayer(ValueConverter converter)
		{
			if (layer == null)
			{
				layer = getAttrObject("Layer");
			}
			return resolveSource(layer, converter);
		}
		
		public DataNode resolveOperation(ValueConverter converter)
		{
			if (this.operation == null)
			{
				this.operation = this.getAttrObject("Operation");
			}
			return resolveSource(this.operation, converter);
		}
		
		public int getLayer()
		{
			return readInt(resolveLayer(this.getRuntime().getCurrentScope().getConverter()),
				this.getRuntime().getCurrentScope().getConverter(), "Layer");
		}
		
		
		
		public DataNode resolveAnimationType(ValueConverter converter)
		{
			if (this.animationType == null)
			{
				this.animationType = this.getAttrObject("AnimationType");
			}
			return resolveSource(animationType, converter);
		}
		
		public String getOperation()
		{
			return readString(resolveOperation(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Operation");
		}
		public DataNode resolveTileCollectionName(ValueConverter converter)
		{
			if (this.tileCollectionName == null)
			{
				this.tileCollectionName = this.getAttrObject("TileCollectionName");
			}
			return resolveSource(tileCollectionName, converter);
		}
		 
		public String getAnimationType()
		{
			return readString(resolveAnimationType(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "AnimationType");
		}
		
		public String getTileCollectionName()
		{
			return readString(resolveTileCollectionName(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "TileCollectionName");
		}
		
		@Override
		public List<Object> children()
		{
			// A new empty list is returned on each call, so callers can never share or change a
			// children list.
			return new ArrayList<Object>();
		}

		@Override
		public DataNode execute()
		{
			String collectionName = this.getContainerName();
			DataNode result;
			// A null or empty container name ends the action quietly with a null node and no
			// failure report.
			if ((collectionName == null) || (collectionName.isEmpty()))
			{
				result = DataNode.nullNode();
			}
			else
			{
				TileContainer.Instance collection = (TileContainer.Instance)this.getChild2(collectionName);
				if (collection == null)
				{
					// A name that matches no child is reported through the scope's fail, and
					// execution still returns a null node.
					this.getRuntime().getCurrentScope().fail(String.format("Could not find tile container: %s", collectionName));
					result = DataNode.nullNode();
				}
				else
				{
					// The operation and layer are read once, before dispatch, and all three
					// operations use the same layer value.
					String op = this.getOperation();
					int layer = this.getLayer();
					// Operation names match without regard to case, so sendtilesout selects the
					// fade-out branch.
					if (op.equalsIgnoreCase("SendTilesOut"))
					{
						collection.fadeOutCollection(this.getAnimationType(), layer);
						//FadeOutCollection
					}
					else if (op.equalsIgnoreCase("SendTilesIn"))
					{
						collection.fadeInCollection(this.getAnimationType(), layer);
						//FadeInCollection
					}
					else if (op.equalsIgnoreCase("SetTileCollectionName"))
					{
						collection.setTileCollection(this.getTileCollectionName(), layer);
						//SetTileCollection
					}
					else
					{
						// An unrecognised operation is reported, but the method still falls
						// through to return a null node.
						this.getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s", op));
					}

					result = DataNode.nullNode();
				}

			}
			return result;
		}
	}
}
