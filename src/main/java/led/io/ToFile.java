/*
 * Writes a source value to a file whose path comes from the Path attribute and returns the source.
 * Byte data is written raw and leaf values as converted text. Other nodes are serialized as XML or
 * JSON according to DataFormat, with XML as the default and the Source attribute by default taking
 * the crux.AsInput type.
 */
package led.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.FilePaths;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class ToFile extends TypeFactory {

    private DataNode defaults;

    public ToFile() {
        try {
            // Defaults are attached to each configuration node by instantiate, so DataFormat and
            // Source have values when omitted.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults EncryptionKey=\"\" Compressed=\"N\" DataFormat=\"xml\"><Source t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode node, Context2 context) {
        final DataNode config = node.withChild(defaults);
        final Instance instance = new FileWriter2(this, config, context);
        instance.init();
        return instance;
    }

    /**
     * Generator with no children and no selectable names; all its work happens in generate.
     */
    public static class FileWriter2 extends Generator implements Evaluator {

        private Object path;
        private Object source;
        private Object dataFormat;

        public FileWriter2(TypeFactory factory, DataNode node, Context2 context) {
            super(factory, node, context);
        }

        public DataNode path(ValueConverter converter) {
            if (path == null) {
                path = getAttrObject("Path");
            }
            return resolveSource(path, converter);
        }

        @Override
        public ActionResult select(String name) {
            return Binding.empty();
        }

        public DataNode source(ValueConverter converter) {
            if (source == null) {
                source = getAttrObject("Source");
            }
            return resolveSource(source, converter);
        }

        public DataNode dataFormat(ValueConverter converter) {
            if (dataFormat == null) {
                dataFormat = getAttrObject("DataFormat");
            }
            return resolveSource(dataFormat, converter);
        }

        @Override
        protected DataNode generate() {
            // Resolved before the try block, so a failure while writing still replaces it with an
            // empty node.
            DataNode source = source();
            try {
                // Path is resolved through FilePaths with the same false flag HttpRequest uses for
                // its save path.
                final String fullPath = FilePaths.getInstance().buildPath(path(), false);
                if (DataNode.BinaryNode.isBinary(source)) {
                    Converter.writeBytes(fullPath, DataNode.BinaryNode.asBytes(source));
                } else {
                    // A leaf node is written as its string form regardless of DataFormat.
                    if (source.isLeaf()) {
                        Converter.writeText(fullPath, getRuntime().getCurrentScope().getConverter().getString(source, ""));
                    } else {
                        // Only XML and JSON are written; any other format leaves the file
                        // untouched and still returns the source.
                        final String format = dataFormat().toUpperCase(Locale.ENGLISH);
                        if ("XML".equalsIgnoreCase(format)) {
                            DataNode.NodeConverter.writeXmlFile(fullPath, source, true);
                        } else if ("JSON".equalsIgnoreCase(format)) {
                            DataNode.NodeConverter.writeJsonFile(fullPath, source);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorReporter.getReporter().logException(e);
                // Any error while writing is logged and the generator returns an empty node
                // instead of the source.
                source = DataNode.wrap(null);
            }
            return source;
        }

        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }

        public String path() {
            return readString(path(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Path");
        }

        public DataNode source() {
            return source(getRuntime().getCurrentScope().getConverter());
        }

        public String dataFormat() {
            return readString(dataFormat(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "DataFormat");
        }

    }

}
