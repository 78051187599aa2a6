/*
 * Builds tile-collection pages that gather their tile views, tile groups, an arrangement and an
 * optional show listener from child nodes. Each of these is loaded on first use and cached in a
 * field until release clears the caches. The page has no view of its own: createView uses the
 * arrangement's view, sized to fill its parent. attach and detachFromContainer move that one view
 * between tile containers, and each attach fires the show listener. select and children expose the
 * same cached objects to the surrounding data layer.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.logging.AppLogger;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class TileCollection extends BaseGUI
{
	
	@Override
	public Context2 instantiate(DataNode source, Context2 context)
	{
		// addDefaults may add default child nodes; only when it adds at least one is source
		// replaced by a copy carrying them, otherwise the original node is used as given.
		List<DataNode> children = new ArrayList<DataNode>();
		this.addDefaults(children);
		if (children.size() != 0)
			source = source.withChildren(children);
		
		TileCollectionPage page = new TileCollectionPage(this, source, context);
		// The page is initialised before it is returned, so callers always receive an initialised
		// instance.
		page.init();
		return page;
	}
	
	public static class TileCollectionPage extends BaseGUI.ViewInstance
	{
		ArrayList<ReadOnlyList.ValueList<TileGroup.TileGroupPage>> groupList;
		/**
		 * Lazy caches: null means not loaded yet, and release sets them back to null so the next
		 * getter call loads them again.
		 */
		private ReadOnlyList.ValueList<TileView.Instance> tileViews;
		private ReadOnlyList.ValueList<TileGroup.TileGroupPage> tileGroups;
		private PageItem arrangement;
		private Producer collectionShowListener;
		/**
		 * Set by createView to the arrangement whose view serves as this page's view; release uses
		 * it to free that arrangement.
		 */
		PageItem currentArrangement = null;
		
		public TileCollectionPage(
				TypeFactory typeFactory, DataNode source, Context2 context)
		{
			super(typeFactory, source, context);
		}
		
		public ReadOnlyList.ValueList<TileView.Instance> getTileViews()
		{
			if (tileViews == null)
			{
				// Instantiates every child found for type led.gui.TileView under the name Tile and
				// casts the result; this happens once, and later calls return the same wrapped
				// list until release.
				ArrayList<TileView.Instance> temp = led.util.Converter.cast(this.instantiateAll("led.gui.TileView", "Tile"));
				
				tileViews = new ReadOnlyList.ValueList<TileView.Instance>(temp);
			}
			return tileViews;
		}
		
		
		/**
		 * Attaches to the container, creating the view on first use and
		 * re-adding the existing view otherwise.
		 */
		void attach(TileContainer.Instance container)
		{
			if (this.view == null)
			{
				// First attach: the view does not exist yet, so attachTo builds it and places it
				// in the container's ViewGroup.
				attachTo(container, container.getContainer());
			}
			else
			{
				// Later attaches reuse the view kept from the first one, so parentItem and
				// container are set by hand and the view is added back to the new container.
				this.parentItem = container;
				this.container = container.getContainer();
				this.container.addView(view);
			}
			
			// The listener fires after the view is in place, on every attach and not only the
			// first; with no OnCollectionWillShow child nothing fires.
			Producer v = this.getCollectionShowListener();
			if (v != null)
			{
				v.produce();
			}
		}
		
		@Override
		public void doInit(PageItem parent, ViewGroup root)
		{
			//Initialise the views
			ReadOnlyList.ValueList<TileView.Instance> instances = this.getTileViews();
			for (int i=0; i<instances.size(); i++)
			{
				TileView.Instance item = instances.get(i);
				if (item != null)
				{
					// Each tile receives this collection and its list position, so the third tile
					// gets index 2. This runs before super.doInit, so tiles already carry their
					// source when the base initialisation runs.
					item.setTileSource(this, i);
				}
				else
				{
					// A null entry is logged and skipped, and the other tiles keep indices equal
					// to their list positions.
					AppLogger.getInstance().error(TileCollection.class.getSimpleName(), "Something wierd happened");
				}
			}
			
			
			super.doInit(parent, root);
		}
		
		@Override
		public ActionResult select(String name)
		{
			Binding results;
			if ("Tile".equals(name))
			{
				ArrayList<Object> objects = new ArrayList<Object>();
				// The two list results are copied into a fresh list and marked with true, while
				// the arrangement and listener bindings pass false; any other name gives
				// Binding.empty().
				for (Object o : this.getTileViews())
				{
					objects.add(o);
				}
				
				results = new Binding(objects, true);
			}
			else if ("TileGroup".equals(name))
			{
				ArrayList<Object> objects = new ArrayList<Object>();
				for (Object o : this.getTileGroups())
				{
					objects.add(o);
				}
				
				results = new Binding(objects, true);
			}
			else if ("TileArrangement".equals(name))
			{
				results = new Binding(this.getArrangement(), false);
			}
			else if("OnCollectionWillShow".equals(name))
			{
				results = new Binding(this.getCollectionShowListener(), false);
			}
			else
				results = Binding.empty();
			
			return results;
		}
		
		@Override
		public boolean addPhaseListener(Appearable sender)
		{
			return addListener(sender);
		}
		
		public ReadOnlyList.ValueList<TileGroup.TileGroupPage> getTileGroups()
		{
			if (tileGroups == null)
			{
				ArrayList<TileGroup.TileGroupPage> temp = led.util.Converter.cast(this.instantiateAll("led.gui.TileGroup", "TileGroup"));
				// Same lazy pattern as getTileViews, using type led.gui.TileGroup and the child
				// name TileGroup.
				tileGroups = new ReadOnlyList.ValueList(temp);
			}
			return tileGroups;
		}
		
		
		@Override
		public boolean removePhaseListener(Appearable sender)
		{
			return removeListener(sender);
		}
		
		public PageItem getArrangement()
		{
			if (arrangement == null)
			{
				// A missing child leaves the field null, so the lookup is repeated on every later
				// call.
				arrangement = (PageItem)getChildObject("TileArrangement");
			}
			return arrangement;
		}
		
		public Producer getCollectionShowListener()
		{
			if (collectionShowListener == null)
			{
				collectionShowListener = (Producer)getChildObject("OnCollectionWillShow");
			}
			return collectionShowListener;
		}
		
		@Override
		protected View createView()
		{
			this.currentArrangement = this.getArrangement();
			// The arrangement is attached with this page as parent and no container; its view is
			// then sized MATCH_PARENT in both directions and returned as this page's view.
			this.currentArrangement.attachTo(this, null);
			currentArrangement.getView().setLayoutParams(
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			return currentArrangement.getView();
		}

		@Override
		public List<Object> children()
		{
			ArrayList<Object> children = new ArrayList<Object>();

            // The order is tiles, then groups, then the arrangement and listener when present;
            // calling the getters here can trigger their lazy loading.
            for (Object obj : this.getTileViews())
            {
                children.add(obj);
            }

            for (Object obj : this.getTileGroups())
            {
                children.add(obj);
            }

            if (this.getArrangement() != null)
            {
                children.add(this.getArrangement());
            }

            if (this.getCollectionShowListener() != null)
            {
                children.add(this.getCollectionShowListener());
            }

            return children;
		}
		
		

		@Override
		public void release()
		{
			// Release before createView, or a second release, has nothing in
			// currentArrangement to release.
			if (currentArrangement != null)
				currentArrangement.release();
			currentArrangement=null;
			groupList=null;
			tileViews = null;
			tileGroups = null;
			arrangement = null;
			collectionShowListener = null;
			// The base release runs last, after this page's own references have been dropped.
			super.release();
		}

		@Override
		void onPrepare()
		{
			// Refreshes the arrangement's content before the page is shown.
			this.getArrangement().updateViewContent();
		}
		
		@Override
		public void applyStyle()
		{
			// Before init has run, no tiles have been set up, so there is nothing to style.
			if (initialized)
			{
				ReadOnlyList.ValueList<TileView.Instance> instances = this.getTileViews();
				for (int i = 0; i < instances.size(); i++)
				{
					TileView.Instance item = instances.get(i);
					// Each tile reapplies its view style; the index loop matches the order used in
					// doInit.
					item.setViewStyle();
				}
			}
		}

		/**
		 * Removes the view from its tile container and clears the pressed
		 * state of every tile view.
		 */
		void detachFromContainer()
		{
			// Call this only while attached, because container is read here before it is cleared.
			// The view itself stays in this.view so a later attach can add it back instead of
			// rebuilding it.
			parentItem = null;
			container.removeView(this.view);
			this.container = null;
			
			ReadOnlyList.ValueList<TileView.Instance> instances = this.getTileViews();
			for (int i = 0; i < instances.size(); i++)
			{
				TileView.Instance item = instances.get(i);
				// Clearing the inverted state means no tile still looks pressed when the
				// collection is shown again.
				item.setInverted(false);
			}
		
		}
	}
}
