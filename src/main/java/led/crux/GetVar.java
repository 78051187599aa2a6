package led.crux;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Factory for nodes that read a runtime variable by the Name attribute. It has no defaults, so
 * Name must be set.
 */
public class GetVar extends TypeFactory {

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        Instance instance = new GetVarNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class GetVarNode extends Generator implements Evaluator {

        private Object name;

        public GetVarNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        public DataNode getName(ValueConverter valueConverter) {
            if (name == null) {
                name = getAttrObject("Name");
            }
            return resolveSource(name, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            return Binding.empty();
        }

        @Override
        public DataNode generate() {

            // get the name of the variable
            String nameValue = getNameValue();

            // if this is in the form {child}x then it is in a child's variables
            DataNode ret;
            // A name like "{child}x" is split into a child name and a variable name, and the
            // variable is read from that child. Missing child names or a failed split are not
            // guarded here.
            if (nameValue.startsWith("{")) {
                String[] s = Converter.split(nameValue);
                // in this case we try to get the variable from that child
                ret = getChild2(s[0]).getVar(s[1]);
            } else {
                // get the value of the variable
                ret = getRuntime().getCurrentScope().lookupValue(nameValue);
            }
            // return null if there is no variable
            if (ret == null) {
                // An unknown variable yields a null value instead of null.
                ret = DataNode.wrap(null);
            }
            return ret;
        }

        public String getNameValue() {
            return readString(getName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Name");
        }

        @Override
        public List<Object> children() {

            List<Object> ret = new ArrayList<>();

            return ret;
        }

    }
}
