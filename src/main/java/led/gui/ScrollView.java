/*
 * Wraps a single View child in a native scroll container. The factory merges defaults that turn
 * LimitContentHeightToFrame off and finger scrolling on, and createView picks a horizontal
 * container when that flag is on, otherwise a vertical one. attachTo first attaches the container,
 * then attaches the content item inside it with layout params built from the item's size and
 * location. Hiding, content updates and release are passed through to the content item, and
 * scrollToBottom moves a vertical container to the end of its child.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

/**
 * A ScrollView allows swiping with a finger to move the view offsets.
 *
 */
public class ScrollView extends BaseGUI {
    
    /**
     * Parsed once per factory; it remains null if the XML fails to parse, after logging.
     */
    private DataNode scrollDefaults;
    
    public ScrollView () {
        try {
            String s = "<Defaults LimitContentHeightToFrame=\"NO\" AllowsFingerScrolling=\"YES\" LimitContentWidthToFrame=\"YES\"/>";
            scrollDefaults = DataNode.NodeFactory.fromXmlString(s);
        } catch (ParseException2 ex) {
            ErrorReporter.getReporter().logException(ex);
        }
    }
    
    @Override
    public void addDefaults (List<DataNode> defaults) {
        defaults.add(scrollDefaults);
        super.addDefaults(defaults);
    }
    
    
    @Override
    public Context2 instantiate (DataNode definition, Context2 parent) {
        List<DataNode> defaults = new ArrayList();
        addDefaults(defaults);
        if (defaults.size() != 0) {
            definition = definition.withChildren(defaults);
        }
        
        ScrollViewInstance ret = new ScrollViewInstance(this, definition, parent);
        ret.init();
        return ret;
    }
    
    
    public static class ScrollViewInstance extends BaseGUI.ViewInstance {
        private Object viewProperty;
        private Object limitHeightProperty;
        private Object contentProperty;
        private PageItem viewItem;
        private PageItem contentView;        
        
        public ScrollViewInstance(TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }       
        
        public DataNode getLimitHeightSource (ValueConverter cv) {
            // Cached attribute handle, cleared in release.
            if (limitHeightProperty == null) limitHeightProperty = getAttrObject("LimitContentHeightToFrame");
            return resolveSource(limitHeightProperty, cv);
        }

        @Override
        public void setHidden(boolean value) {
            // Hiding acts on the content item rather than on the scroll container itself.
            getViewItem().setHidden(value);
        }

        
        public boolean isLimitContentHeight () {
            return readBoolean(getLimitHeightSource(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "LimitContentHeightToFrame");
        }
        
        @Override
        public ActionResult select(String name) {
            if ("View".equals(name)) {
                return new Binding(getViewItem(), false);
            }
            else {
                return Binding.empty();
            }
        }
        
        @Override
        public void attachTo (PageItem parent, ViewGroup destination) {   
            // The base attach runs first so this instance's view exists before it is used as the
            // content's parent group.
            super.attachTo(parent, destination);         
            
            //insert the content view 
            contentView = getViewItem();
            // Both dimensions start as fill-parent and are replaced only by non-zero sizes.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);           

            int w = contentView.getWidth();
            // A width of 0 keeps fill-parent, while a width of 200 is converted from dp to pixels
            // by dpToPx.
            if (w != 0)  lp.width = GuiGlobals.dpToPx(w);
            int h = contentView.getHeight();
            if (h != 0)  lp.height = GuiGlobals.dpToPx(h);

            // Entries 0 to 3 become the left, top, right and bottom margins in that order, with no
            // dp conversion.
            int[] margins = contentView.getLocation();
            lp.leftMargin = margins[0];
            lp.topMargin = margins[1];
            lp.rightMargin = margins[2];
            lp.bottomMargin = margins[3];

            contentView.attachTo(this, (ViewGroup)view);
            // The params are set on the content's view after it has been attached to this
            // container.
            contentView.getView().setLayoutParams(lp);
        }
        
        public PageItem getViewItem() {
            if (viewItem == null) viewItem = (PageItem) getChildObject("View");
            return viewItem;
        }
        
        
        
        @Override
        protected View createView () {
            // With the flag on, the container scrolls sideways only, so the content height stays
            // within the frame; with it off, a vertical ScrollView is used.
            if (isLimitContentHeight()) {
                return new HorizontalScrollView(GuiGlobals.getMainFrame().getContext());
            }
            else return new android.widget.ScrollView(GuiGlobals.getMainFrame().getContext());
        }
        
         
        @Override
        public List<Object> children() {
            List<Object> ret = new ArrayList();
            
            if (getViewItem() != null) ret.add(getViewItem());
            
            return ret;
        }

        /**
         * Only valid for a vertical scroll view; a horizontal one fails this cast.
         */
        public void scrollToBottom() {
            android.widget.ScrollView view = (android.widget.ScrollView)this.view;
            // Scrolling to the full height of the first child reaches the end, since the
            // ScrollView limits the target to its scroll range.
            int bottom = view.getChildAt(0).getHeight();
            view.smoothScrollTo(0, bottom);
        }

        @Override
        public void release() {
            viewProperty = null;
            limitHeightProperty = null;
            contentProperty = null;
            viewItem = null;
            // The content item is released along with this container, and the field is cleared so
            // a later attach sets it again.
            if (contentView != null) contentView.release();
            contentView = null;
            super.release();
        }

        @Override
        public void applyStyle() {
            super.applyStyle();
        }

        @Override
        public void updateViewContent() {
             //this will have the side effect of connecting to data providers
            this.getViewItem().updateViewContent();
        }
    }
}
