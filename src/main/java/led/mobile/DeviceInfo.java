/*
 * Provides a generator type that reports the running device's model, device name and manufacturer
 * from android.os.Build as one string, with no inputs, actions or children.
 */
package led.mobile;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Implements a Generator to get the device info: model, device and manufacturer.
 */
public class DeviceInfo extends TypeFactory {

    public DeviceInfo() {
    }

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        // Arguments are passed through as given, because this generator reads no attributes.
        Instance instance = new DeviceInfoRunner(this, argNode, currentContext);
        instance.init();
        return instance;
    }

    public static class DeviceInfoRunner extends Generator implements Evaluator {

        public DeviceInfoRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);

        }

        @Override
        public DataNode generate() {

            // The Build fields are read on every generate call and joined with single spaces:
            // model M1, device d1 and manufacturer Maker give "M1 d1 Maker".
            String model = Build.MODEL;
            String device = Build.DEVICE;
            String manufacturer = Build.MANUFACTURER;

            String codeName = Build.VERSION.CODENAME;

            DataNode retVal = DataNode.wrap(String.format("%s %s %s", model, device, manufacturer, codeName));
            return retVal;
        }


        @Override
        public ActionResult select(String actionName) {
            // This generator has no named actions, so every action name gets an empty binding.
            return Binding.empty();
        }

        @Override
        public List<Object> children() {
            return new ArrayList();
        }
    }
}
