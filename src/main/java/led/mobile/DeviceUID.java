/*
 * Provides a generator type that returns the device's Settings.Secure.ANDROID_ID value as a string
 * node. The value is read through the main frame's Android context on each generate call.
 */
package led.mobile;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Implements a Generator to get the device unique id (the Android id).
 */
public class DeviceUID extends TypeFactory {

    public DeviceUID() {
    }

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        // Arguments are passed through unchanged, because this generator reads no attributes.
        Instance instance = new DeviceUIDRunner(this, argNode, currentContext);
        instance.init();
        return instance;
    }

    public static class DeviceUIDRunner extends Generator implements Evaluator {

        public DeviceUIDRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);
        }

        @Override
        public DataNode generate() {

            // The main frame must exist when generate runs, since its context supplies the content
            // resolver used below.
            Context context = GuiGlobals.getMainFrame().getContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with an empty string turns a null setting into the text "null", so the
            // wrapped value is always a non-null string.
            String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return DataNode.wrap(androidId);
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
