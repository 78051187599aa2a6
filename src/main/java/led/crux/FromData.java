/*
 * Turns the Source value into one of several shapes: a list, a map, a mutable list store or map
 * node, or the source itself under a new name. The Editable, AsList and AsMap flags default to
 * False; Rename has no default, and a null Rename becomes the empty string. AsList is checked
 * before AsMap, so when both are true the list form wins. An empty source yields an empty mutable
 * store when Editable and a list or map is requested. Otherwise it yields a wrapped empty
 * ArrayList, a wrapped empty HashMap, or a wrapped null, each carrying the rename.
 */
package led.crux;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

/**
 * Converts an immutable structure into a Crux mutable one
 */
public class FromData extends TypeFactory {

    /**
     * Shared by every node this factory builds; it stays null if the XML failed to parse.
     */
    private DataNode defaults;

    public FromData() {
        try {
            defaults = DataNode.NodeFactory
                    .fromXmlString("<Defaults Editable=\"False\" AsList=\"False\" AsMap=\"False\"><Source t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        data = data.withChild(defaults);
        Instance instance = new FromDataNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class FromDataNode extends Generator implements Evaluator {

        /**
         * Raw attribute objects, each cached on first lookup; null means "not fetched yet".
         */
        private Object rename;

        private Object editable;

        private Object asList;

        private Object asMap;

        /**
         * The Source evaluator, found once and reused.
         */
        private Evaluator source;

        public FromDataNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        public DataNode getRename(ValueConverter valueConverter) {
            if (rename == null) {
                rename = getAttrObject("Rename");
            }
            return resolveSource(rename, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            // Only "Source" is selectable; any other name gets an empty binding.
            return "Source".equals(name) ? new Binding(getSource(), false) : Binding.empty();
        }

        public DataNode getAsList(ValueConverter valueConverter) {
            if (asList == null) {
                asList = getAttrObject("AsList");
            }
            return resolveSource(asList, valueConverter);
        }

        public DataNode getAsMap(ValueConverter valueConverter) {
            if (asMap == null) {
                asMap = getAttrObject("AsMap");
            }
            return resolveSource(asMap, valueConverter);
        }

        @Override
        public DataNode generate() {

            // get the source
            DataNode source = getSourceValue();

            // determine the method of conversion
            boolean editable = isEditable();
            boolean asList = isAsList();
            boolean asMap = isAsMap();
            String rename = getRename(getRuntime().getCurrentScope().getConverter()).string();
            // Normalising to "" gives the constructors a non-null name and lets the last branch
            // test for "no rename" with a single equals.
            rename = rename == null ? "" : rename;

            // if the source is empty
            DataNode.MutableMapNode resultMut = null;
            DataNode result;
            if (source.isEmpty()) {
                // Editable without AsList or AsMap does not return here and falls through to the
                // wrapped-null case below.
                if (editable) {
                    if (asList) {
                        result = new DataNode.ListStore(rename);
                        return result;
                    } else if (asMap) {
                        result = new DataNode.MutableMapNode(rename);
                        return result;
                    }
                }
                // if we are not editable, then edit vs. list vs map dont
                // matter since all represent a null
                if (asList) {
                    result = DataNode.wrap(new ArrayList<Object>(), rename);
                } else if (asMap) {
                    result = DataNode.wrap(new HashMap<Object, Object>(), rename);
                } else {
                    result = DataNode.wrap(null, rename);
                }
            } else if (asList) {
                // The source value is cast to a list without element checks. Items are used as
                // they are when not editable, and each is wrapped when editable.
                List<Object> list = (List<Object>) led.util.Converter.cast(source.value());
                if (editable) {

                    DataNode.ListStore var = new DataNode.ListStore(rename);
                    // Each raw item is wrapped into its own DataNode before being added to the
                    // store, so the store holds nodes rather than plain values.
                    for (Object item : list) var.list().add(DataNode.wrap(item));
                    result = var;
                } else {
                    result = DataNode.wrap(list, rename);
                }
            } else if (asMap) {
                if (editable) {
                    // resultMut exists only when Editable is true; the next line picks its map
                    // only in that same case.
                    resultMut = new DataNode.MutableMapNode(rename);
                }
                Map map = editable ? resultMut.map() : new HashMap<Object, Object>();
                for (String key : source.keys()) {
                    // Every key of the source is copied with the node its binding returns. A
                    // repeated key keeps the value put last.
                    map.put(key, (DataNode) source.select(key).get());
                }
                if (editable) {
                    result = resultMut;
                } else {
                    result = DataNode.wrap(map, rename);
                }
            } else {
                // With no rename the source node itself is returned. Otherwise withChildren is
                // called with a null list and the new name.
                if ("".equals(rename)) {
                    result = source;
                } else {
                    result = source.withChildren((List) null, rename);
                }
            }

            return result;
        }

        public boolean isEditable() {
            return readBoolean(getEditable(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Editable");
        }

        public boolean isAsMap() {
            return readBoolean(getAsMap(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AsMap");
        }

        public DataNode getEditable(ValueConverter valueConverter) {
            if (editable == null) {
                editable = getAttrObject("Editable");
            }
            return resolveSource(editable, valueConverter);
        }

        public DataNode getSourceValue() {
            Evaluator child = getSource();
            if (child == null) {
                // A missing Source evaluator is reported as an exception rather than a null value.
                throw new RuntimeException("Failed to generate \"Source\" since it is null");
            }
            return child.evaluate();
        }

        public Evaluator getSource() {
            if (source == null) {
                source = getSource("Source");
            }
            return source;
        }

        public boolean isAsList() {
            return readBoolean(getAsList(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AsList");
        }

        @Override
        public List<Object> children() {

            List<Object> ret = new ArrayList<>();

            // The Source evaluator is listed only when present, so the list has zero or one entry.
            Object source = getSource();
            if (source != null) {
                ret.add(source);
            }

            return ret;
        }
    }
}
