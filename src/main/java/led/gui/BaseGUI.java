/*
 * Provides the base view element: a factory that merges default styling into each definition, and
 * an instance that creates its Android view, styles it and applies visibility on request.
 * attachTo, setViewStyle and updateViewContent each wrap one step in the same frame discipline:
 * they skip when the scope has an error, apply parameters, generate variables, run the step and
 * pop their frame. attachTo must run first, because doInit sets the view and container that
 * styling and visibility work on. Attribute objects and the Size child are cached lazily and
 * cleared by release, and phase listeners are kept on the topmost item of the parent chain.
 */
package led.gui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.android.GuiGlobals;
import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class BaseGUI extends TypeFactory {
    private DataNode defaults;

    public BaseGUI() {
        try {
            // Defaults cover every styling attribute the instance reads: zero corner radius, zero
            // border width, Hidden set to FromParent, both colours 0x00000000, and a Size child
            // with both sides -2.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults RoundCornerRadius=\"0\" BorderColor=\"0x00000000\" Hidden=\"FromParent\" BackgroundColor=\"0x00000000\" BorderWidth=\"0\"><Size Height=\"-2\" Width=\"-2\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public void addDefaults(List<DataNode> definitions) {
        // This factory's defaults go into the list before the superclass adds its own.
        definitions.add(defaults);
        super.addDefaults(definitions);
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 instanceParent) {
        List<DataNode> ds = new ArrayList<DataNode>();
        addDefaults(ds);
        // The definition is replaced only when some defaults were collected, so an empty list
        // leaves the caller's node untouched.
        if (ds.size()!=0) definition=definition.withChildren(ds);
        ViewInstance i = new ViewInstance(this, definition, instanceParent);
        i.init();
        return i;
    }

    public static class ViewInstance extends Instance implements PageItem {
        public ViewInstance(TypeFactory type, DataNode definition, Context2 instanceParent) {
            super(type, definition, instanceParent);
        }

        /**
         * Parent in the item tree; when null, this item is the root that holds the phase
         * listeners.
         */
        protected PageItem parentItem;

        protected ViewGroup container;

        /**
         * True between a first doInit and the next init or release; isAttached reports it.
         */
        protected boolean initialized;

        @Override
        public View getView() {
            return view;
        }

        @Override
        public boolean isAttached() {
            return initialized;
        }

        private Object hiddenSetting = null;

        /**
         * Each setting getter caches the raw attribute object on first use and resolves it with
         * the given converter on every call.
         */
        public DataNode getHiddenSetting(ValueConverter c) {
            if (hiddenSetting == null) {
                hiddenSetting = getAttrObject("Hidden");
            }
            return resolveSource(hiddenSetting, c);
        }

        private Object backgroundColorSetting = null;
        public DataNode getBackgroundColorSetting(ValueConverter c) {
            if (backgroundColorSetting == null) 
                backgroundColorSetting = getAttrObject("BackgroundColor");
            return resolveSource(backgroundColorSetting, c);
        }

        private Object cornerRadiusSetting = null;
        public DataNode getCornerRadiusSetting(ValueConverter c) {
            if (cornerRadiusSetting == null)
                cornerRadiusSetting = getAttrObject("RoundCornerRadius");
            return resolveSource(cornerRadiusSetting, c);
        }

        private Object borderColorSetting = null;
        public DataNode getBorderColorSetting(ValueConverter c) {
            if (borderColorSetting == null)
                borderColorSetting = getAttrObject("BorderColor");
            return resolveSource(borderColorSetting, c);
        }

        private Object borderWidthSetting = null;
        public DataNode getBorderWidthSetting(ValueConverter c) {
            if (borderWidthSetting == null)
                borderWidthSetting = getAttrObject("BorderWidth");
            return resolveSource(borderWidthSetting, c);
        }

        private ViewSize.SizeInstance sizeCache = null;

        public ViewSize.SizeInstance getSize() {
            if (sizeCache == null) {
                // Only the first Size child is used; when none exists null is returned and the
                // lookup is repeated on the next call.
                DataNode sd = getDefinition().first("Size");
                if (sd.isEmpty())
                    return null;
                // The t attribute names the size type: absent gives led.gui.ViewSize, and
                // t="gui.ViewSize" gives led.gui.ViewSize by prefixing led.
                String type = sd.stringOf("t");
                if (type == null)
                    type = "led.gui.ViewSize";
                else
                    type = "led." + type;

                // The registry builds the size with this instance as its parent; the cast fails if
                // the named type does not produce a ViewSize.SizeInstance.
                sizeCache = (ViewSize.SizeInstance) ComponentRegistry.getInstance().createByName(type, sd, this);
            }
            return sizeCache;
        }

        public String getHiddenValue() {
            return readString(getHiddenSetting(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Hidden");
        }

        public String getBackgroundColorValue() {
            return readString(getBackgroundColorSetting(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "BackgroundColor");
        }

        public double getCornerRadiusValue() {
            return readDouble(getCornerRadiusSetting(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "RoundCornerRadius");
        }

        public String getBorderColorValue() {
            return readString(getBorderColorSetting(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "BorderColor");
        }

        public double getBorderWidthValue() {
            return readDouble(getBorderWidthSetting(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "BorderWidth");
        }

        /**
         * Node current while the visibility was last applied; pushed again by refreshViewContent().
         */
        protected DataNode savedPage;

        /**
         * Subclasses override this to build their view; returning null, as here, makes the
         * container itself serve as the view.
         */
        protected View createView() {
            return null;
        }

        protected View view;

        @Override
        public int[] getLocation() {
            return GuiGlobals.getZeroPadding();
        }

        public void doInit(PageItem parent, ViewGroup container) {
            if (!initialized) {
                this.initialized = true;
                this.container = container;
                this.parentItem = parent;
                // createView runs only on the first call, so a subclass builds its view once per
                // attach.
                this.view = createView();

                if (this.view == null)
                    this.view = container;
                else {
                    // Styling happens before the view is added, so it enters the container with
                    // its background already set.
                    setViewStyle();
                    if (this.container != null)
                        this.container.addView(this.view);
                }
            } else {
                // A second call changes nothing and is only logged when logging is enabled.
                Logger2 logger = AppLogger.getInstance();
                if (logger.isEnabled()) {
                    logger.error("BaseGUI.doInit", "Error: Trying to initialize the same IGUI twice. Might not be a big deal... Ignoring.");
                }
            }
        }

        @Override
        public void init() {
            super.init();
            // Set after the base initialisation, so a later attachTo goes through doInit again.
            this.initialized = false;
        }

        @Override
        public int getWidth() {
            // Without a Size the width is -1; a fractional width is truncated by the int cast, for
            // example 12.7 becomes 12.
            return getSize() == null ? -1 : (int) getSize().getWidth();
        }

        @Override
        public int getHeight() {
            return getSize() == null ? -1 : (int) getSize().getHeight();
        }

        public boolean registerSelf() {
            // Registers with the root of the parent chain, because addPhaseListener forwards
            // upward while a parent exists.
            return addPhaseListener(this);
        }

        public boolean unregisterSelf() {
            return removePhaseListener(this);
        }

        /**
         * Filled only on the root item; a HashSet ignores duplicates and gives no order of
         * notification.
         */
        Set<Appearable> listeners;

        /**
         * Always returns true, even when the listener was already present.
         */
        public boolean addListener(Appearable listener) {
            if (listeners == null) {
                listeners = new HashSet<Appearable>();
            }
            listeners.add(listener);
            return true;
        }

        @Override
        public void release() {
            // Clears every cached setting and the Size so they are read again from the definition
            // after the next attach; the listener set is kept.
            sizeCache = null;
            hiddenSetting = null;
            backgroundColorSetting = null;
            cornerRadiusSetting = null;
            borderColorSetting = null;
            borderWidthSetting = null;
            view = null;
            parentItem = null;
            initialized = false;
            container = null;
            savedPage = null;
        }

        /**
         * Always returns true, whether or not the listener was registered.
         */
        public boolean removeListener(Appearable listener) {
            if (listeners != null) {
                listeners.remove(listener);
            }
            return true;
        }

        @Override
        public void notifyPhase(Appearable.Phase phase, Object data) {
            AppLogger.getInstance().debug("BaseGUIInstance", "begin dispatch");
            if (listeners != null) {
                for (Appearable listener : listeners) {
                    // Every listener receives this item as the element; the data argument is not
                    // passed on.
                    listener.onPhaseChanged(phase, this);
                }
                AppLogger.getInstance().debug("BaseGUIInstance", "end dispatch");
            }
        }

        @Override
        public void onPhaseChanged(Appearable.Phase phase, Object element) {
        }

        @Override
        public void setHidden(boolean selected) {
            // A true argument hides the view with GONE, so it takes no layout space; false makes
            // it visible.
            view.setVisibility(selected ? View.GONE : View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
		protected Integer getBackgroundColor() {
            DataNode colorNode = getBackgroundColorSetting(getRuntime().getCurrentScope().getConverter());
            // Null here means no fill layer is painted in applyBackground.
            if (colorNode == null || colorNode.isEmpty())
                return null;
            else {
                String col = readString(colorNode, getRuntime().getCurrentScope().getConverter(), "BgColorInBaseGUI");
                try {
                    // Only the first 0x is changed, so 0xFF336699 becomes #FF336699, the form
                    // Color.parseColor accepts.
                    col = col.replaceFirst("0x", "#");
                    return Color.parseColor(col);
                } catch (Exception e) {
                    // An unparsable colour gives 0, which paints a fully transparent fill rather
                    // than no fill.
                    return 0;
                }
            }
        }

        @Override
        public ActionResult select(String name) {
            if ("Size".equals(name)) { return new Binding(getSize(), false); }
            return Binding.empty();
        }

        public void applyBackground(Integer bgColor) {
            ArrayList<PaintDrawable> list = new ArrayList<PaintDrawable>();

            // The radius is truncated to an int and used as given, while the border width below is
            // converted from dp to pixels.
            int cornerRadius = (int) getCornerRadiusValue();
            if (bgColor != null) {
                PaintDrawable bg = new PaintDrawable();
                bg.setShape(new RectShape());

                bg.getPaint().setColor(bgColor);
                bg.getPaint().setStyle(Paint.Style.FILL);
                if (cornerRadius > 0) {
                    bg.setCornerRadius(cornerRadius);
                }
                // The fill is added first, so it lies under the border layer in the LayerDrawable.
                list.add(bg);
            }

            int borderWidth = (int) getBorderWidthValue();
            if (borderWidth > 0) {
                String borderColor = getBorderColorValue();
                // The border is drawn only when the width is positive and a colour text is
                // present; an unparsable colour leaves bColor at 0, a transparent stroke.
                if (!borderColor.isEmpty()) {
                    int bColor = 0;
                    try {
                        borderColor = borderColor.replaceFirst("0x", "#");
                        bColor = Color.parseColor(borderColor);
                    } catch (Exception e) {
                    }

                    PaintDrawable bg = new PaintDrawable();
                    bg.setShape(new RectShape());
                    bg.getPaint().setColor(bColor);
                    bg.getPaint().setStyle(Paint.Style.STROKE);
                    bg.getPaint().setStrokeWidth(GuiGlobals.dpToPx(borderWidth));
                    if (cornerRadius > 0) {
                        bg.setCornerRadius(cornerRadius);
                    }

                    list.add(bg);
                }
            }

            // API level 16 introduced setBackground; older devices use the deprecated
            // setBackgroundDrawable, both with the same layers.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                // With no fill and no border the list is empty and an empty LayerDrawable replaces
                // any existing background.
                view.setBackground(new LayerDrawable(list.toArray(new PaintDrawable[list.size()])));
            } else {
                view.setBackgroundDrawable(new LayerDrawable(list.toArray(new PaintDrawable[list.size()])));
            }
        }

        public void applyStyle() {
            applyBackground(getBackgroundColor());
        }

        public void applyVisibility() {
            // Before attachTo has run there is no view to change, so nothing is done.
            if (initialized == false)
                return;
            else {
                onPrepare();
                // Saves the node current at this point, so refreshViewContent can bring back the same data
                // context.
                savedPage = getRuntime().getCurrentScope().peekParam();
                String hiddenValue = getHiddenValue();
                // FromParent, in any letter case, leaves the current visibility unchanged.
                if (!hiddenValue.equalsIgnoreCase("FromParent")) {
                    // A true value hides the view through setHidden; text that ValueConverter
                    // cannot read as a boolean leaves visibility as it is.
                    Boolean visible = ValueConverter.toBoolean(hiddenValue, null);
                    if (visible != null) {
                        setHidden(visible);
                    }
                }
            }
        }

        void onPrepare() {
        }

        @Override
        public void updateViewContent() {
            // While the stack is suspended, updateViewContent, setViewStyle and attachTo do nothing. Each one
            // pushes this instance, runs its step and always pops only what it pushed. If a
            // different instance is current afterwards, that is logged as an error.
            if (!getRuntime().getCurrentScope().hasError()) {
                // applyParams reports whether it pushed a parameter, so the matching popParam in
                // finally runs only in that case.
                boolean bPushed = applyParams();
                
                generateVars(getDefinition());
                try {
                    applyVisibility();
                } catch (Exception error) {
                    getRuntime().getCurrentScope().fail("BaseGUI.updateContent failed: " + Converter.describe(error));
                    ErrorReporter.getReporter().logException(error);
                } finally {
                    // The frame is popped even after a failure, keeping the scope's frame stack
                    // balanced for the caller.
                    if (getRuntime().getCurrentScope().popFrame() != this) {
                        getRuntime().getCurrentScope().fail("BaseGUI.updateContent popped a different instance");
                    }
                    if (bPushed) {
                        getRuntime().getCurrentScope().popParam();
                    }
                }
            }
        }

        @Override
        public boolean addPhaseListener(Appearable showElement) {
            return this.parentItem == null ? addListener(showElement) : parentItem.addPhaseListener(showElement);
        }

        @Override
        public boolean removePhaseListener(Appearable listener) {
            return this.parentItem == null ? removeListener(listener) : parentItem.removePhaseListener(listener);
        }

        @Override
        public void setViewStyle() {
            if (!getRuntime().getCurrentScope().hasError()) {
                // Same bracket as updateViewContent, around applyStyle; doInit calls this while
                // attachTo's own frame is still open, so the frames nest.
                boolean bPushed = applyParams();

                generateVars(getDefinition());
                try {
                    applyStyle();
                } catch (Exception error) {
                    getRuntime().getCurrentScope().fail("BaseGUI.setViewStyle failed");
                    ErrorReporter.getReporter().logException(error);
                } finally {
                    if (getRuntime().getCurrentScope().popFrame() != this) {
                        getRuntime().getCurrentScope().fail("BaseGUI.setViewStyle did not pop self");
                    }
                    if (bPushed) {
                        getRuntime().getCurrentScope().popParam();
                    }
                }
            }
        }

        @Override
        public void attachTo(PageItem parent,
                ViewGroup container) {
            if (!getRuntime().getCurrentScope().hasError()) {
                boolean bPushed = applyParams();

                generateVars(getDefinition());
                try {
                    // All view creation and styling happen inside this frame, so attribute reads
                    // during doInit see this instance's parameters and variables.
                    doInit(parent, container);
                } catch (Exception error) {
                    getRuntime().getCurrentScope().fail("BaseGUI.updateContent failed: " + Converter.describe(error));
                    ErrorReporter.getReporter().logException(error);
                } finally {
                    if (getRuntime().getCurrentScope().popFrame() != this) {
                        getRuntime().getCurrentScope().fail("BaseGUI.updateContent popped a different instance");
                    }
                    if (bPushed) {
                        getRuntime().getCurrentScope().popParam();
                    }
                }
            }
        }

        @Override
        public void refreshViewContent() {
            boolean bPushed = false;
            // Before applyVisibility has ever run there is no saved node, and the update then runs
            // against whatever node is current.
            if (savedPage != null) {
                getRuntime().getCurrentScope().pushParam(savedPage);
                bPushed = true;
            }

            // Errors inside the update are caught there, so the pop below is reached after a
            // failed update as well.
            updateViewContent();

            if (bPushed) {
                getRuntime().getCurrentScope().popParam();
            }
        }

        @Override
        public List<Object> children() {
            ArrayList<Object> cs = new ArrayList<Object>();
            // The Size is the only child, and asking for it creates it from the definition if not
            // yet cached.
            if (getSize() != null)
                cs.add(getSize());
            return cs;
        }
    }
}
