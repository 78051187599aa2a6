/*
 * Provides a text-entry component: EditBox adds its default attributes (return key, content type,
 * placeholder, style, a Font child with black colour and size 16, and an OnTextFieldDidChange
 * child of type actions.NOP) to the declaring node and builds an EditBoxNode around an Android
 * EditText. The node looks up its attributes and handler children on first use and caches them,
 * and applyStyle pushes font, hint, content type and return-key settings onto the widget. User
 * edits and return-key presses reach the runtime through the EditText's TextWatcher and
 * editor-action listener, each wrapped in a beginCall/endCall pair that runs the matching
 * producer. evaluate exposes the current text, while setTextSilently, showKeyboard and
 * hideKeyboard are what EditBoxOperation calls to drive the box from script.
 */
package led.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.ExecutionContext;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class EditBox extends BaseGUI {
    /**
     * Parsed once in the constructor and shared by every node this factory instantiates.
     */
    private DataNode defaults;
    public EditBox() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults Style=\"\" ReturnKeyType=\"Done\" ContentType=\"Normal\" PlaceholderText=\"\"><Font Color=\"black\" Size=\"16\"/><OnTextFieldDidChange t=\"actions.NOP\"/></Defaults>");
        } catch (ParseException2 ex) {
            ledata.core.Logger2 reporter = ErrorReporter.getReporter();
            reporter.logException(ex);
        }
    }
    @Override
    public void addDefaults(List<DataNode> list) {
        // This type's defaults go in before the superclass's, so the list runs from the most
        // specific type to the most general.
        list.add(defaults);
        super.addDefaults(list);
    }
    @Override
    public Context2 instantiate(DataNode node, Context2 scope) {
        DataNode src = node;
        // Defaults from this type and its superclasses are collected; only when some exist is the
        // source rebuilt with them added through withChildren, and the node is initialised before
        // it is returned.
        List<DataNode> l = new ArrayList<DataNode>();
        this.addDefaults(l);
        if (l.size() != 0) 
            src = node.withChildren(l);
        EditBoxNode editBoxNode = new EditBoxNode(this, src, scope);
        editBoxNode.init();
        return editBoxNode;
    }
    /**
     * Runtime instance backing one EditBox; its view field holds the EditText made in createView,
     * which every widget method here casts to EditText.
     */
    public static class EditBoxNode extends BaseGUI.ViewInstance implements Evaluator {
        public EditBoxNode(TypeFactory factory, DataNode node, Context2 scope) {
            super(factory, node, scope);
        }
        private Object placeholder;
        private Object returnKeyType;
        private Object contentType;
        private Object style;
        /**
         * True only while setTextSilently is replacing the text; afterTextChanged passes its
         * negation as the second beginCall argument, so programmatic changes are flagged
         * differently from typed ones.
         */
        private boolean ignoreChanges = false;
        private Font.FontNode font;
        private Producer onTextFieldDidChange;
        private Producer onEndEditing;
        private Producer onBeginEditing;
        private Producer onReturnKeyPressed;
        public Producer getOnTextFieldDidChange() {
            // Lookup runs on first use and the result is cached; a null result is not cached, so
            // the lookup repeats on each call until the child exists.
            if (onTextFieldDidChange == null) 
                this.onTextFieldDidChange = (Producer)this.getChildObject("OnTextFieldDidChange");
            return onTextFieldDidChange;
        }
        public DataNode fireTextFieldDidChange() {
            // Used by afterTextChanged only after it has seen a non-null producer, so produce is
            // not reached on a missing handler from that path.
            Producer prod = getOnTextFieldDidChange();
            return prod.produce();
        }
        public Producer getOnEndEditing() {
            if (onEndEditing == null) 
                this.onEndEditing = (Producer)this.getChildObject("OnEndEditing");
            return onEndEditing;
        }
        public String getReturnKeyTypeText() {
            // Resolves ReturnKeyType with the converter of the runtime's current scope at call
            // time, so the same node can yield different text in different scopes.
            return readString(this.getReturnKeyType(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "ReturnKeyType");
        }
        public Producer getOnReturnKeyPressed() {
            if (onReturnKeyPressed == null) 
                this.onReturnKeyPressed = (Producer)this.getChildObject("OnReturnKeyPressed");
            return onReturnKeyPressed;
        }
        boolean onReturnKeyAction() {
            // Opens a runtime call with a null node before running the handler; the finally block
            // closes it even if the producer throws, keeping beginCall and endCall paired.
            ExecutionContext callCtx = this.getRuntime().beginCall(DataNode.nullNode(), true);
            try {
                Producer prod = getOnReturnKeyPressed();
                if (prod != null) {
                    prod.produce();
                } else {
                    hideKeyboard();
                }
            } finally {
                this.getRuntime().endCall(callCtx);
            }
            // Returning true tells the EditText the editor action was handled, so no default
            // action follows.
            return true;
        }
        void showKeyboard() {
            EditText edit = (EditText) this.view;
            // Focus is requested first because the input method can only attach to the focused
            // view.
            edit.requestFocus();
            InputMethodManager mgr = 
                    (InputMethodManager) 
                    GuiGlobals.getMainFrame()
                    .getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Devices at HONEYCOMB or later ask for the keyboard for this field; older ones toggle
            // the soft input instead.
            if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.HONEYCOMB) {
                mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            } else {
                mgr.toggleSoftInput(0, 0);
            }
         }
         void hideKeyboard() {
            EditText edit = (EditText) this.view;
    
            // Acts only when the activity's focused view is an EditText, then clears focus from
            // this box and hides the soft input using this box's window token.
            if (GuiGlobals
                   .getActivity()
                   .getCurrentFocus() instanceof EditText
                   && GuiGlobals
                   .getActivity()
                   .getCurrentFocus() != null) {
                edit.clearFocus();
                InputMethodManager imm = (InputMethodManager) GuiGlobals
                       .getMainFrame()
                       .getContext()
                       .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
       }
        public Producer getOnBeginEditing() {
            if (onBeginEditing == null) 
                this.onBeginEditing = (Producer)this.getChildObject("OnBeginEditing");
            return onBeginEditing;
        }
        @Override
        public DataNode evaluate() {
            // Returns the live widget text, so the value always matches what is on screen rather
            // than any attribute.
            String text = ((EditText) this.view).getText().toString();
            return DataNode.wrap(text);
        }
        public DataNode getPlaceholder(ValueConverter fmt) {
            // The attribute object is fetched once and cached, but resolveSource runs on every
            // call with the supplied converter.
            if (this.placeholder == null) 
                this.placeholder = getAttrObject("PlaceholderText");
            return resolveSource(this.placeholder, fmt);
        }
        @Override
        public void onPrepare() {
        }
        @Override
        public void doInit(PageItem parentItem, ViewGroup parent) {
            super.doInit(parentItem, parent);
            this.registerSelf();
        }
        @Override
        public ActionResult select(String propertyName) {
            // Exposes the font and the four handler children by name; any other name yields an
            // empty binding.
            Object result = null;
            if ("Font".equals(propertyName)) {
                result = new Binding(this.getFont(), false);
            } else if ("OnBeginEditing".equals(propertyName)) {
                result = new Binding(this.getOnBeginEditing(), false);
            } else if ("OnTextFieldDidChange".equals(propertyName)) {
                result = new Binding(this.getOnTextFieldDidChange(), false);
            } else if ("OnEndEditing".equals(propertyName)) {
                result = new Binding(this.getOnEndEditing(), false);
            } else if ("OnReturnKeyPressed".equals(propertyName)) {
                result = new Binding(this.getOnReturnKeyPressed(), false);
            }
            if (result == null) 
                result = Binding.empty();
            return (ActionResult) result;
        }
        public DataNode getContentType(ValueConverter fmt) {
            if (this.contentType == null) 
                this.contentType = getAttrObject("ContentType");
            return resolveSource(this.contentType, fmt);
        }
        @Override
        public void onPhaseChanged(Appearable.Phase phase, Object param) {
            // On DID_DISAPPEAR the soft input is hidden for this view's window regardless of which
            // view has focus, so the keyboard does not outlive the page.
            if (phase == Appearable.Phase.DID_DISAPPEAR) {
                InputMethodManager imm = (InputMethodManager) GuiGlobals
                       .getActivity()
                       .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.view.getWindowToken(),
                       InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }
        public DataNode getStyle(ValueConverter fmt) {
            if (this.style == null) 
                this.style = getAttrObject("Style");
            return resolveSource(this.style, fmt);
        }
        public String getPlaceholderText() {
            return readString(this.getPlaceholder(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "PlaceholderText");
        }
        public String getContentTypeText() {
            return readString(this.getContentType(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "ContentType");
        }
        public Font.FontNode getFont() {
            if (this.font == null) {
                // Returns null when no Font child is declared; otherwise the font instance is
                // created once through the ComponentRegistry with this node as its scope and
                // cached.
                DataNode node = this.getDefinition().first("Font");
                if (node.isEmpty()) {
                    return null;
                }
                String targetName = node.stringOf("t");
                // The type name is taken from the child's t attribute: none gives led.gui.Font,
                // and t="gui.Font" becomes "led." + "gui.Font" = led.gui.Font.
                if (targetName == null) {
                    targetName = "led.gui.Font";
                } else {
                    targetName = "led." + targetName;
                }
                ComponentRegistry registry = ComponentRegistry.getInstance();
                this.font = (Font.FontNode)
                        registry.createByName(
                                targetName, node, this);
            }
            return this.font;
        }
        @Override
        protected View createView() {
            EditText view = new EditText(GuiGlobals
                    .getMainFrame()
                    .getContext());
            view
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    return onReturnKeyAction();
                }
            });
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Each text change opens a runtime call whose second argument is false while
                    // setTextSilently is running and true otherwise, and the finally block closes
                    // it even if the handler throws.
                    ExecutionContext callCtx = getRuntime().beginCall(DataNode
                            .nullNode(), !ignoreChanges);
                    try {
                        Producer prod = getOnTextFieldDidChange();
                        if (prod != null) {
                            fireTextFieldDidChange();
                        }
                    } finally {
                        getRuntime().endCall(callCtx);
                    }
                }
            };
            view.addTextChangedListener(textWatcher);
            return view;
        }
        @Override
        public List<Object> children() {
            // The font comes first, then the handlers in the order OnBeginEditing,
            // OnTextFieldDidChange, OnEndEditing, OnReturnKeyPressed; absent ones are skipped.
            List<Object> list = new ArrayList<Object>();
            if (this.getFont() != null) {
                list.add(this.getFont());
            }
            if (this.getOnBeginEditing() != null) 
                list.add(this.getOnBeginEditing());
            if (this.getOnTextFieldDidChange() != null) 
                list.add(this.getOnTextFieldDidChange());
            if (this.getOnEndEditing() != null) 
                list.add(this.getOnEndEditing());
            if (this.getOnReturnKeyPressed() != null) 
                list.add(this.getOnReturnKeyPressed());
            return list;
        }
        void setTextSilently(String text) {
            EditText edit = (EditText) this.view;
            // The flag is set around setText because the TextWatcher fires during setText itself,
            // and the finally block resets it even if setText throws.
            this.ignoreChanges = true;
            try {
                edit.setText(text);
            } finally {
                this.ignoreChanges = false;
            }
        }
        public DataNode getReturnKeyType(ValueConverter fmt) {
            if (this.returnKeyType == null) 
                this.returnKeyType = getAttrObject("ReturnKeyType");
            return resolveSource(this.returnKeyType, fmt);
        }
        @Override
        public void applyStyle() {
            // The background is applied first with -1, and an explicit background colour from
            // getBackgroundColor then overrides it on the EditText.
            super.applyBackground(Integer.valueOf(-1));
            EditText box = (EditText) this.view;
            // Relies on getFont returning a font; text colour and hint colour both come from the
            // same font colour value.
            Font.FontNode font = this.getFont();
            Typeface tf = font.getTypeface();
            box.setTypeface(tf);
            box.setTextSize((float) font.getSize());
            box.setTextColor(font.getColorValue());
            box.setHint(this.getPlaceholderText());
            box.setHintTextColor(font.getColorValue());
            Integer bg = getBackgroundColor();
            if (bg != null) {
                box.setBackgroundColor(bg);
            }
            if (!this.getStyleText().equalsIgnoreCase("none")) {
    
            }
            String ctype = this.getContentTypeText();
            // Password only sets the masking transformation; Email, Numbers and Phone only set the
            // raw input type; any other value, including the default Normal, clears masking and
            // uses plain text input.
            if (ctype.equalsIgnoreCase("Password")) {
                box.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else if (ctype.equalsIgnoreCase("Email")) {
                box.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (ctype.equalsIgnoreCase("Numbers")) {
                box.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (ctype.equalsIgnoreCase("Phone")) {
                box.setRawInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                box.setTransformationMethod(null);
                box.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }
            ctype = this.getReturnKeyTypeText();
            // Only Done and Next change the IME options; any other ReturnKeyType text leaves the
            // widget's current options as they are.
            if (ctype.equalsIgnoreCase("Done")) {
                box.setImeOptions(6);
            } else if (ctype.equalsIgnoreCase("Next")) {
                box.setImeOptions(5);
            }

        }
        public String getStyleText() {
            // Like the other text getters, this resolves Style with the current scope's converter
            // on every call.
            return readString(this.getStyle(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Style");
        }
    }
}
