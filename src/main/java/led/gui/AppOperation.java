/*
 * Turns a definition node into an action whose execute reads its Operation attribute and carries
 * out one of several app-level tasks on the Android side. OpenUrl picks between a phone call, a
 * navigation dialog and a plain view intent by looking at the Url text; OpenQuickPay launches a
 * matching activity or a store page; LoadPTBEs evaluates the PTBEs source and registers the
 * resulting node with the component registry; Close finishes the current activity. The attribute
 * and source objects are cached on first use, while their values are read through the current
 * scope's converter on every call. instantiate calls init before returning the action.
 */
package led.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Action;
import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class AppOperation extends TypeFactory {

    public static class OperationInstance extends Action implements Producer {
        public OperationInstance(TypeFactory type, DataNode definition, Context2 instanceParent) {
            super(type, definition, instanceParent);
        }

        /**
         * The intent is started only when exactly one activity answers it; with zero or several
         * matches a view intent for a store page is started instead.
         */
        private void openQuickPay() {
			Context context = GuiGlobals.getMainFrame().getContext();
			Intent i = new Intent("com.example.quickpay.QUICK_PAY");
			i.setAction("com.example.quickpay.QUICK_PAY");
			i.addCategory("android.intent.category.DEFAULT");
			final PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(
				i, 0);
			boolean isIntentSafe = list.size() == 1;
			if (isIntentSafe) {
				context.startActivity(i);
			}
			else {
				i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.example.companion"));
				context.startActivity(i);
				
			}
		}

		private Object operationName;

        public String getOperation() {
            // Resolved and read anew on each call, so an Operation value bound to data can change
            // between executions.
            return readString(getOperationSetting(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
        }

        public DataNode getOperationSetting(ValueConverter c) {
            if (operationName == null) {
                operationName = getAttrObject("Operation");
            }
            return resolveSource(operationName, c);
        }

        @Override
        public ActionResult select(String name) {
            // Only PTBEs is offered here; the value is the cached evaluator, not its evaluated
            // node.
            if ("PTBEs".equals(name)) {
                return new Binding(getPtbesData(), false);
            }
            
            return Binding.empty();
        }

        private Object urlName = null;
        public DataNode getUrlSetting(ValueConverter c) {
        	if (urlName == null) {
        		urlName = getAttrObject("Url");
        	}
        	return resolveSource(urlName, c);
        }
        
		public String getUrl() {
        	return readString(getUrlSetting(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Url");
        }

        private Evaluator ptbes;

        public Evaluator getPtbesData() {
            if (ptbes == null) {
                // Only a non-null source is cached, so a definition without PTBEs is looked up
                // again on each call.
                ptbes = getSource("PTBEs");
            }
            return ptbes;
        }

        /**
         * Evaluates the source on every call; with no PTBEs source it throws instead of returning
         * an empty node.
         */
        public DataNode getPtbesFile() {
        	Evaluator eval = getPtbesData();
        	if (eval == null) {
        		throw new RuntimeException("Failed to generate \"PTBEs\" since it is null");
        	}
        	return eval.evaluate();
        }

        @Override
        public List<Object> children() {
            ArrayList<Object> list = new ArrayList<Object>();
            if (getPtbesData() != null) {
                list.add(getPtbesData());
            }
            return list;
        }

        @Override
        public DataNode execute() {
            String operation = getOperation();
            // The operation name is compared case-insensitively, so openurl and OPENURL both take
            // this branch.
            if (operation.equalsIgnoreCase("OpenUrl")) {
                String url = getUrl();
                // The telprompt check is a substring test, so it matches anywhere in the URL, not
                // only at the start.
                if (url.contains("telprompt")) {
                	TelephonyManager telManager =(TelephonyManager)GuiGlobals.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                	if(telManager.getPhoneType() != (TelephonyManager.PHONE_TYPE_NONE)) {
                		// replace removes every occurrence of prompt, so telprompt:5551234 becomes
                		// tel:5551234; when the device has no phone radio nothing is started.
                		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url.replace("prompt", "")));
                		GuiGlobals.getMainFrame().getContext().startActivity(callIntent);
                	}
                } 
                else if (url.startsWith("navigate")) {
                	// The text from index 12 on is split at commas and pieces 0 and 1 go to the
                	// dialog; a URL shorter than 12 characters or with no comma throws here.
                	String location = url.substring(12);
                	String[] latlon = location.split(",");
                	NavigationDialog.showNavigationDialog(latlon[0], latlon[1]);
                }
                else {
                	Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                	GuiGlobals.getMainFrame().getContext().startActivity(in);

                }
            } else if (operation.equalsIgnoreCase("OpenQuickPay")) {
            	openQuickPay();
            } else if (operation.equalsIgnoreCase("LoadPTBEs")) {
                // Evaluates the PTBEs source and registers the whole resulting node; a missing
                // source throws from getPtbesFile.
                DataNode ptbe = getPtbesFile();
                ComponentRegistry.getInstance().registerAll(ptbe);
            } else if (operation.equalsIgnoreCase("Close")) {
            	GuiGlobals.getActivity().finish();
            	// Close is the only branch that returns null; every other branch, including an
            	// unknown operation, returns the null node.
            	return null;
            }
            else {
                // An unknown operation marks the current scope as failed instead of throwing.
                getRuntime().getCurrentScope().fail(String.format("Unknown app operation: %s", operation));
            }
            return DataNode.nullNode();
        }
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 instanceParent) {
        OperationInstance instance = new OperationInstance(this, definition, instanceParent);
        instance.init();
        return instance;
    }
}
