/*
 * Button factory and instance: each definition is merged with defaults for texts and image names,
 * Enabled="Yes", Selected="False" and Scale="1". The instance caches each attribute's raw source
 * and resolves it through the current scope's converter on every read. createView builds an
 * Android button, and applyStyle sets the background images, font and back-button registration.
 * applyVisibility sets the text, size, selected and enabled state and installs the touch and click
 * listeners, and a click produces the OnClick action inside a runtime call opened on savedPage.
 */
package led.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import app.android.MainActivity;
import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.FilePaths;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class Button extends BaseGUI {
    private DataNode defaults;

    public Button() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults DisabledImageName=\"\" Text=\"\" Enabled=\"Yes\" NormalImageName=\"\" HighlightedTextColor=\"\" Selected=\"False\" Scale=\"1\" HighlightedImageName=\"\" SelectedImageName=\"\"/>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public void addDefaults(List<DataNode> defaults) {
        defaults.add(this.defaults);
        super.addDefaults(defaults);
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        ArrayList<DataNode> defaults = new ArrayList<DataNode>();
        addDefaults(defaults);
        DataNode named = defaults.size() == 0 ? definition : definition.withChildren(defaults);
        Instance instance = new ButtonInstance(this, named, parent);
        instance.init();
        return instance;
    }

    public static class ButtonInstance extends BaseGUI.ViewInstance {
        private Object textAttribute;
        private Object normalImageAttribute;
        private Object highlightedImageAttribute;
        private Object disabledImageAttribute;
        private Object highlightedTextColorAttribute;
        private Object selectedImageAttribute;
        private Object unusedAttribute;
        private Object selectedAttribute;
        private Object enabledAttribute;
        private Producer onClickAction;
        private Font.FontNode font;

        /**
         * True while MainActivity holds this button as its back button. applyStyle compares it
         * with the image name to decide whether to register or unregister.
         */
        boolean backRegistered = false;

        public ButtonInstance(TypeFactory factory, DataNode definition, Context2 parent) {
            super(factory, definition, parent);
        }

        public DataNode evaluateText(ValueConverter converter) {
            // The raw attribute object is fetched once and cached until release, but resolveSource
            // runs on every call, so the value follows the current scope. The other evaluate
            // methods use the same pattern.
            if (this.textAttribute == null) {
                this.textAttribute = getAttrObject("Text");
            }
            return resolveSource(this.textAttribute, converter);
        }

        public DataNode evaluateNormalImage(ValueConverter converter) {
            if (this.normalImageAttribute == null) {
                this.normalImageAttribute = getAttrObject("NormalImageName");
            }
            return resolveSource(this.normalImageAttribute, converter);
        }

        public DataNode evaluateHighlightedImage(ValueConverter converter) {
            if (this.highlightedImageAttribute == null) {
                this.highlightedImageAttribute = getAttrObject("HighlightedImageName");
            }
            return resolveSource(this.highlightedImageAttribute, converter);
        }

        public DataNode evaluateDisabledImage(ValueConverter converter) {
            if (this.disabledImageAttribute == null) {
                this.disabledImageAttribute = getAttrObject("DisabledImageName");
            }
            return resolveSource(this.disabledImageAttribute, converter);
        }

        public DataNode evaluateHighlightedTextColor(ValueConverter converter) {
            if (this.highlightedTextColorAttribute == null) {
                this.highlightedTextColorAttribute = getAttrObject("HighlightedTextColor");
            }
            return resolveSource(this.highlightedTextColorAttribute, converter);
        }

        public DataNode evaluateSelectedImage(ValueConverter converter) {
            if (this.selectedImageAttribute == null) {
                this.selectedImageAttribute = getAttrObject("SelectedImageName");
            }
            return resolveSource(this.selectedImageAttribute, converter);
        }

        public DataNode evaluateSelected(ValueConverter converter) {
            if (this.selectedAttribute == null) {
                this.selectedAttribute = getAttrObject("Selected");
            }
            return resolveSource(this.selectedAttribute, converter);
        }

        public DataNode evaluateEnabled(ValueConverter converter) {
            if (this.enabledAttribute == null) {
                this.enabledAttribute = getAttrObject("Enabled");
            }
            return resolveSource(this.enabledAttribute, converter);
        }

        public boolean isSelected() {
            // Both reads resolve through the current scope's converter. Without explicit
            // attributes, Selected and Enabled come from the merged defaults "False" and "Yes".
            return readBoolean(evaluateSelected(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Selected");
        }

        public boolean isEnabled() {
            return readBoolean(evaluateEnabled(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Enabled");
        }

        public Producer getOnClickAction() {
            // Fetched once and cached until release.
            if (this.onClickAction == null) {
                this.onClickAction = (Producer) getChildObject("OnClick");
            }
            return this.onClickAction;
        }

        public Font.FontNode getFont() {
            if (this.font == null) {
                // Uses the same class lookup as the size. A missing Font element returns null
                // without caching; otherwise an absent "t" gives led.gui.Font and any other value
                // is prefixed with "led.".
                DataNode node = getDefinition().first("Font");
                if (node.isEmpty()) {
                    return null;
                }
                String fontName = node.stringOf("t");
                fontName = fontName == null ? "led.gui.Font" : "led." + fontName;
                this.font = (Font.FontNode) ComponentRegistry.getInstance()
                        .createByName(fontName, node, this);
            }
            return this.font;
        }

        public String getText() {
            return readString(evaluateText(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Text");
        }

        @Override
        public ActionResult select(String name) {
            // "OnClick" and "Font" give single bindings; any other name gets an empty binding.
            return "OnClick".equals(name) ? new Binding(getOnClickAction(), false)
                    : "Font".equals(name) ? new Binding(getFont(), false) : Binding.empty();
        }

        public String getNormalImageName() {
            return readString(evaluateNormalImage(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "NormalImageName");
        }

        public String getHighlightedImageName() {
            return readString(evaluateHighlightedImage(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "HighlightedImageName");
        }

        public String getDisabledImageName() {
            return readString(evaluateDisabledImage(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "DisabledImageName");
        }

        public String getHighlightedTextColor() {
            return readString(evaluateHighlightedTextColor(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "HighlightedTextColor");
        }

        public String getSelectedImageName() {
            return readString(evaluateSelectedImage(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "SelectedImageName");
        }

        @Override
        public List<Object> children() {
            ArrayList<Object> children = new ArrayList<Object>();
            // Only the parts that are present are listed, with the click action before the font.
            if (getOnClickAction() != null) {
                children.add(getOnClickAction());
            }
            if (getFont() != null) {
                children.add(getFont());
            }
            return children;
        }

        @Override
        public void release() {
            // Clears every cached attribute source, the click action and the font, so the next
            // reads look them up from the definition again.
            this.textAttribute = null;
            this.normalImageAttribute = null;
            this.highlightedImageAttribute = null;
            this.disabledImageAttribute = null;
            this.highlightedTextColorAttribute = null;
            this.selectedImageAttribute = null;
            this.unusedAttribute = null;
            this.selectedAttribute = null;
            this.enabledAttribute = null;
            this.onClickAction = null;
            this.font = null;
        }

        @Override
        protected View createView() {
            android.widget.Button button = new android.widget.Button(GuiGlobals.getMainFrame().getContext());
            // With a uiTag, the tag is parsed as an integer, mapped to a resource name by
            // NavigationDialog.getIdString and resolved as an "id" resource in the app package.
            // getIdentifier returns 0 when no such resource exists, and a non-numeric tag throws
            // NumberFormatException.
            if(uiTag != null) {
                Context context = GuiGlobals.getMainFrame().getContext();
                String packageName = context.getPackageName();
                button.setId(context.getResources().getIdentifier(NavigationDialog.getIdString(Integer.parseInt(uiTag)), "id", packageName));
                AppLogger.getInstance().info("DEBUG", "UITag: "+Integer.parseInt(uiTag));
                AppLogger.getInstance().info("DEBUG", "ID:  "+button.getId());
            }
            return button;
        }

        @Override
        public void applyStyle() {
            super.applyStyle();

            android.widget.Button button = (android.widget.Button) view;

            String iName = getNormalImageName();
            String sName = getSelectedImageName();
            String dName = getDisabledImageName();
            String hName = getHighlightedImageName();

            // Register to receive back button
            if (iName != null && iName.contains("back") != backRegistered) {
                if (backRegistered) {
                    unregisterSelf();
                    unregisterBackButton();
                } else {
                    AppLogger.getInstance().debug("ButtonInstance", "back button detected!");
                    registerSelf();
                    registerBackButton();
                }
            }

            // The selected, highlighted and disabled images are applied in that order after the
            // normal one, each replacing the background. The last one present wins, whatever the
            // button's state, except that the disabled image is only applied while the button is
            // disabled.
            if (iName == null || !iName.isEmpty()) {
                // A bitmap that fails to decode leaves the current background in place.
                BitmapDrawable image = loadBitmap(iName);
                if(image.getBitmap() != null){
                    NavigationDialog.setBackgroundCompat(button, image);
                }
            }
            // Empty names, which are the defaults, skip the image entirely.
            if (!sName.isEmpty()) {
                BitmapDrawable image = loadBitmap(sName);
                if(image.getBitmap() != null){
                    NavigationDialog.setBackgroundCompat(button, image);
                }
            }
            if (!hName.isEmpty()) {
                BitmapDrawable image = loadBitmap(hName);
                if(image.getBitmap() != null){
                    NavigationDialog.setBackgroundCompat(button, image);
                }
            }
            if (!dName.isEmpty() && !isEnabled()) {
                BitmapDrawable image = loadBitmap(dName);
                if(image.getBitmap() != null){
                    NavigationDialog.setBackgroundCompat(button, image);
                }
            }

            Font.FontNode font = getFont();
            if(font != null){
                // The font's size, typeface and colour are applied only when a Font element
                // exists; otherwise the widget keeps its own text styling.
                button.setTextSize((float) font.getSize());
                button.setTypeface(font.getTypeface());
                button.setTextColor(font.getColorValue());

                String HTC = getHighlightedTextColor();
                if(!HTC.isEmpty()){
                    int HTCInt = 0;
                    try{
                        // "0x" is rewritten to "#", so 0xFF0000 becomes #FF0000 for
                        // Color.parseColor. If parsing fails, the highlight colour is set to 0.
                        HTCInt = Color.parseColor(HTC.replace("0x", "#"));
                    }catch(Exception e){}
                    button.setHighlightColor(HTCInt);
                }

            }
        }

        @Override
        public void applyVisibility() {
            super.applyVisibility();

            android.widget.Button button = (android.widget.Button) view;

            // Clears any press filter left over from a touch, so the background starts unfiltered.
            button.getBackground().clearColorFilter();

            String alt = getText();
            // An empty Text keeps whatever text the button already shows.
            if (!alt.isEmpty()) {
                button.setText(alt);
            }

            // Size
            ViewSize.SizeInstance size = getSize();
            if (size != null) {
                // Sizes are given in dp and converted to pixels. Only positive results are
                // applied: the width as a maximum width and the height as an exact height.
                if (GuiGlobals.dpToPx((int) size.getWidth()) > 0)
                    button.setMaxWidth(GuiGlobals.dpToPx((int) size.getWidth()));
                if (GuiGlobals.dpToPx((int) size.getHeight()) > 0)
                    button.setHeight(GuiGlobals.dpToPx((int) size.getHeight()));
            }

            button.setSelected(isSelected());
            button.setEnabled(isEnabled());

            // Listeners are installed again on each visibility pass, which also restores the click
            // listener that unregisterBackButton clears.
            setupListeners();
        }

        private void setupListeners(){

            final android.widget.Button button = ((android.widget.Button) view);

            // Darken the background while pressed
            button.setOnTouchListener(new android.view.View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            AppLogger.getInstance().debug("ButtonInstance", "ttt MotionEvent.ACTION_DOWN");
                            button.getBackground().setColorFilter(1711276032, PorterDuff.Mode.SRC_ATOP);
                            break;
                        case MotionEvent.ACTION_UP:
                            AppLogger.getInstance().debug("ButtonInstance", "ttt MotionEvent.ACTION_UP");
                            button.getBackground().clearColorFilter();
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the button's own handling
                    // and the click listener still run.
                    return false;
                }
            });

            ((android.widget.Button) view).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click runs inside a runtime call on savedPage, and endCall in the
                    // finally block restores the previous context even when the action throws.
                    ExecutionContext current = getRuntime().beginCall(savedPage, true);
                    try {
                        Producer action = getOnClickAction();
                        if (action != null) {
                            action.produce();
                        }
                    } finally {
                        getRuntime().endCall(current);
                    }
                }
            });
        }

        @Override
        public void onPhaseChanged(Appearable.Phase phase, Object params) {
            // WILL_SHOW makes this button MainActivity's back button, and WILL_DISAPPEAR releases
            // that registration.
            if (phase == Appearable.Phase.WILL_SHOW) {
                registerBackButton();
            } else if (phase == Appearable.Phase.WILL_DISAPPEAR) {
                unregisterBackButton();
            }
        }

        private void registerBackButton() {
            AppLogger.getInstance().info("ButtonInstance", "registering for hardware back...");
            MainActivity.setBackButton((android.widget.Button) view);
            backRegistered = true;
        }

        private void unregisterBackButton() {
            // The click listener is cleared even when the button was not registered. MainActivity
            // is reset only when this button holds the registration.
            view.setOnClickListener(null);
            AppLogger.getInstance().info("ButtonInstance", "UNregistering for hardware back...");
            if (backRegistered) {
                MainActivity.setBackButton((android.widget.Button) null);
                backRegistered = false;
            }
        }

        BitmapDrawable loadBitmap(String imageName){
            BitmapDrawable image = null;

            try{

                Bitmap bmp;
                // Bundled assets are read from the "led/" folder. Any other name is resolved
                // through FilePaths.buildPath and decoded from a file, and decodeFile returns null
                // for a file it cannot decode.
                if (MainActivity.hasAsset(imageName)) {
                    bmp = BitmapFactory.decodeStream(GuiGlobals.getActivity().getAssets().open("led/" + imageName));
                } else {
                    FilePaths fPaths = FilePaths.getInstance();
                    String path = fPaths.buildPath(imageName, false);
                    try {
                        bmp = BitmapFactory.decodeFile(path);
                    } catch (Exception e) {
                        Logger2 logger = AppLogger.getInstance();
                        if (logger.isEnabled()) {
                            logger.error("Button", "image name: " + imageName);
                            logger.error("Button", "exception: " + e.toString());
                        }
                        bmp = null;
                    }
                }

                Resources res = GuiGlobals.getMainFrame().getContext().getResources();
                // Passing the resources lets the drawable scale to the display density. A null
                // bitmap still yields a drawable whose getBitmap() is null, which is what the
                // callers test. An exception before this point leaves image null.
                image = new BitmapDrawable(res, bmp);

            }catch(Exception e){}

            return image;
        }

    }
}
