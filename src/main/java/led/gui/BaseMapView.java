/*
 * Map view factory whose instances expose no child objects and no named bindings. Each definition
 * is merged with the inherited defaults before a MapViewInstance is created and initialized.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class BaseMapView extends BaseGUI {
    public static class MapViewInstance extends BaseGUI.ViewInstance {
        public MapViewInstance(TypeFactory factory, DataNode definition, Context2 parent) {
            super(factory, definition, parent);
        }

        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }

        @Override
        public ActionResult select(String name) {
            return Binding.empty();
        }

        /**
         * The centering, user-location and annotation methods have empty bodies here, so calling
         * them changes nothing unless a subclass overrides them.
         */
        public void setCenter(double latitude, double longitude, double latDegreesSpan, boolean animated) {

        }

        public void setShowUserLocation(boolean show) {

        }

        public void addAnnotation(String id, double latitude, double longitude, String title, String longDesc) {

        }

        public void removeAnnotation(String id) {

        }
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        ArrayList<DataNode> defaults = new ArrayList<DataNode>();
        addDefaults(defaults);
        // Defaults come only from BaseGUI and its superclasses, since this factory adds none of
        // its own.
        DataNode named = defaults.size() == 0 ? definition : definition.withChildren(defaults);
        Instance instance = new MapViewInstance(this, named, parent);
        instance.init();
        return instance;
    }
}
