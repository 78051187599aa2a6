/*
 * Joins a Path attribute and a CompiledPath attribute into one file path through
 * FilePaths.buildPath and yields the result as a wrapped node. The factory parses a Defaults node
 * once in its constructor and adds it as a child of every definition before it creates an
 * instance. Each attribute reference is looked up once and cached, then resolved against the
 * current scope's converter on every generate call.
 */
package led.platform;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.FilePaths;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

/**
 * Returns a fully qualified file path
 */
public class GetFilePath extends TypeFactory {

    /**
     * Parsed once per factory and shared by every instance it creates.
     */
    private DataNode defaultConfig;

    public GetFilePath(){
        try {
            // Declares both the CompiledPath and the Path attributes.
            defaultConfig = DataNode.NodeFactory.fromXmlString("<Defaults CompiledPath=\"\" Path=\"\"/>");
        }
        catch(ParseException2 pe){
            // On a parse failure the exception is only logged, and defaultConfig stays null.
            ErrorReporter.getReporter().logException(pe);
        }
    }

    @Override
    public Context2 instantiate(DataNode def, Context2 context) {
        // The instance receives the definition with the defaults child added.
        def = def.withChild(defaultConfig);
        Instance itemInstance = new FilePathInstance(this,def,context);
        itemInstance.init();
        return itemInstance;
    }

    public static class FilePathInstance extends Generator implements  Evaluator {

        /**
         * Path attribute reference, resolved on first use and then reused.
         */
        private Object pathId;

        // -- Parameters
        public DataNode resolvePath(ValueConverter mapper){
            if(pathId == null){
                pathId = this.getAttrObject("Path");
            }
            return resolveSource(pathId,mapper);
        }


        public FilePathInstance(TypeFactory def, DataNode date, Context2 context){
            super(def,date,context);
        }

        @Override
        public ActionResult select(String s) {
            return Binding.empty();
        }


        /**
         * CompiledPath attribute reference, resolved on first use and then reused.
         */
        private Object compiledPathId;

        public DataNode resolveCompiledPath(ValueConverter mapper){
            if(compiledPathId == null){
                compiledPathId = this.getAttrObject("CompiledPath");
            }
            return resolveSource(compiledPathId,mapper);
        }

        /**
         * Combines the path with the compiled path.
         */
        @Override
        public DataNode generate() {
            // Path is read first and CompiledPath second. buildPath decides how the two are
            // combined.
            String pathValue = getPath();
            String compiledPathValue = getCompiledPath();
            String unifiedPath = FilePaths.getInstance().buildPath(pathValue, compiledPathValue);
            // Wrapped with no explicit name, unlike the named nodes produced elsewhere.
            return DataNode.wrap(unifiedPath);
        }

        /**
         * Return the file path root.
         */

        public String getPath(){
            // Both resolution and reading use the current scope's converter.
            return readString(resolvePath(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(),"Path");
        }

        /**
         * Return the compiled path.
         */
        public String getCompiledPath(){
            // Same pattern as getPath, applied to the CompiledPath attribute.
            return readString(resolveCompiledPath(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(),"CompiledPath");
        }

        @Override
        public List<Object> children() {
            // This generator has no children.
            return new ArrayList<Object>();
        }
    }

}
