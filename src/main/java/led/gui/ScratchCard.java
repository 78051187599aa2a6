/*
 * Shows an image under a scratchable cover using a ScratchView and reports scratching to a script
 * action. applyVisibility resolves the Image attribute either as binary data decoded in place or
 * as a file path decoded at reduced size, and it hides the view when the image is empty. The
 * view's listener passes each alpha change to fireScratch, which runs the OnScratch producer
 * inside a runtime call whose argument is that value. ScratchCardOperation drives reset to restore
 * the cover, and release drops cached image state.
 */
package led.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.android.BitmapWorkerTask;
import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ExecutionContext;
import ledata.core.FilePaths;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.logging.AppLogger;

public class ScratchCard extends BaseGUI {

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        //process default value expressions

        List<DataNode> defaults = new ArrayList();
        addDefaults(defaults);
        if (defaults.size() != 0) {
            definition = definition.withChildren(defaults);
        }

        ScratchCardInstance ret = new ScratchCardInstance(this, definition, parent);
        ret.init();
        return ret;
    }

    public static class ScratchCardInstance extends BaseGUI.ViewInstance {
        /**
         * Cached handle for the Image attribute; release clears it so it is looked up again
         * afterwards.
         */
        private Object imageProperty;
        private Producer scratchAction;
        /**
         * Last file path handed to the decoder; null when the image came from bytes or after
         * release.
         */
        private String imagePath = null;
        public static  int  instanceCount = 0;

        public ScratchCardInstance (TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }

        public DataNode getImageSource (ValueConverter cv) {
            if (imageProperty == null) imageProperty = getAttrObject("Image");
            return resolveSource(imageProperty, cv);
        }

        @Override
        public void applyVisibility () {
            // Before createView has run there is no view to update, so nothing happens.
            if (view != null) {
                ScratchView view = (ScratchView)this.view;

                DataNode image = getImage();
                view.setVisibility(View.VISIBLE);
                Bitmap bitmap = null;
                String path;
                if (DataNode.BinaryNode.isBinary(image)) {
                    path = "";
                }
                else {
                    // A null node, a null string or an empty string all count as no image: the
                    // bitmap is cleared and the view is hidden.
                    if (image != null && image.string() != null && !image.string().isEmpty()) {
                        path = FilePaths.getInstance().buildPath(image.string(),false);
                    }
                    else {
                        view.setImageBitmap(null);
                        view.setVisibility(View.GONE);
                        return;
                    }
                }

                if (DataNode.BinaryNode.isBinary(image)) {
                    byte[] data = DataNode.BinaryNode.asBytes(image);
                    // decodeByteArray returns null for bytes it cannot decode, and setImage then
                    // leaves the current bitmap in place.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                else {
                    try {
                        imagePath = path;
                        // The file is decoded sampled toward 350 by 350 pixels rather than at full
                        // size.
                        bitmap = BitmapWorkerTask.decodeSampledBitmap(imagePath, 350, 350);
                    }
                    catch (Exception e) {
                        // A failed decode is only logged; bitmap stays null, so the view keeps any
                        // earlier image.
                        AppLogger.getInstance().exception("ScratchCardInstance", e);
                    }
                }

                setImage(bitmap);
            }
        }


        public DataNode getImage () {
            return getImageSource(getRuntime().getCurrentScope().getConverter());
        }



        public void fireScratch(double scratchTransparency) {
            // The scratch value is wrapped as the call's argument for the OnScratch action;
            // endCall in the finally block closes the call even when produce throws.
            ExecutionContext ec = getRuntime().beginCall(DataNode.wrap(scratchTransparency), true);
            try {
                Producer gesture = getScratchAction();
                // A card with no OnScratch child ignores scratching.
                if (gesture != null) {
                    gesture.produce();
                }
            }
            finally {
                getRuntime().endCall(ec);
            }
        }


        public void setImage(final Bitmap imageView) {
            if (imageView != null && view != null) {
                ScratchView scratchView = (ScratchView)this.view;
                scratchView.setImageBitmap(imageView);
            }
        }

        /**
         * Created with the instance so that createView can hand it to each new ScratchView.
         */
        ScratchView.ScratchListener scratchListener = new ScratchView.ScratchListener() {

            @Override
            public void onAlphaChanged(int currentAlpha) {
                // The int alpha is widened to double, so 128 is passed on as 128.0.
                fireScratch((double) currentAlpha);
            }
        };


        @Override
        public ActionResult select(String name) {
            if ("OnScratch".equals(name)) {
                return new Binding(getScratchAction(), false);
            }
            else {
                return Binding.empty();
            }
        }

        public Producer getScratchAction () {
            if (scratchAction == null) scratchAction = (Producer) getChildObject("OnScratch");
            return scratchAction;
        }

        void reset() {
            ScratchView view = (ScratchView)this.view;
            // Needs the view to exist already; ScratchCardOperation calls this for its StartNew
            // operation.
            view.resetCover();
        }

        @Override
        protected View createView() {
            Context context = GuiGlobals.getMainFrame().getContext();
            ScratchView scratch = new ScratchView(context);
            scratch.setCustomEventListener(scratchListener);
            return scratch;
        }

        @Override
        public List<Object> children () {
            List<Object> ret = new ArrayList();

                    if (getScratchAction() != null) ret.add(getScratchAction());

            return ret;
        }

        @Override
        public void release() {
            // Cached image state is cleared before the base class releases the rest.
            imageProperty = null;
            imagePath = null;
            super.release();
        }
    }
}
