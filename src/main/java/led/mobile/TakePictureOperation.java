/*
 * When executed, finds a TakePictureManager instance by the name in its TakePictureManagerName
 * attribute and starts a photo capture on it. The Operation attribute chooses the action. Only
 * takeAPicture, compared without regard to case, is handled, and any other value fails the current
 * scope. execute always returns a null node; the picture name arrives later through the manager's
 * output.
 */
package led.mobile;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import ledata.core.Instance;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class TakePictureOperation extends TypeFactory {


    @Override
    public Context2 instantiate(DataNode def, Context2 context) {
        Instance newInstance = new TakePictureOperationImpl(this,def,context);
        newInstance.init();
        return newInstance;
    }

    public static class TakePictureOperationImpl extends Action implements Producer {

        /**
         * Operation attribute reference, looked up on first use and cached.
         */
        private Object operationId;

        public String getOperation(){
            // Reads the resolved Operation value as a string using the current scope's converter.
            return readString(resolveOperation(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(),"Operation");
        }


        public DataNode resolveOperation(ValueConverter mapper){
            if(operationId == null){
                operationId = this.getAttrObject("Operation");
            }
            return resolveSource(operationId,mapper);
        }

        public TakePictureOperationImpl(TypeFactory def, DataNode data, Context2 context){
            super(def, data, context);
        }

        @Override
        public ActionResult select(String s) {
            return Binding.empty();
        }

        /**
         * Caches the attribute reference, then resolves it against the given converter on every
         * call.
         */
        public DataNode resolveManagerName(ValueConverter mapper) {
            // Resolve the DataNode representing the picture manager name
            if(managerNameId == null){
                managerNameId = this.getAttrObject("TakePictureManagerName");
            }
            return resolveSource(managerNameId,mapper);
        }

        /**
         * Set lazily by resolveManagerName.
         */
        private Object managerNameId;

        public String getManagerName(){
            // Read on every execute, so a change to the bound name takes effect on the next run.
            return readString(resolveManagerName(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(),"TakePictureManagerName");
        }

        @Override
        public List<Object> children() {
            // This action exposes no children.
            return new ArrayList<Object>();
        }

        @Override
        public DataNode execute() {
            DataNode result = DataNode.nullNode();
            // The child is fetched before the operation is checked. It must be a CaptureInstance,
            // or the cast throws.
            TakePictureManager.CaptureInstance pictureManager = (TakePictureManager.CaptureInstance) getChild2(this.getManagerName());
            String operation = getOperation();
            // getOperation must return a non-null value here. For example, TAKEAPICTURE matches
            // because the comparison ignores case.
            if (operation.equalsIgnoreCase("takeAPicture")) {
                pictureManager.launchCamera();
            }
            else{
                // Reports the unrecognised operation name through the current scope instead of
                // throwing.
                getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s",operation));
            }
            // Stays a null node on both branches.
            return result;
        }

    }
}
