/*
 * Builds a view that cycles through named child views on a timer, fading each new one in under an
 * optional colored overlay. The factory merges its defaults with those of BaseGUI and creates a
 * Cycler. During doInit the Cycler starts a repeating timer whose ticks run advance on the UI
 * thread inside a runtime call, adds a full-size overlay layer, applies the overlay color and runs
 * the OnLoad action. setViewNames supplies the comma-separated names. advance then attaches each
 * named child on first use, keeps it in views for release, and steps a wrapping index through the
 * names.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.android.GuiGlobals;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

/// <summary>Shows named child views one after another.</summary>
public class AnimatedViews extends BaseGUI
{
	private DataNode defaults;
    public AnimatedViews()
    {
        try {
			// The defaults switch views every 10 seconds, set no overlay color, and use a 2-second
			// fade.
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Speed=\"10\" OverlayColor=\"\" FadeDuration=\"2\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
    }    
    
    /**
     * This class's defaults go into the list ahead of those added by BaseGUI.
     */
    @Override public void addDefaults(List<DataNode> defaults)
    {
    	defaults.add(this.defaults);
    	super.addDefaults(defaults);
    }

    @Override
    public Context2 instantiate(DataNode attribs, Context2 parent)
    {
        List<DataNode> defaults = new ArrayList<DataNode>();
        addDefaults(defaults);
        // With no defaults, the original attributes are used unchanged.
        DataNode newAttribs = defaults.size() == 0 ? attribs : attribs.withChildren(defaults);        
        Cycler result = new Cycler(this, newAttribs, parent);
        result.init();
        return result;
    }

    public static class Cycler extends BaseGUI.ViewInstance
    {
        public Cycler(TypeFactory base, DataNode attribs, Context2 parent)
            { super(base, attribs, parent); }
        
        Timer timer;

        double speed;
        double fadeDuration;
        ViewGroup overlayLayer;
        boolean isLoaded;
        
        ArrayList<PageItem> views = new ArrayList<PageItem>();
        String[] viewNames;
        int index;

        PageItem currentView;
        boolean running;
        double lastTime;
        
        /**
         * isLoaded stays false until overlayLayer exists, so applyStyle does nothing before that.
         */
        @Override public void doInit(PageItem leaf, ViewGroup container)
        {
        	isLoaded = false;
            super.doInit(leaf, container);
            currentView = null;
            
    	    // Speed and fade duration are read only once here, so later changes to those
    	    // attributes do not alter the running timer.
    	    fadeDuration = getFadeDuration();
            speed = getSpeed();
            running = false;
            timer = new Timer(true);
            // Timer(true) runs on a daemon thread, and both the first tick and each later one come
            // speed seconds apart, so Speed 10 gives 10000 ms. Each tick moves to the UI thread
            // because advance touches views, and it wraps the call in beginCall/endCall with a
            // null parameter.
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    GuiGlobals.getActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            ExecutionContext frame = getRuntime().beginCall(DataNode.nullNode(), true);
                            try {
                                advance();
                            } finally {
                                getRuntime().endCall(frame);
                            }
                        }
                    });
                }
            }, (long) (speed * 1000), (long) (speed * 1000));

            // The overlay fills the container, and advance keeps it in front of each view it
            // shows.
            overlayLayer = new RelativeLayout(GuiGlobals.getMainFrame().getContext());
            overlayLayer.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

            ((ViewGroup)view).addView(overlayLayer);
            isLoaded = true;
            applyStyle();
            // OnLoad runs only after the overlay and style are in place.
            Producer action = getOnLoad();
            if(action != null)
            	action.produce();
        }
               
        @Override public ActionResult select(String member)
        {
            if ("OnLoad".equals(member))
                return new Binding(getOnLoad(), false);
            return Binding.empty();
        }

        private Object speedKey;
    	/**
    	 * The Speed attribute object is cached after the first lookup, while resolution repeats on
    	 * each read.
    	 */
    	public DataNode resolveSpeed(ValueConverter vc)
    	{
    		if (speedKey == null)
    			speedKey = getAttrObject("Speed");
            return resolveSource(speedKey, vc);
    	}

        private Object overlayKey;
    	public DataNode resolveOverlay(ValueConverter vc)
    	{
    		if (overlayKey == null)
    			overlayKey = getAttrObject("OverlayColor");
            return resolveSource(overlayKey, vc);
    	}

    	
        /// <summary>Get <c>Speed</c>.</summary>
        public double getSpeed()
        {
            return readDouble(resolveSpeed(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Speed");
        }

        private Producer onLoadAction;
        public Producer getOnLoad()
        {
            if (onLoadAction == null)
                onLoadAction = (Producer)getChildObject("OnLoad");
            return onLoadAction;
        }

        /// <summary>Get <c>Overlay Color</c>.  
        /// A color to overlay on top of the content color</summary>
        /// <remarks>
        ///  <para>If a <c>overlay color</c> is not specified, no overlay is drawn.</para>
        /// </remarks>
        public String getOverlayColor()
        {
        	return readString(resolveOverlay(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OverlayColor");
        }
        
        public double getFadeDuration()
        {
            return readDouble(resolveFade(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "FadeDuration");
        }

        private Object fadeKey;
    	public DataNode resolveFade(ValueConverter vc)
    	{
    		if (fadeKey == null)
    			fadeKey = getAttrObject("FadeDuration");
            return resolveSource(fadeKey, vc);
    	}

        @Override protected View createView()
        {
            return new RelativeLayout(GuiGlobals.getMainFrame().getContext());
        }

        @Override void onPrepare()
        {
        }
        
        @Override public List<Object> children()
        {
            List<Object> result = new ArrayList<Object>();
            if (getOnLoad() != null)
                result.add(getOnLoad());
            return result;
        }
                
        /**
         * The timer is cancelled first. Clearing views and viewNames also makes any tick already
         * queued return from advance at once. Cached attribute keys are dropped and each attached
         * child view is released, and BaseGUI's release runs last.
         */
        @Override public void release()
        {
            timer.cancel();
            timer = null;

    		overlayLayer.removeAllViews();
    		overlayLayer = null;
    		
          	viewNames = null;

          	fadeKey= null;
            speedKey = null;
            onLoadAction = null;
            overlayKey= null;
            
            currentView = null;
            
            if (views != null)
            	for (PageItem child: views)
            		child.release();
            
    		views = null;
    		
            ((RelativeLayout)view).removeAllViews();

    		super.release();
        }
        
        /**
         * Names are split on commas without trimming, so "A, B" looks for a child named " B".
         * Setting names restarts at the first one immediately instead of waiting for the timer.
         */
        void setViewNames(String names) 
    	{ 
            viewNames = names.split(",");
    		reset();
    	}

    	void reset ()
    	{ 
    		index = 0;
    		advance();
    	}

		@Override public void applyStyle() 
		{
         	// Before doInit creates the overlay layer this returns at once, and an empty
         	// OverlayColor leaves the overlay without a background.
         	if(!isLoaded) return;
     		String overlay = getOverlayColor();
            if(!overlay.isEmpty())
            	overlayLayer.setBackgroundColor(GuiGlobals.parseColor(overlay));
		}

		// Attaches the next named view on first use, brings it to the front and keeps the overlay on top
		void advance() 
		{ 
			// Returns while no names are set, or after release has cleared views.
			if (views == null || viewNames == null) return;
			
			// The first view shown appears without a fade.
			final boolean firstRun = (currentView == null);
			if(!firstRun && currentView != null)
				currentView.getView();

			// Needs a child with this name; a missing one makes next null and is skipped.
			PageItem next = (PageItem)getChild2(viewNames[index]);
			if (next == null) {
				index++;
				index %= viewNames.length;
				return;
			}
            // A child is attached only once, and later passes reuse it. After attaching, the
            // overlay is moved to the front again and the child is made to fill the container.
            if (next != null && !next.isAttached()) {
                views.add(next);
                next.attachTo(this, (ViewGroup)view);
                next.updateViewContent();
                ((ViewGroup)view).bringChildToFront(overlayLayer);
                View v = next.getView();
                v.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            }
            View child = next.getView();
                                  
			// Each later view is raised above the previous one with the overlay kept on top, then
			// faded in from transparent over fadeDuration seconds, so 2 s gives 2000 ms.
			if(!firstRun){
				ViewGroup localview = (ViewGroup)view;
				if(null != localview) {
					localview.bringChildToFront(child);
					localview.bringChildToFront(overlayLayer);
				}
				child.setAlpha(0);
				child.animate().alpha(1).setDuration((long) (fadeDuration * 1000));
			}

			currentView = next;
			
			double nextTime = lastTime - fadeDuration;
			
			// The index wraps around: with the names A,B,C, after showing C it returns to 0 and
			// the next tick shows A.
			index++;
			index %= viewNames.length;
		}
    }
}
