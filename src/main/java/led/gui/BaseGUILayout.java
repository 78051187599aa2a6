/*
 * Builds container views from a definition's "View" children: the factory merges a
 * Hidden="FromParent" default into each definition and creates a LayoutInstance. attachTo runs
 * doInitWithParent inside the instance's parameter frame, which creates the container view, adds
 * it to the parent view and attaches every child to it. updateViewContent applies visibility,
 * refreshes the children and captures the active parameter frame so refreshViewContent can replay
 * it. Phase listeners are forwarded up the parentGUI chain to the topmost layout, and release
 * tears down the children and clears the cached values so the instance can be attached again.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;

import app.android.GuiGlobals;
import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base layout for GUI containers.
 */
public class BaseGUILayout extends TypeFactory {
    /**
     * Parsed once per factory; if the XML fails to parse, the error is logged and this stays null.
     */
    private DataNode defaults;

    public static class LayoutInstance extends Instance implements PageItem {
        protected ViewGroup parentView;
        protected ViewGroup contentView;
        /**
         * Filled by addLocalListener; addPhaseListener only reaches this set on a layout that has
         * no parentGUI.
         */
        Set<Appearable> listeners;
        private ReadOnlyList.TypedList<PageItem> children;
        /**
         * Raw Hidden attribute source, cached on the first evaluateHidden and cleared by release.
         */
        private Object hiddenAttribute;
        /**
         * Cached size component; stays null while the definition has no Size element.
         */
        private ViewSize.SizeInstance size;
        private Object cachedValue;
        private PageItem parentGUI;
        /**
         * Set by doInitWithParent and cleared by release; isAttached() reports it directly.
         */
        private boolean initialized;
        /**
         * Parameter frame captured by storeStyle(). refreshViewContent() pushes it again so updateViewContent() can
         * replay the style without re-evaluating it.
         */
        private DataNode savedStyle;

        public LayoutInstance(TypeFactory factory, DataNode definition, Context2 parent) {
            super(factory, definition, parent);
        }

        @Override
        public void init() {
            super.init();
            initialized = false;
        }

        @Override
        public void refreshViewContent() {
            // needPop records whether savedStyle was pushed, so exactly that frame is popped
            // afterwards. When nothing has been stored yet, updateViewContent runs with the
            // caller's current parameters. Because updateViewContent calls storeStyle again,
            // savedStyle is re-captured from the frame that is active at that point.
            boolean needPop = false;
            if (savedStyle != null) {
                getRuntime().getCurrentScope().pushParam(savedStyle);
                needPop = true;
            }
            updateViewContent();
            if (needPop) {
                getRuntime().getCurrentScope().popParam();
            }
        }

        void doInitWithParent(PageItem parent, ViewGroup parentView) {
            // A second call is only logged. release resets the flag, so attaching again works
            // after a release.
            if (!initialized) {
                initialized = true;
                parentGUI = parent;
                this.parentView = parentView;
                // createView returns null in this base class, so subclasses supply the container.
                // With a null parentView the view is created but not added anywhere.
                contentView = createView();
                if (this.parentView != null) {
                    this.parentView.addView(contentView);
                }

                // Order matters: onAfterInit sees the created view before any child exists, the
                // children are then attached to contentView, and onInitialized runs last, once the
                // whole subtree is attached.
                onAfterInit();
                initChildren();
                onInitialized();
            } else {
                Logger2 logger = AppLogger.getInstance();
                if (logger.isEnabled()) {
                    logger.error("BaseGUILayout",
                        "doInitWithParentIGUI Error: Trying to initialize the same IGUI twice. " +
                            "Might not be a big deal... Ignoring.");
                }
            }
        }

        protected ViewGroup createView() {
            return null;
        }

        protected void onInitialized() {

        }

        protected void onAfterInit() {

        }

        private void initChildren() {
            // Each child attaches with this layout as its parent, so phase listeners registered by
            // the children forward up through here.
            for (PageItem child : getChildren()) {
                child.attachTo(this, contentView);
            }
        }

        @Override
        public View getView() {
            return contentView;
        }

        @Override
        public boolean isAttached() {
            return initialized;
        }

        @Override
        public int[] getLocation() {
            // Layouts report the shared zero padding from GuiGlobals as their location rather than
            // a measured position.
            return GuiGlobals.getZeroPadding();
        }

        @Override
        public int getWidth() {
            // -1 means there is no Size element; otherwise the value is truncated, so a width of
            // 120.7 gives 120.
            return getSize() != null ? (int)getSize().getWidth() : -1;
        }

        @Override
        public int getHeight() {
            return getSize() != null ? (int)getSize().getHeight() : -1;
        }

        public DataNode evaluateHidden(ValueConverter converter) {
            if (this.hiddenAttribute == null) {
                this.hiddenAttribute = getAttrObject("Hidden");
            }
            // The raw attribute is looked up once and cached, but resolveSource runs on every
            // call, so the value follows the current converter and scope.
            return resolveSource(this.hiddenAttribute, converter);
        }

        public ReadOnlyList.TypedList<PageItem> getChildren() {
            // Built lazily from the definition's "View" children and kept until release, so later
            // calls return the same list.
            if (this.children == null) {
                ArrayList list = (ArrayList) Converter.toList(getChildren("View", false));
                this.children = new ReadOnlyList.TypedList<PageItem>(list);
            }
            return this.children;
        }

        public String getHiddenValue() {
            // Without its own Hidden attribute, the definition yields the merged default
            // "FromParent".
            return readString(evaluateHidden(getRuntime().getCurrentScope().getConverter()),
                getRuntime().getCurrentScope().getConverter(), "Hidden");
        }

        @Override
        public void notifyPhase(Appearable.Phase phase, Object params) {
            if (listeners != null) {
                for (Appearable listener : listeners) {
                    listener.onPhaseChanged(phase, this);
                }
            }
        }

        @Override
        public void onPhaseChanged(Appearable.Phase phase, Object params) {
        }

        @Override
        public void setHidden(boolean sel) {
            // Propagates to every direct child; the layout's own view is not changed here.
            for (PageItem child : getChildren()) {
                child.setHidden(sel);
            }
        }

        public boolean addLocalListener(Appearable listener) {
            if (listeners == null) {
                listeners = new HashSet<Appearable>();
            }
            listeners.add(listener);
            return true;
        }

        // Listeners are registered at the topmost parent
        @Override
        public boolean addPhaseListener(Appearable listener) {
            // Walks up parentGUI to the topmost layout, which stores the listener in its own set.
            // removePhaseListener follows the same path, so adding and removing reach the same
            // set.
            return parentGUI == null ? addLocalListener(listener) : parentGUI.addPhaseListener(listener);
        }

        public boolean removeLocalListener(Appearable listener) {
            if (listeners != null) {
                listeners.remove(listener);
            }
            return true;
        }

        @Override
        public boolean removePhaseListener(Appearable listener) {
            return parentGUI == null ? removeLocalListener(listener) : parentGUI.removePhaseListener(listener);
        }

        @Override
        public ActionResult select(String name) {
            // "View" yields all children as a list binding flagged true, "Size" yields the single
            // size with the flag false, and any other name yields an empty binding.
            if ("View".equals(name)) {
                ArrayList<Context2> children = new ArrayList<Context2>();
                for (PageItem child : getChildren()) {
                    children.add(child);
                }
                return new Binding(children, true);
            } else if ("Size".equals(name)) {
                return new Binding(getSize(), false);
            }
            return Binding.empty();
        }

        public ViewSize.SizeInstance getSize() {
            if (size == null) {
                // A missing Size element returns null without caching, so the lookup repeats on
                // each call.
                DataNode node = getDefinition().first("Size");
                if (node.isEmpty()) {
                    return null;
                }
                String sizeName = node.stringOf("t");
                // The "t" attribute picks the component class: when it is absent the class is
                // led.gui.ViewSize, otherwise the value is prefixed, so t="x.Y" creates "led.x.Y".
                sizeName = sizeName == null ? "led.gui.ViewSize" : "led." + sizeName;
                size = (ViewSize.SizeInstance) ComponentRegistry.getInstance()
                        .createByName(sizeName, node, this);
            }
            return size;
        }

        @Override
        public List<Object> children() {
            // Children come first, followed by the size when one exists.
            ArrayList<Object> children = new ArrayList<Object>();
            for (PageItem child : getChildren()) {
                children.add(child);
            }
            if (getSize() != null) {
                children.add(getSize());
            }
            return children;
        }

        @Override
        public void release() {
            // Children are released before the view is emptied. Clearing the caches afterwards
            // makes the lazy getters rebuild from the definition and lets doInitWithParent run
            // again.
            for (PageItem child : getChildren()) {
                if (child != null) {
                    child.release();
                }
            }
            if (contentView != null) {
                contentView.removeAllViews();
            }
            this.parentGUI = null;
            this.parentView = null;
            this.contentView = null;
            this.initialized = false;
            this.savedStyle = null;
            this.children = null;
            this.hiddenAttribute = null;
            this.size = null;
            this.cachedValue = null;
        }

        /**
         * Apply visibility for this and all children.
         */
        void applyVisibility() {
            String vstr = getHiddenValue();
            // "FromParent" skips this layout's own setting. A value that converts to true hides
            // every child through setHidden, while false leaves the children unchanged.
            if (!vstr.equalsIgnoreCase("FromParent")) {
                boolean hidden = ValueConverter.toBoolean(vstr, (Boolean) null);
                if (hidden) {
                    setHidden(hidden);
                } // else do nothing, inherit from parent
            }

            // Each child then runs its own updateViewContent, and onInitialized is called again
            // once all of them are done.
            for (PageItem child : getChildren()) {
                child.updateViewContent();
            }
            onInitialized();
        }

        void applyStyleToChildren() {
            // Calls setViewStyle() on each child. Each child runs inside its own parameter frame.
            for (PageItem child : getChildren()) {
                child.setViewStyle();
            }
        }

        @Override
        public void setViewStyle() {
            // Once the scope has an error, the style, update and attach calls return at once
            // without touching the frame stacks.
            if (getRuntime().getCurrentScope().hasError()) {
                return;
            }
            // applyParams reports whether it pushed a parameter frame. The finally block pops the
            // instance frame and then, only if one was pushed, the parameter frame, so both stacks
            // stay balanced even when a child throws. Popping any frame other than this instance
            // is recorded as a scope failure.
            boolean needPop = applyParams();
            DataNode current = getDefinition();
            generateVars(current);
            try {
                applyStyleToChildren();
            } catch (Exception e) {
                getRuntime().getCurrentScope().fail("BaseGUILayout.setViewStyle failed");
                ErrorReporter.getReporter().logException(e);
            } finally {
                Context2 inst = getRuntime().getCurrentScope().popFrame();
                if (inst != this) {
                    getRuntime().getCurrentScope().fail("BaseGUILayout.setViewStyle did not pop self");
                }
                if (needPop) {
                    getRuntime().getCurrentScope().popParam();
                }
            }
        }

        /**
         * Will initialize the view prior to show.
         * Does NOT show the view.
         */
        @Override
        public void updateViewContent() {
            // Unlike setViewStyle, this path also records savedStyle through storeStyle.
            if (getRuntime().getCurrentScope().hasError()) {
                return;
            }
            boolean needPop = applyParams();
            DataNode current = getDefinition();
            generateVars(current);
            try {
                storeStyle();
            } catch (Exception e) {
                getRuntime().getCurrentScope().fail("BaseGUILayout.updateContent failed: " + Converter.cast(e));
                ErrorReporter.getReporter().logException(e);
            } finally {
                Context2 inst = getRuntime().getCurrentScope().popFrame();
                if (inst != this) {
                    getRuntime().getCurrentScope().fail("BaseGUILayout.updateContent popped a different instance");
                }
                if (needPop) {
                    getRuntime().getCurrentScope().popParam();
                }
            }
        }

        /**
         * Stores the style for quick replay later.
         */
        public void storeStyle() {
            // savedStyle is captured after visibility has been applied, from the parameter frame
            // that is active inside updateViewContent.
            applyVisibility();
            // peekParam reads without popping, so the frame stays owned by updateViewContent,
            // which pops it in its finally block.
            this.savedStyle = getRuntime().getCurrentScope().peekParam();
        }

        @Override
        public void attachTo(PageItem parent, ViewGroup parentView) {
            if (getRuntime().getCurrentScope().hasError()) {
                return;
            }
            boolean needPop = applyParams();
            DataNode current = getDefinition();
            generateVars(current);
            try {
                // Runs doInitWithParent inside this instance's frame, so children attached from
                // there evaluate with these parameters and variables.
                doInitWithParent(parent, parentView);
            } catch (Exception e) {
                getRuntime().getCurrentScope().fail("BaseGUILayout.updateContent failed: " + Converter.cast(e));
                ErrorReporter.getReporter().logException(e);
            } finally {
                Context2 inst = getRuntime().getCurrentScope().popFrame();
                if (inst != this) {
                    getRuntime().getCurrentScope().fail("BaseGUILayout.updateContent popped a different instance");
                }
                if (needPop) {
                    getRuntime().getCurrentScope().popParam();
                }
            }
        }
    }

    public BaseGUILayout() {
        try {
            // Hidden="FromParent" makes any definition without its own Hidden inherit visibility.
            // A parse failure is only logged.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults Hidden=\"FromParent\"/>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public void addDefaults(List<DataNode> defaults) {
        // This class's defaults are added before those contributed by the superclass.
        defaults.add(this.defaults);
        super.addDefaults(defaults);
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        ArrayList<DataNode> defaults = new ArrayList<DataNode>();
        addDefaults(defaults);
        // withChildren merges the collected defaults into the definition handed to the instance.
        // init() runs before the instance is returned, which also resets initialized.
        DataNode named = defaults.size() == 0 ? definition : definition.withChildren(defaults);
        Instance instance = new LayoutInstance(this, named, parent);
        instance.init();
        return instance;
    }
}
