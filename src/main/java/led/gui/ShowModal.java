/*
 * Presents one page container modally on top of another. The factory adds an Animation of Flip to
 * every definition before it builds the instance. execute takes the TargetController and
 * OpensOnController children, registers the opener as a child of the target, moves the opener's
 * fragment transaction over to the target and commits it through MainActivity. Both controllers
 * are looked up once and cached, and are exposed through select and children.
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
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.logging.AppLogger;
import led.parser.ParseException2;

public class ShowModal extends TypeFactory {
    /**
     * Stays null if the fixed XML fails to parse; the exception is logged.
     */
    private DataNode modalDefaults;

    public ShowModal() {
        try {
            modalDefaults = DataNode.NodeFactory.fromXmlString("<Defaults Animation=\"Flip\"/>");
        } catch (ParseException2 ex) {
            ErrorReporter.getReporter().logException(ex);
        }
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        // add the defaults.
        definition = definition.withChild(modalDefaults);
        ShowModalInstance layout = new ShowModalInstance(this, definition, parent);
        layout.init();

        return layout;
    }


    public static class ShowModalInstance extends Action implements Producer {
        private PageContainer targetController;
        private PageContainer opensOnController;


        public ShowModalInstance(TypeFactory type, DataNode definition, Context2 parent) {
            super(type, definition, parent);
        }

        public PageContainer getTargetController() {
            // Cached after the first lookup; null when the definition has no such child.
            if (targetController == null) targetController = (PageContainer) getChildObject("TargetController");
            return targetController;
        }

        public PageContainer getOpensOnController() {
            if (opensOnController == null) opensOnController = (PageContainer) getChildObject("OpensOnController");
            return opensOnController;
        }


        @Override
        public ActionResult select(String name) {
            Binding ret;
            if ("TargetController".equals(name)) {
                ret = new Binding(getTargetController(), false);
            } else if ("OpensOnController".equals(name)) {
                ret = new Binding(getOpensOnController(), false);
            } else {
                ret = Binding.empty();
            }

            return ret;
        }

        @Override
        public List<Object> children() {
            List<Object> ret = new ArrayList<Object>();
            if (getTargetController() != null) ret.add(getTargetController());
            if (getOpensOnController() != null) ret.add(getOpensOnController());
            return ret;
        }

        @Override
        public DataNode execute() {
            AppLogger.getInstance().info("show modal", "show modal");
            PageContainer fragment = getTargetController();
            PageContainer parent = getOpensOnController();
            // The opener becomes a child of the target container.
            fragment.addChild(parent);
            // display
            FragmentTransaction fm = parent.getFragmentManager();
            parent.detachFragmentManager(fm);
            fragment.attachFragmentManager(fm);
            MainActivity.commitTransaction(fm, parent, fragment);
            return DataNode.nullNode();
        }
    }
}
