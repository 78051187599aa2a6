/*
 * Provides a map element type. Its factory merges the defaults into the definition, builds a
 * MapViewElement and initialises it before returning it. The element inherits its map behaviour
 * from GoogleMapView.GoogleMapState, and it exposes no named bindings and no children.
 */
package led.gui;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

@SuppressLint("ValidFragment")
public class MapView extends BaseMapView {

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent) {
        List<DataNode> defs = new ArrayList<>();
        addDefaults(defs);
        DataNode def = definition;
        // An empty defaults list keeps the definition unchanged.
        if (defs.size() != 0) def = definition.withChildren(defs);
        MapViewElement e = new MapViewElement(this, def, parent);
        e.init();
        return e;
    }

    public static class MapViewElement extends GoogleMapView.GoogleMapState {
        public MapViewElement(TypeFactory factory, DataNode definition, Context2 parent) {
            super(factory, definition, parent);
        }

        @Override
        public ActionResult select(String n) {
            // No sub-binding is exposed by name.
            return Binding.empty();
        }

        @Override
        public List<Object> children() {
            return new ArrayList<>();
        }
    }
}
