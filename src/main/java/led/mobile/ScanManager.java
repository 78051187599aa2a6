/*
 * Provides an instance type that opens a scan dialog and routes scan results to its OnGetScan
 * child. startScan installs a result listener on the ScanDialog class, replaces any dialog
 * fragment tagged dialog, and shows a new ScanDialog titled from the Title attribute. When the
 * listener fires, the scanned text is queued for OnGetScan and run at once. The runner also
 * exposes OnViewController and OnGetQRPath through select and children, and can replace the main
 * activity's scanner listener with an empty one.
 */
package led.mobile;

import android.app.Fragment;
import android.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import app.android.MainActivity;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.gui.PageContainer;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.StringSplitter;

public class ScanManager extends TypeFactory {
    /**
     * Nothing in the app reads these constants.
     */
    public static final int SCANNER_ENCODE_QRCODE = 0;
    public static final int SCANNER_DECODE_QRCODE = 1;

    public ScanManager() {
    }

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        Instance instance = new ScanManagerRunner(this, argNode, currentContext);
        instance.init();
        return instance;
    }

    public static class ScanManagerRunner extends Instance {
        /**
         * Has no methods; setDialogListener stores an instance of it in the main activity's
         * scanner field.
         */
        public interface ScanDialogListener {
        }

        public interface ScanResultListener {
            /**
             * Called with the scanned text; the listener that startScan installs queues this text
             * for OnGetScan.
             */
            void onScanned(String tag);
        }

        private Object titleCache;
        /**
         * Children are fetched on first use and cached; a missing child stays null and is looked
         * up again on the next call.
         */
        private PageContainer viewController;
        private Producer onGetScan;
        private Producer onGetQRPath;

        public ScanManagerRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);
        }

        public String getTitle() {
            DataNode node = getTitleArg(getRuntime().getCurrentScope().getConverter());
            return readString(node, getRuntime().getCurrentScope().getConverter(), "Title");
        }

        public DataNode getTitleArg(ValueConverter resolver) {
            if (titleCache == null) titleCache = getAttrObject("Title");
            return resolveSource(titleCache, resolver);
        }

        public void setScanListener(ScanResultListener listener) {
            // Assigns a static field on ScanDialog, so the listener is shared across all runners
            // and the most recent startScan call wins.
            ScanDialog.scanListener = listener;
        }

        /**
         * The main frame's context must be the MainActivity, or the cast fails.
         */
        public void setDialogListener(ScanDialogListener listener) {
            ((MainActivity) GuiGlobals.getMainFrame().getContext()).scanner = listener;
        }

        @Override
        public ActionResult select(String action) {
            // Maps the three child names to bindings; any other name gets an empty binding.
            if ("OnViewController".equals(action))
                return new Binding(getViewController(), false);
            else if ("OnGetScan".equals(action))
                return new Binding(getOnGetScan(), false);
            else if ("OnGetQRPath".equals(action))
                return new Binding(getOnGetQRPath(), false);
            else
                return Binding.empty();
        }

        public void clearDialogListener(String data, String path) {
            // Overwrites the activity's scanner field with a listener that has no methods.
            setDialogListener(new ScanDialogListener() {
            });
        }

        public PageContainer getViewController() {
            if (viewController == null) viewController = (PageContainer) getChildObject("OnViewController");
            return viewController;
        }

        public Producer getOnGetScan() {
            if (onGetScan == null) onGetScan = (Producer) getChildObject("OnGetScan");
            return onGetScan;
        }

        public Producer getOnGetQRPath() {
            if (onGetQRPath == null) onGetQRPath = (Producer) getChildObject("OnGetQRPath");
            return onGetQRPath;
        }

        @Override
        public List<Object> children() {
            // Lists only children that exist, in the order OnViewController, OnGetScan,
            // OnGetQRPath.
            ArrayList result = new ArrayList();
            if (getViewController() != null) result.add(getViewController());
            if (getOnGetScan() != null) result.add(getOnGetScan());
            if (getOnGetQRPath() != null) result.add(getOnGetQRPath());
            return result;
        }

        public void startScan(String scandType) {
            // Installed before the dialog is shown, so a result from that dialog has a listener to
            // reach.
            setScanListener(new ScanResultListener() {
                @Override
                public void onScanned(String op) {
                    // Wraps the scanned text in a node named Scanned and queues OnGetScan with it;
                    // the next line drains the queue, so the handler runs inside this callback.
                    getRuntime().enqueue(getOnGetScan(),
                            DataNode.wrap(op, "Scanned"));
                    getRuntime().runPending();
                }
            });

            // Removal of the earlier dialog tagged dialog and the new show share one transaction,
            // and adding it to the back stack lets Back undo it.
            FragmentTransaction ft = GuiGlobals.getActivity().getFragmentManager().beginTransaction();
            Fragment prev = GuiGlobals.getActivity().getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // The title is passed through StringSplitter.exportString before it reaches the
            // dialog.
            String title = StringSplitter.exportString(getTitle());
            ScanDialog dialog = new ScanDialog(title);
            // show commits the transaction under the tag dialog, which the next startScan looks up
            // and removes.
            dialog.show(ft, "dialog");
        }
    }
}
