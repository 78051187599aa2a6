/*
 * Closes a modal page by handing its fragment transaction back to the page container that holds
 * it. The factory adds a Defaults child with Animation=Flip to every node and creates a
 * DismissModalView. When executed, the view resolves its TargetController child, moves the
 * transaction from that container to the container's parent, reloads the parent, and commits
 * through MainActivity.
 */
package led.gui;

import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.android.MainActivity;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.logging.AppLogger;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class DismissModal extends TypeFactory {

    private DataNode defaults;

    public DismissModal() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults Animation=\"Flip\"/>");
        } catch (ParseException2 ex) {
            ErrorReporter.getReporter().logException(ex);
        }
    }

    @Override
    public Context2 instantiate(DataNode node, Context2 cx) {

        DataNode nn  = node;
        // The defaults are attached without a null check, so a parse failure in the constructor
        // reaches withChild as null.
        nn = nn.withChild(defaults);
        Instance iv = new DismissModalView(this, nn, cx);
        iv.init();
        return iv;
    }

    public static class DismissModalView extends Action implements Producer {

        private PageContainer targetController;

        public DismissModalView(TypeFactory f, DataNode dataNode, Context2 cx) {
            super(f, dataNode, cx);
        }

        /**
         * Cached after the first non-null lookup, and cast to PageContainer.
         */
        public PageContainer getTargetController() {
            if (targetController == null) {
                targetController = (PageContainer) getChildObject("TargetController");
            }
            return targetController;

        }

        @Override
        public ActionResult select(String varName) {

            if ("TargetController".equals(varName)) {
                return new Binding(getTargetController(), false);
            }

            return Binding.empty();
        }

        @Override
        public List<Object> children() {
            List<Object> children = new ArrayList<Object>();

            PageContainer targetController = getTargetController();

            if (targetController != null) {
                children.add(targetController);
            }

            return children;
        }

        @Override
        public DataNode execute() {

            AppLogger.getInstance().info("dismiss modal", "dismiss modal");

            PageContainer targetController = getTargetController();

            // hand the fragment manager back to the parent container
            PageContainer back = targetController.getParent();
            FragmentTransaction back_t = targetController.getFragmentManager();
            // The transaction is detached from the target before the parent takes it and reloads.
            targetController.detachFragmentManager(back_t);
            back.attachFragmentManager(back_t);
            back.reload();

            // The commit receives both containers, so the old and new owners are known when it
            // runs.
            MainActivity.commitTransaction(back_t, targetController, back);

            // Returns the null data node rather than a Java null.
            return DataNode.nullNode();
        }
    }
}
