package ledata.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import led.util.Converter;
import led.util.StringSplitter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.view.NodeView;
import led.xml.DataSource2;
import led.xml.ElementBuilder;
import led.parser.ParseException2;
import led.xml.XmlElement;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import org.json.simple.JSONValue;

public abstract class DataNode implements Serializable, Iterable<DataNode>, NodeView {
    private static final HashMap<String, String> internPool = new HashMap<>();

    private static DataNode.NullNode NULL_NODE = new DataNode.NullNode();

    /**
     * Optional default nodes, consulted when a lookup on this node finds nothing.
     */
    private List<DataNode> children = null;

    /**
     * Optional name for this DataNode.
     */
    private String tag = "";

    /**
     * Wrap a Java value as a DataNode.
     *
     * @param data The value to wrap.
     * @return New DataNode, or null if the type of the value is not supported.
     */
    public static DataNode wrap(Object data) {
        return wrap(data, null);
    }

    /**
     * Wrap a Java value as a DataNode and give it a name.
     *
     * @param data The value to wrap.
     * @param name The name to give to the DataNode, if any.
     * @return New wrapped DataNode, or null if the type of the value is not supported.
     */
    public static DataNode wrap(Object data, String name) {
        return wrap(data, name, false);
    }

    /**
     * Wrap a Java value as a DataNode and give it a name. A value that already is a DataNode
     * is returned unchanged and is not renamed.
     *
     * @param data    The value to wrap.
     * @param name    The name to give the DataNode, if any.
     * @param shallow If true, list elements and map values are wrapped as well.
     * @return New wrapped DataNode, or null if the type of the value is not supported.
     */
    public static DataNode wrap(Object data, String name, boolean shallow) {
        DataNode n;
        // An existing DataNode is returned as is and the name is ignored, so the caller's tag is
        // not applied.
        if (data instanceof DataNode) {
            return (DataNode) data;
        } else if (data == null) {
            n = (name != null) ? new DataNode.NullNode() : DataNode.NullNode.nullNode();
        } else if (data instanceof XmlElement) {
            n = NodeFactory.fromElement((XmlElement) data);
        } else if (data instanceof String) {
            n = new DataNode.StringNode((String) data);
        } else if (data instanceof Boolean) {
            // Booleans and whole numbers are stored as their text. Their original type is lost,
            // and toJavaValue can only restore it through a schema.
            n = new DataNode.StringNode(data.toString());
        } else if (data instanceof Integer) {
            n = new DataNode.StringNode(data.toString());
        } else if (data instanceof Long) {
            n = new DataNode.StringNode(data.toString());
        } else if (data instanceof Double) {
            // A Double is written with eight decimal places in English format, so 1.5 becomes
            // "1.50000000" and 0.1 + 0.2 becomes "0.30000000".
            n = new DataNode.StringNode(String.format(Locale.ENGLISH, "%.8f", (Double) data));
        } else if (data instanceof byte[]) {
            n = new DataNode.BinaryNode((byte[]) data);
        } else if (data instanceof DataSource2) {
            n = NodeFactory.fromElement(((DataSource2) data).getRoot());
        } else if (data instanceof List) {
            // In shallow mode each element is wrapped recursively, so nested Java lists and maps
            // become DataNodes.
            if (shallow) {
                List djList = (List) data;
                List<DataNode> ledata = new ArrayList<>(djList.size());
                for (Object o : djList) {
                    ledata.add(DataNode.wrap(o, null, true));
                }
                List convList = (List) Converter.cast(ledata);
                n = new DataNode.ListNode(convList);
            } else {
                // Outside shallow mode the list is used as is, so its elements are expected to
                // already be DataNodes.
                List convList_ = (List) Converter.cast(data);
                n = new DataNode.ListNode(convList_);
            }
        } else if (data instanceof Map) {
            if (shallow) {
                Map djMap = (Map) data;
                Map<String, DataNode> ledata = new HashMap<>(djMap.size());
                for (Object nodeObj : djMap.entrySet()) {
                    Map.Entry<String, Object> node = (Map.Entry<String, Object>) nodeObj;
                    String key = node.getKey();
                    // Each map value is tagged with its key, which lets the XML writers name child
                    // elements.
                    ledata.put(key, DataNode.wrap(node.getValue(), key, true));
                }
                n = new DataNode.MapNode(ledata);
            } else {
                Map convMap_ = (Map) Converter.cast(data);
                n = new DataNode.MapNode(convMap_);
            }
        } else {
            // Unsupported types return before tagging, so callers receive null rather than a node.
            return null;
        }

        if (name != null) {
            // The name is set after construction, so it replaces any tag a factory method gave the
            // node, such as an element name.
            n.setTag(name);
        }
        return n;
    }

    /**
     * Create an ElementBuilder from the value of a DataNode.
     *
     * @param node A DataNode to convert.
     * @param path An optional name for the builder; if null, the node's tag name is used.
     * @return A new or reused ElementBuilder.
     */
    public static ElementBuilder toBuilder(DataNode node, String path) {

        ElementBuilder e;
        Object o = node.value();

        // NullNode inherits value() from DataNode, which returns its string() and is null, so an
        // empty builder is made in that case.
        if (o instanceof DataNode.NullNode || o == null) {
            // Null. (empty ElementBuilder)
            e = new ElementBuilder();
        } else if (o instanceof ElementBuilder) {
            e = (ElementBuilder) o;
        } else if (o instanceof List) {
            // List of builders.
            List<ElementBuilder> list = (List<ElementBuilder>) (List) Converter.cast(o);
            e = new ElementBuilder();
            for (ElementBuilder child : list) {
                e.addChild(child);
            }
        } else if (o instanceof XmlElement) {
            e = new ElementBuilder((XmlElement) o);
        } else {
            // Wrap up any raw values as text.
            e = new ElementBuilder();
            e.setText(o.toString());
        }

        // overwrite name if one was provided
        if (path != null) {
            e.setName(path);
        } else if (!node.tagName().isEmpty()) {
            e.setName(node.tagName());
        }

        return e;
    }

    /**
     * Replaces the default children with the concatenation of the two given lists, if either is non-empty.
     */
    private void concatChildren(List<DataNode> delta, List<DataNode> children) {
        // When both lists are empty or null, the existing default children are left untouched and
        // not cleared.
        if ((delta != null && delta.size() != 0) || (children != null && children.size() != 0)) {
            // A new list is built so the copy never shares a list object with the node it came
            // from.
            this.children = new ArrayList<>();
            if (delta != null) this.children.addAll(delta);
            if (children != null) this.children.addAll(children);
        }
    }

    private void appendChildren(List<DataNode> delta, DataNode child) {
        if ((delta != null && delta.size() != 0) || (child != null)) {
            this.children = new ArrayList<>();
            if (delta != null) this.children.addAll(delta);
            if (child != null) this.children.add(child);
        }
    }

    private static void logParseFailure(Exception e) {
        Logger2 log = ErrorReporter.getReporter();
        if (!log.isEnabled()) return;
        log.logError("JsonReader: parse failed (fromJSONStream): " + e.getMessage());
    }

    /**
     * Set the children for this node.
     *
     * @param children The list to define as children.
     */
    private void setChildren(List<DataNode> children) {
        this.children = children;
    }


    /**
     * Set this node's children to the [delta] node's children followed by the given ones.
     */
    private void mergeChildren(DataNode delta, List<DataNode> children) {
        this.concatChildren(delta.children, children);
    }

    /**
     * Returns the shared empty node.
     *
     * @return Singleton null node.
     */
    public static DataNode nullNode() {
        return NULL_NODE;
    }

    /**
     * Return a copy of this node with the given default children appended.
     *
     * @param delta The default children to append.
     * @return A copy of this node.
     */
    public DataNode withChildren(List<DataNode> delta) {
        // A single-element list goes through withChild, which skips a null or empty child. The
        // general path keeps any entries as given.
        if (delta != null && delta.size() == 1)
            return withChild(delta.get(0));
        return withChildren(delta, null);
    }

    /**
     * Return a copy of this node with the given default children appended.
     *
     * @param delta The default children to append.
     * @param tag   Optional tag to set on the resulting node.
     * @return A copy of this node.
     */
    public DataNode withChildren(List<DataNode> delta, String tag) {
        DataNode copy;
        copy = copy();
        // The copy receives this node's defaults followed by delta. copy() does not carry children
        // over, so they are added again here.
        copy.mergeChildren(this, delta);
        if (tag != null) copy.setTag(tag);
        else copy.setTag(this.tag);
        return copy;
    }

    /**
     * Return a copy of this node with the given default child appended, or this node if the child is null or empty.
     *
     * @param delta The default child to append.
     * @return A copy of this node, or this node.
     */
    public DataNode withChild(DataNode delta) {
        // A null or empty child changes nothing, so the same instance is returned and no copy is
        // made.
        if (delta == null || delta.isEmpty()) return this;
        DataNode copy = copy();
        // The existing defaults come first, so collect and select check them before the new child.
        copy.appendChildren(children, delta);
        copy.setTag(this.tag);
        return copy;
    }

    protected abstract DataNode copy();

    /**
     * Get the content of a DataNode, irrespective of what kind it is.
     *
     * @return The value, or null.
     */
    public Object value() {
        return string();
    }

    /**
     * Returns the values stored under the given key of this node.
     *
     * @param peek The key to look up.
     * @return The matching values, or an empty list.
     */
    public abstract List<Object> values(String peek);

    /**
     * Returns the values under the given key; if there are none, the default children are searched in order.
     *
     * @param path The key to look up.
     * @return The first non-empty result, or an empty list if no values were found.
     */
    public List<Object> collect(String path) {
        // The node's own values take precedence. Defaults are checked only when the node itself
        // has no values, and the first default with a result wins, depth-first.
        List<Object> hits = values(path);
        if (hits.size() > 0) return hits;

        if (children == null) return hits;
        for (DataNode d : children) {
            hits = d.collect(path);
            if (hits.size() > 0) return hits;
        }

        return hits;
    }

    /**
     * Return all available child keys.
     *
     * @return All child keys, or an empty Set.
     */
    public abstract Set<String> keys();

    /**
     * Returns the child keys, each wrapped as a DataNode.
     */
    public List<DataNode> childList() {
        List<DataNode> children = new ArrayList<>();
        for (String s : keys()) {
            children.add(wrap(s));
        }
        return children;
    }

    /**
     * Shortcut method for returning a specific child of a DataNode, by name, and only taking the first such child, if
     * more than one exists.
     *
     * @param name The key to look up.
     * @return the first matching child, or the null node if none.
     */
    public DataNode first(String name) {
        ArrayList<DataNode> a = childrenNamed(name);

        if (a.size() == 0) return DataNode.NullNode.nullNode();
        else return a.get(0);
    }

    /**
     * Figure out how many children this DataNode holds.
     *
     * @return The number of children.
     */
    public abstract int size();

    /**
     * Get a specific child of this DataNode.
     *
     * @param index The index for which to retrieve a child.
     * @return The child at the given index.
     */
    public abstract DataNode child(int index);

    /**
     * Returns the child values of this node.
     */
    public abstract List<Object> children();

    /**
     * Gets the children stored under the given key.
     *
     * @param name The key to look up.
     * @return The matching children.
     */
    public ArrayList<DataNode> childrenNamed(String name) {
        // This assumes collect returned an ArrayList of DataNodes. The cast is unchecked.
        return (ArrayList<DataNode>) Converter.cast(collect(name));
    }

    /**
     * If this node is a String leaf, get the string.
     *
     * @return The value of this node, or a null if that isn't defined.
     */
    public String string() {
        return null;
    }

    /**
     * Convenience method for getting the string value of the first child matching the [query] provided.
     *
     * @param query The key to look up.
     * @return The String value of the first match, or null if there is none.
     */
    public String stringOf(String query) {
        DataNode e = first(query);
        return e.string();
    }

    protected void setTag(String s) {
        tag = s;
    }

    /**
     * Alternative to toText that represents the node in detail, including its default children.
     *
     * @return A more detailed description than toText() offers.
     */
    public String describe() {
        if (children == null) return toText();

        StringBuilder sb = new StringBuilder();
        // The class name is written only when defaults are present. Without defaults the output is
        // the same as toText.
        sb.append(getClass().getSimpleName()).append(": ").append(toText());

        for (int i = 0; i < children.size(); i++) {
            sb.append("\nDefault ").append(i).append(":\n");
            sb.append(children.get(i).describe());
        }

        return sb.toString();
    }

    @Override
    public Iterator<DataNode> iterator() {
        return new Iterator() {
            int index = 0;

            public DataNode nextChild() {
                // For a LeafNode, child() returns the node itself and size() is 1, so iterating a
                // leaf yields the leaf once.
                return child(index++);
            }

            @Override
            public boolean hasNext() {
                return index < DataNode.this.size();
            }

            @Override
            public Object next() {
                return nextChild();
            }

            @Override
            public void remove() {
                throw new RuntimeException("remove not supported on LedData");
            }
        };
    }

    /**
     * Get a shortened textual description of this node.
     *
     * @return A simple representation of this DataNode suitable for UI.
     */
    public String toText() {
        return string();
    }

    /**
     * Return whether this node has no children and no default children.
     */
    public boolean isEmpty() {
        if (size() != 0) return false;
        // A node that has defaults is never empty, even with no entries of its own. A NullNode
        // with no defaults is empty.
        if (children != null) return false;
        return true;
    }

    /**
     * Returns the default children.
     *
     * @return The list of default children, or null.
     */
    protected List<DataNode> childrenView() {
        return children;
    }

    /**
     * Look up the given key in this node only, without consulting the default children.
     *
     * @param path The key to look up.
     * @return The lookup result.
     */
    public abstract ActionResult cursor(String path);

    @Override
    public ActionResult nodeAt(int index) {
        // negative indexes count from the end
        if (index < 0) index = index + size();
        return new Binding(child(index), false);
    }

    @Override
    public NodeView parent() {
        return null;
    }

    @Override
    public ActionResult select(String path) {
        ActionResult init = cursor(path);
        if (!init.isMissing()) {
            return init;
        }
        // When nothing is found locally and there are no defaults, the original missing result is
        // returned. When defaults exist but none match, Binding.empty() is returned.
        if (children == null) return init;

        boolean recursivelyExists = false;
        ActionResult subfound = init;

        for (DataNode c : children) {
            // The search runs through defaults in order, each recursing into its own defaults, and
            // stops at the first match.
            subfound = c.select(path);
            if (!subfound.isMissing()) {
                recursivelyExists = true;
                break;
            }
        }

        return (recursivelyExists) ? subfound : Binding.empty();
    }

    @Override
    public boolean isArray() {
        return false;
    }

    public abstract boolean isLeaf();

    public DataNode firstChild() {
        return size() >= 1 ? child(0) : DataNode.NullNode.nullNode();
    }

    public List<DataNode> toList() {
        ArrayList<DataNode> list = new ArrayList<>(size());
        for (DataNode node : this) {
            list.add(node);
        }
        return list;
    }

    public String tagName() {
        return tag == null ? "" : tag;
    }

    @Override
    public String toString() {
        return describe();
    }

    public static class MutableMapNode extends MapNode implements NodeMutator {
        /**
         * Instantiate an empty MutableMapNode.
         */
        public MutableMapNode() {
            this(null);
        }

        /**
         * Instantiate an empty MutableMapNode.
         *
         * @param tag An optional tag for the new MutableMapNode.
         */
        public MutableMapNode(String tag) {
            super(new HashMap<String, DataNode>());
            setTag(tag);
        }

        @Override
        public void clear() {
            this.entries.clear();
        }

        @Override
        public void remove(String key) {
            this.entries.remove(key);
        }

        @Override
        public void addAll(String key, List<DataNode> toAdd) {
            DataNode oldVal = this.entries.get(key);
            if (oldVal == null) {
                // A single value is stored directly. Several values become a ListNode built from
                // the caller's list, so that list is kept and not copied.
                if (toAdd.size() == 1)
                    this.entries.put(key, toAdd.get(0));
                else
                    this.entries.put(key, DataNode.wrap(toAdd));
            } else {
                // Only a ListStore is extended in place. Any other existing node is moved into a
                // fresh ListStore together with the new values.
                if (oldVal instanceof DataNode.ListStore) {
                    ((DataNode.ListStore) oldVal).list().addAll(toAdd);
                } else {
                    DataNode.ListStore newListStore = new DataNode.ListStore();
                    // The old value is added before the new ones, so insertion order is kept.
                    Converter.append(newListStore.list(), oldVal);
                    Converter.append(newListStore.list(), toAdd);
                    this.entries.put(key, newListStore);
                }
            }
        }

        @Override
        public void put(String key, DataNode toAdd) {
            this.entries.put(key, toAdd);
        }

        @Override
        public void append(String key, DataNode toAdd) {
            DataNode oldVal = this.entries.get(key);
            if (oldVal == null) {
                this.entries.put(key, toAdd);
            } else {
                // The first value is stored as a plain node. On the second value under the same
                // key, both are moved into a ListStore, so a single value is never wrapped in a
                // list.
                if (oldVal instanceof DataNode.ListStore) {
                    ((DataNode.ListStore) oldVal).list().add(toAdd);
                } else {
                    DataNode.ListStore newListStore = new DataNode.ListStore();
                    ArrayList<DataNode> newStore = newListStore.list();
                    Converter.append(newStore, oldVal);
                    newStore.add(toAdd);
                    this.entries.put(key, newListStore);
                }
            }
        }

        public HashMap<String, DataNode> map() {
            return (HashMap) Converter.cast(entries);
        }
    }

    public interface NodeMutator {
        void clear();

        void remove(String key);

        void addAll(String key, List<DataNode> toAdd);

        void put(String key, DataNode toAdd);

        void append(String key, DataNode toAdd);
    }

    public static class MapNode extends CompositeNode {
        protected Map<String, DataNode> entries;

        public MapNode(Map<String, DataNode> children) {
            super();
            entries = children;
        }

        private String render(Boolean verbose) {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            if (entries.size() > 0) {
                sb.append("\t").append(entries.size()).append(" item(s):");
            }
            for (String key : entries.keySet()) {
                sb.append(StringSplitter.newline()).append("\t").append(key).append(" = ");
                DataNode r = entries.get(key);
                if (r == null) sb.append("(null)");
                else {
                    if (r instanceof DataNode.NullNode)
                        sb.append(r.getClass().getSimpleName());
                    else
                        sb.append(((verbose) ? r.describe() : r.toText()).replaceAll("\n", "\n\t"));
                }
            }
            if (entries.size() > 0) {
                sb.append(StringSplitter.newline());
            }
            sb.append("}");
            return sb.toString();
        }

        public static DataNode of(String[] tags, DataNode[] values, String label) {
            Map<String, DataNode> m = new HashMap<>();
            for (int i = 0; i < tags.length; i++)
                m.put(tags[i], values[i]);
            return DataNode.wrap(m, label);
        }

        @Override
        protected DataNode copy() {
            // The copy shares the same entries map, so changes through a mutable node show up in
            // its copies.
            return new DataNode.MapNode(entries);
        }

        @Override
        public int size() {
            // A map counts as one child, and child(i) returns the map itself for any index, so
            // iteration yields the map once.
            return 1;
        }

        @Override
        public DataNode child(int index) {
            return this;
        }

        @Override
        public ActionResult cursor(String path) {
            // A missing key gives a Binding over null rather than a missing result, depending on
            // how Binding treats null.
            return new Binding(entries.get(path), false);
        }

        @Override
        public Object value() {
            return NodeConverter.toBuilder(this, false);
        }

        @Override
        public List<Object> values(String peek) {
            DataNode entry = entries.get(peek);
            if (entry == null) return new ArrayList<Object>(0);
            else if (entry instanceof DataNode.ListNode) return entry.children();
            else return Converter.listOf(entry);
        }

        @Override
        public Set<String> keys() {
            return entries.keySet();
        }

        // the element text is stored under a reserved key
        @Override
        public String string() {
            // This looks the key up through collect, so defaults are searched when the map has no
            // text of its own.
            return first("special_tag_for_text").string();
        }

        @Override
        public List<Object> children() {
            return new ArrayList<>(entries.values());
        }

        @Override
        public String describe() {
            return render(true);
        }

        @Override
        public String toText() {
            return render(false);
        }

        public boolean containsKey(String key) {
            return entries.containsKey(key);
        }

    }

    /**
     * Nameless, unmanaged list-type node, based on a Java List.
     */
    public static class ListNode extends CompositeNode {

        /**
         * The child DataNodes.
         */
        protected final List<DataNode> items;

        /**
         * Create a node over the given list.
         *
         * @param data An existing List to wrap in a DataNode.
         */
        public ListNode(List<DataNode> data) {
            items = data;
        }

        public static boolean isList(DataNode n) {
            return n instanceof DataNode.ListNode;
        }

        public String render(Boolean verbose, int max) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            if (items.size() > 0) {
                sb.append("\t").append(items.size()).append(" item(s):");
            }
            // At most max items are shown. When the list is longer, "..." is appended, so toText
            // shows 10 items and describe shows all.
            for (int i = 0; i < items.size() && i < max; i++) {
                sb.append(StringSplitter.newline());
                Object oR = items.get(i);
                if (oR == null) sb.append("(null)");
                else {
                    DataNode r = (DataNode) oR;
                    if (r instanceof DataNode.NullNode) {
                        sb.append(r.getClass().getSimpleName());
                    } else {
                        sb.append(new StringBuilder().append("\t").append((verbose) ? r.describe() : r.toText()).toString().replaceAll("\n", "\n\t"));
                    }
                }
            }
            if (items.size() > max) {
                sb.append("...");
            }
            if (items.size() > 0) {
                sb.append(StringSplitter.newline());
            }
            sb.append("]");
            return sb.toString();
        }

        @Override
        protected DataNode copy() {
            // The copy wraps the same list. For a ListStore the copy is a plain ListNode, so it
            // loses list() access and is no longer a ListStore.
            return new DataNode.ListNode(items);
        }

        @Override
        public DataNode child(int index) {
            return items.get(index);
        }

        @Override
        public ActionResult cursor(String path) {

            ArrayList<Object> r = new ArrayList<>(items.size());
            for (DataNode o : items) {
                // Only map items are searched. The bound result collects the matches from every
                // map, in list order.
                if (o instanceof DataNode.MapNode) {
                    ActionResult found = o.select(path);
                    if (!found.isMissing()) r.add(found.get());
                }
            }

            return new Binding(r, true);
        }

        @Override
        public Object value() {
            ArrayList<Object> values = new ArrayList<>(items.size());
            for (DataNode o : items) {
                values.add(DataNode.toBuilder(o, null));
            }

            return values;
        }

        @Override
        public List<Object> values(String peek) {
            ArrayList<Object> values = new ArrayList<>(items.size());
            for (DataNode o : items) {
                // Each item's defaults are also searched, and the results of all items are joined
                // together.
                values.addAll(o.collect(peek));
            }
            return values;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public List<Object> children() {
            return (List) Converter.cast(items);
        }

        @Override
        public String describe() {
            return render(true, items.size());
        }

        @Override
        public String toText() {
            return render(false, 10);
        }

        @Override
        public boolean isArray() {
            return true;
        }
    }

    /**
     * Node that stores data in a List we control.
     */
    public static class ListStore extends ListNode {
        public ListStore() {
            this(null);
        }

        public ListStore(String name) {
            super(new ArrayList<DataNode>());
            setTag(name);
        }

        public ArrayList<DataNode> list() {
            return (ArrayList<DataNode>) Converter.cast(this.items);
        }
    }

    /**
     * Base class for DataNodes with mixed children.
     */
    public static abstract class CompositeNode extends DataNode {
        @Override
        public Set<String> keys() {
            // The keys are the children's tags, so untagged children all give "" and children
            // sharing a tag collapse into one key.
            Set<String> keys = new HashSet<>(size());
            for (DataNode o : (List<DataNode>) (List) children()) {
                keys.add(o.tagName());
            }
            return keys;
        }

        @Override
        public boolean isLeaf() {
            return false;
        }

    }

    /**
     * Primitive, immutable leaf DataNode.
     */
    public static class StringNode extends InternedStringNode {
        public StringNode(String data) {
            super(data);
        }

        @Override
        protected DataNode copy() {
            return new DataNode.StringNode(string());
        }
    }

    /**
     * DataNode that represents binary data as a leaf.
     */
    public static class BinaryNode extends LeafNode {
        /**
         * internal storage for binary data at rest
         */
        private final byte[] bytes;

        /**
         * Define any binary blob as a node.
         *
         * @param data The bytes to hold.
         */
        public BinaryNode(byte[] data) {
            bytes = data;
        }

        public static boolean isBinary(DataNode n) {
            return asBytes(n) != null;
        }

        public static byte[] asBytes(DataNode n) {
            if (n instanceof DataNode.BinaryNode) return ((DataNode.BinaryNode) n).bytes;
            return null;
        }

        @Override
        protected DataNode copy() {
            return new DataNode.BinaryNode(this.bytes);
        }

        /**
         * @return The same text as {@link BinaryNode#toText()}.
         */
        @Override
        public String string() {
            return toText();
        }

        /**
         * A replacement for visual representations of binary data, which just
         * names the length and nothing else.
         *
         * @return A simple String representation of the binary data
         */
        @Override
        public String toText() {
            return "[binary with " + bytes.length + " bytes]";
        }
    }

    /**
     * Immutable placeholder for a missing value.
     */
    public static class NullNode extends LeafNode {

        @Override
        protected DataNode copy() {
            return new DataNode.NullNode();
        }

        @Override
        public int size() {
            return 0;
        }

    }

    /**
     * String leaf whose value is interned in a shared pool.
     */
    public static class InternedStringNode extends LeafNode {
        private String value;

        public InternedStringNode(String data) {
            // The pool is a static HashMap guarded by its own lock, with no removal, so every distinct
            // string stays referenced for the life of the class. A null value is stored under the
            // null key.
            synchronized (internPool) {
                String value_ = internPool.get(data);
                if (value_ != null) {
                    value = value_;
                } else {
                    internPool.put(data, data);
                    value = data;
                }
            }
        }

        @Override
        protected DataNode copy() {
            return new DataNode.InternedStringNode(value);
        }

        @Override
        public String string() {
            return value;
        }
    }

    /**
     * Base class for primitive-based, immutable nodes.
     */
    public static abstract class LeafNode extends DataNode {

        @Override
        public DataNode child(int index) {
            return this;
        }

        @Override
        public ActionResult cursor(String path) {
            return Binding.empty();
        }

        @Override
        public List<Object> values(String peek) {
            return new ArrayList<Object>();
        }

        @Override
        public Set<String> keys() {
            return new HashSet<String>();
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }

        @Override
        public boolean isLeaf() {
            return true;
        }
    }

    public static class NodeConverter {

        /**
         * Convert a DataNode to plain Java values (strings, numbers, booleans, lists and maps). A leaf schema may name
         * the type "Number", "Boolean" or "Null" for the matching value.
         *
         * @param data     The node to convert.
         * @param schema   An optional node of the same shape giving value types.
         * @param exportStrings Whether leaf text is passed through {@link StringSplitter#exportString(String)}.
         * @return The converted value.
         */
        public static Object toJavaValue(DataNode data, DataNode schema, boolean exportStrings) {
            if (data.isLeaf()) {
                String value = data.string();
                if (exportStrings) value = StringSplitter.exportString(value);

                // A schema that is not a leaf does not apply to a leaf and is ignored.
                if (schema != null && !schema.isLeaf()) schema = null;

                if (schema == null || schema instanceof DataNode.NullNode)
                    return value;

                String kind = schema.string();
                // An unparseable value falls through and stays a string. A type name that is not
                // recognised has the same effect.
                if (kind.equalsIgnoreCase("Number")) {
                    Double d = ValueConverter.toDouble(value, null);
                    if (d != null) {
                        double dd = d;
                        // Whole numbers become int: "3.0" gives 3, while "2.5" stays 2.5. Whole
                        // values beyond the int range become long.
                        if (Math.floor(dd) == dd && dd >= Integer.MIN_VALUE && dd <= Integer.MAX_VALUE) return (int) dd;
                        if (Math.floor(dd) == dd && dd >= Long.MIN_VALUE && dd < Long.MAX_VALUE) return (long) dd;
                        return dd;
                    }
                } else if (kind.equalsIgnoreCase("Boolean")) {
                    Boolean b = ValueConverter.toBoolean(value, (Boolean) null);
                    if (b != null) return b;
                } else if (kind.equalsIgnoreCase("Null")) {
                    return null;
                }

                return value;
            } else if (data instanceof DataNode.ListNode) {
                if (!(schema instanceof DataNode.ListNode))
                    schema = null;

                List lChildren = (List) data.children();
                List<Object> translatedList = new ArrayList<Object>(lChildren.size());


                // When the schema has one item per element they are matched by index. Otherwise a
                // single-item schema applies to every element, and any other schema is dropped.
                if (schema == null || schema.size() != data.size()) {
                    // a single-element schema applies to every item
                    if (schema == null || schema.size() != 1)
                        schema = null;
                    else
                        schema = schema.child(0);
                    for (Object o : lChildren) {
                        Object transformed = toJavaValue((DataNode) o, schema, exportStrings);
                        translatedList.add(transformed);
                    }

                } else { // one schema item per element
                    List<Object> lSchema = schema.children();

                    for (int i = 0; i < lChildren.size(); i++) {
                        Object transformed = toJavaValue((DataNode) lChildren.get(i), (DataNode) lSchema.get(i), exportStrings);
                        translatedList.add(transformed);
                    }
                }

                return translatedList;
            } else {
                if (!(schema instanceof DataNode.MapNode)) schema = null;

                boolean isMap = (data instanceof DataNode.MapNode);
                Map<String, Object> value = new HashMap<String, Object>();

                MapNode sel = (isMap) ? (MapNode) data : null;

                for (String key : data.keys()) {
                    DataNode oR;
                    if (isMap) {
                        // Map lookups use select, so missing keys fall back to the node's
                        // defaults.
                        oR = (DataNode) sel.select(key).get();
                    } else {
                        List<Object> merged = data.collect(key);
                        // For other composite nodes, values from the defaults are merged, and a
                        // single result is unwrapped from its list.
                        oR = DataNode.wrap(merged, key);
                        if (oR.size() == 1) oR = oR.child(0);
                    }

                    Object javaValue;
                    DataNode schemaRecord = null;

                    if (schema != null) schemaRecord = (DataNode) schema.select((key)).get();

                    javaValue = toJavaValue(oR, schemaRecord, exportStrings);
                    value.put(key, javaValue);
                }
                return value;
            }
        }


        /**
         * Escapes the XML special characters &amp;, &lt;, &gt; and the double quote.
         */
        private static String escapeXml(String plainText) {
            plainText = plainText.replace("&", "&amp;");
            plainText = plainText.replace("<", "&lt;");
            plainText = plainText.replace(">", "&gt;");
            plainText = plainText.replace("\"", "&quot;");

            return plainText;
        }

        public static String toXml(DataNode input) {
            return toXmlString(input, true);
        }

        public static <T extends Comparable<? super T>> List<T> sorted(Collection<T> collection) {
            List<T> list = new ArrayList<T>(collection);
            Collections.sort(list);
            return list;
        }

        /**
         * Create an ElementBuilder tree from a DataNode. Leaf values of a map become attributes, except the
         * reserved text key, which becomes the element text.
         *
         * @param node  A DataNode to convert.
         * @param escapeValues Whether to escape XML special characters in values.
         * @return A new ElementBuilder.
         */
        public static ElementBuilder toBuilder(DataNode node, boolean escapeValues) {

            ElementBuilder rootNode = new ElementBuilder();

            String tagName = node.tagName();
            // An empty or missing tag becomes "Node" so the element always has a name.
            if (tagName == null || tagName.equalsIgnoreCase("")) tagName = "Node";

            rootNode.setName(tagName);

            if (node.isLeaf()) {
                String value = node.string();
                if (value != null && escapeValues) value = escapeXml(value);

                rootNode.setText(value);
            } else {
                if (node instanceof DataNode.ListNode) {
                    for (DataNode child : (List<DataNode>) (List) node.children()) {
                        String tag = child.tagName();
                        ElementBuilder childNode = toBuilder(child, escapeValues);
                        if (tag.isEmpty()) {
                            // Untagged list items are named "List". Tagged items keep their tag.
                            childNode.setName("List");
                        } else {
                            childNode.setName(tag);
                        }

                        rootNode.addChild(childNode);
                    }

                    return rootNode;
                } else {
                    boolean isMap = (node instanceof DataNode.MapNode);
                    MapNode sel = (isMap) ? (MapNode) node : null;

                    for (String key : node.keys()) {
                        DataNode oR;
                        if (isMap) {
                            oR = (DataNode) sel.select(key).get();
                        } else {
                            List<Object> merged = node.collect(key);
                            oR = DataNode.wrap(merged, key);
                            if (oR.size() == 1) oR = oR.child(0);
                        }

                        if (oR.isLeaf()) {
                            String value = oR.string();
                            if (value != null && escapeValues) value = escapeXml(value);
                            // The reserved key becomes element text rather than an attribute.
                            if ("special_tag_for_text".equals(key)) {
                                rootNode.setText(value);
                            } else {
                                rootNode.setAttr(key, value);
                            }
                        } else if (oR instanceof DataNode.ListNode) {
                            // Each list item becomes its own child element named after the key, so
                            // repeated XML elements round-trip.
                            for (Object o : oR.children()) {
                                ElementBuilder cd = toBuilder((DataNode) o, escapeValues);
                                cd.setName(key);
                                rootNode.addChild(cd);
                            }
                        } else {
                            ElementBuilder cd = toBuilder(oR, escapeValues);
                            cd.setName(key);
                            rootNode.addChild(cd);
                        }
                    }

                    return rootNode;
                }
            }
            return rootNode;
        }

        private static void writeXml(Writer out, DataNode node, String tagName, boolean forceFallbackTagname, boolean escapeValues) throws IOException {

            String derivedName = node.tagName();
            final String LOCAL_TEXT_TAG = "special_tag_for_text";
            // forceFallbackTagname makes the map key win over the child's own tag, so nested
            // elements are named by their key.
            if (derivedName != null && !derivedName.isEmpty() && !forceFallbackTagname) tagName = derivedName;

            if (node.isLeaf()) {
                if (node instanceof DataNode.NullNode) {
                    out.append("<").append(tagName).append("/>");
                } else {

                    String v = node.string();
                    if (v != null && escapeValues) v = escapeXml(v);

                    // Without the escapeValues flag, text is written unescaped.
                    out.append("<").append(tagName).append(">").append(v).append("</").append(tagName).append(">");
                }
            } else {
                if (node instanceof DataNode.ListNode) {
                    // List items are written one after another with no wrapping element. Untagged
                    // items are named "List".
                    for (DataNode child : (List<DataNode>) (List) node.children()) {
                        writeXml(out, child, "List", false, escapeValues);
                    }
                    return;
                } else {
                    boolean isMap = (node instanceof DataNode.MapNode);
                    MapNode sel = (isMap) ? (MapNode) node : null;

                    String tag = "<" + tagName;
                    String text = null;
                    boolean containsNonLeafNodes = false;

                    // leaf values become attributes (or the element text); other values become child elements
                    for (String key : sorted(node.keys())) {
                        DataNode oR;
                        if (isMap) {
                            oR = (DataNode) sel.select(key).get();
                        } else {
                            List<Object> merged = node.collect(key);
                            oR = DataNode.wrap(merged, key);
                            if (oR.size() == 1) oR = oR.child(0);
                        }

                        if (oR.isLeaf()) {
                            String value = oR.string();
                            if (value != null && escapeValues) value = escapeXml(value);
                            if (LOCAL_TEXT_TAG.equals(key)) {
                                text = value;
                            } else {
                                // Without escapeValues, a value containing a double quote makes a
                                // malformed attribute.
                                tag += " " + key + "=\"" + value + "\"";
                            }
                        } else {
                            containsNonLeafNodes = true;
                        }
                    }

                    // An element with neither children nor text is self-closed, and no closing tag
                    // is written for it later.
                    if (containsNonLeafNodes || text != null) out.append(tag + ">");
                    else out.append(tag + "/>");

                    if (text != null) out.append(text);

                    // The second pass writes non-leaf values as child elements, after the text, in
                    // sorted key order.
                    for (String key : sorted(node.keys())) {
                        DataNode oR;
                        if (isMap) {
                            oR = (DataNode) sel.select(key).get();
                        } else {
                            List<Object> merged = node.collect(key);
                            oR = DataNode.wrap(merged, key);
                            if (oR.size() == 1) oR = oR.child(0);
                        }

                        if (!oR.isLeaf()) {
                            if (oR instanceof DataNode.ListNode) {
                                for (Object o : oR.children()) {
                                    writeXml(out, (DataNode) o, key, true, escapeValues);
                                }

                            } else {
                                writeXml(out, oR, key, true, escapeValues);
                            }
                        }
                    }

                    if (containsNonLeafNodes || text != null) out.append("</").append(tagName).append(">");
                }
            }
        }

        /**
         * Write the given DataNode, converted to Java values, as JSON in UTF-8 to the given file.
         *
         * @param filename The file to write.
         * @param data     The node to write.
         */
        public static void writeJsonFile(String filename, DataNode data) {
            try {
                Converter.prepareFile(filename);
                // The file is written as UTF-8. On failure the writer is not closed and the error
                // is only reported.
                Writer fd = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
                JSONValue.writeJSONString(toJavaValue(data, null, false), fd);
                fd.close();
            } catch (Exception e) {
                ErrorReporter.getReporter().logException(e);
            }
        }

        /**
         * Write the given DataNode as XML in UTF-8 to the given file.
         *
         * @param filename The file to write.
         * @param data     The root node to write.
         * @param escapeValues Whether to escape XML special characters in values.
         */
        public static void writeXmlFile(String filename, DataNode data, boolean escapeValues) {
            try {
                Converter.prepareFile(filename);
                Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));

                writeXml(fw, data, "Node", false, escapeValues);

                fw.close();
            } catch (Exception e) {
                ErrorReporter.getReporter().logException(e);
            }
        }

        public static String toJsonString(DataNode basis, DataNode schema, boolean exportStrings) {
            return JSONValue.toJSONString(toJavaValue(basis, schema, exportStrings));
        }


        /**
         * Create an XML string.
         *
         * @param input A DataNode to convert into a String
         * @param escapeValues Whether to escape XML special characters in values.
         * @return The XML string, or null if writing failed.
         */
        public static String toXmlString(DataNode input, boolean escapeValues) {
            return renderXml(input, escapeValues);
        }

        /**
         * Render this node as an XML string.
         *
         * @return The XML string, or null if writing failed.
         */
        private static String renderXml(DataNode node, boolean escapeValues) {
            Writer sw = new StringWriter();
            try {
                writeXml(sw, node, "Node", false, escapeValues);
                String rv = sw.toString();
                sw.close();
                return rv;
            } catch (Exception e) {
                ErrorReporter.getReporter().logException(e);
            }

            return null;
        }
    }

    public static class NodeFactory {

        /**
         * Adds a parsed child to the list stored under its name, creating the list if needed.
         *
         * @return The name if a new list was created, otherwise null.
         */
        private static String registerChild(Map<String, DataNode> nodes, String name, DataNode parsedDataNode) {

            DataNode exist = nodes.get(name);
            String nameCache = null;
            if (exist != null) {

                if (!(exist instanceof DataNode.ListStore)) {
                    // An attribute and a child element with the same name cannot share a key,
                    // because attributes are stored as plain leaves and not as ListStores.
                    throw new RuntimeException("LedData cannot import XMLs with attributes and nodes of the same name (" + name + ")");
                }

                DataNode.ListStore list = (DataNode.ListStore) exist;
                list.list().add(parsedDataNode);
            } else {
                DataNode.ListStore wrapper = new DataNode.ListStore();
                wrapper.list().add(parsedDataNode);
                nodes.put(name, wrapper);
                // Only the first child seen under a name returns that name, so a later child that
                // reuses an existing name leaves the name returned by an earlier call.
                nameCache = name;
            }
            // The child's tag is set to its element name so that toBuilder and writeXml can name
            // it again on output.
            parsedDataNode.setTag(name);

            return nameCache;
        }

        /**
         * Produce a new DataNode tree from an XML stream, using a SAX parser.
         *
         * @param input An open Stream to an XML source file.
         * @return A DataNode tree that was parsed from the XML, or null if parsing failed.
         */
        public static DataNode fromXmlStream(InputStream input) {

            DataNode result = null;

            try {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                // External general and parameter entities are turned off, so the parser never
                // resolves outside references.
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = saxParserFactory.newSAXParser();
                XmlNodeHandler handler = new XmlNodeHandler();

                saxParser.parse(input, handler);
                result = handler.root();
            } catch (Exception e) {

                Logger2 log = ErrorReporter.getReporter();
                // When logging is disabled the method returns null without reporting anything.
                if (!log.isEnabled()) return result;

                log.logError("SAXXMLParser: parse() failed (fromXmlStream): " + e.getMessage());
            }


            return result;
        }

        /**
         * Parse an XML string into a DataNode tree.
         *
         * @param xml The XML string parseable as a single Document.
         * @return The parsed tree.
         */
        public static DataNode fromXmlString(String xml) throws ParseException2 {
            return parseXmlString(xml, false);
        }

        /**
         * Parse an XML string into an element and build a DataNode tree from it, attaching defaults as provided.
         *
         * @param xml      The XML string parseable as a single Document.
         * @param defaults Default child to apply, if any.
         * @return The parsed tree.
         * @throws ParseException2 If the XML cannot be read.
         */
        public static DataNode fromXmlStringWithDefaults(String xml, DataNode defaults) throws ParseException2 {
            DataNode fullDoc = fromElement(DataSource2.parse(xml));
            if (defaults != null) {
                if (fullDoc == DataNode.nullNode()) fullDoc = new DataNode.NullNode();
                fullDoc.setChildren(Converter.listOf(defaults));
            }
            return fullDoc;
        }

        /**
         * Parse an XML string into a DataNode tree.
         *
         * @param xml      The XML string parseable as a single Document.
         * @param sequence If false, the SAX parser is tried first; if true, or if the SAX parser fails, the string is
         *                 parsed into an element that is then converted.
         * @return The parsed tree.
         * @throws ParseException2 If the XML cannot be read.
         */
        public static DataNode parseXmlString(String xml, boolean sequence) throws ParseException2 {
            if (!sequence) {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

                SAXParser saxParser = null;
                try {
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxParser = saxParserFactory.newSAXParser();
                    XmlNodeHandler handler = new XmlNodeHandler();

                    // The SAX path handles the whole string. On any failure it falls through to
                    // the element-based parser below, which may throw ParseException2.
                    saxParser.parse(new InputSource(new StringReader(xml)), handler);

                    return handler.root();
                } catch (Exception e) {
                    Logger2 log = ErrorReporter.getReporter();
                    if (log.isEnabled()) {
                        log.logError("SAXXMLParser: parse() failed (fromXmlString):  " + e.getMessage());
                        // At most 200 characters of the input are logged.
                        log.logError("SAXXMLParser: on string:  " + xml.substring(0, Math.min(xml.length(), 200)) + "...");
                    }
                }
            }

            return fromXmlStringWithDefaults(xml, null);
        }

        /**
         * Create a DataNode tree from an XML element.
         *
         * @param elem The element to convert.
         * @return A MapNode of attributes and children, or a leaf node if the element has neither.
         */
        public static DataNode fromElement(XmlElement elem) {

            Map<String, DataNode> ledata = null;
            String lastChildToBeMadeDefault = null;

            int attrs = elem.attributeCount();
            int childs = elem.childCount();

            if (attrs > 0 || childs > 0) {

                ledata = new HashMap<String, DataNode>();
                for (int j = 0; j < attrs; j++) {
                    String name = elem.getAttributeAt(j).getKey();
                    // Attributes are stored as StringNodes tagged with their name. A child element
                    // with the same name then triggers the exception in registerChild.
                    ledata.put(name, DataNode.wrap(elem.getAttributeAt(j).getValue(), name));
                }
                for (int i = 0; i < childs; i++) {
                    // Only the result of the last child is kept. It is non-null only when that
                    // child's name was new at that point.
                    lastChildToBeMadeDefault = registerChild(ledata, elem.getChildAt(i).getName(), fromElement(elem.getChildAt(i)));
                }
            } else {
                String text = elem.getText();
                if (text == null) {
                    return DataNode.NullNode.nullNode();
                }
                return new DataNode.StringNode(text);
            }


            if (ledata != null && !ledata.isEmpty()) {
                // Text is kept only for elements without children. Mixed content drops the
                // element's text.
                if (childs == 0) {
                    String simpleText = elem.getText();
                    if (simpleText != null) {
                        // text of an element without children is stored under the reserved key
                        ledata.put("special_tag_for_text", DataNode.wrap(simpleText));
                    }
                }


                // if the last child's name was newly registered, its list is replaced by a plain ListNode
                if (lastChildToBeMadeDefault != null && !lastChildToBeMadeDefault.isEmpty()) {
                    // This cast holds because registerChild returned a non-null name only after
                    // putting a fresh ListStore under that name, and no later child replaced it.
                    DataNode.ListStore listy = (DataNode.ListStore) ledata.get(lastChildToBeMadeDefault);
                    DataNode listNode = new DataNode.ListNode(listy.list());
                    listNode.setTag(lastChildToBeMadeDefault);

                    ledata.put(lastChildToBeMadeDefault, listNode);
                }


                MapNode rawData = new MapNode(ledata);
                rawData.setTag(elem.getName());
                return rawData;
            } else {
                String s = elem.getText();
                if (s == null) return DataNode.NullNode.nullNode();
                else return new DataNode.StringNode(s);
            }
        }

        /**
         * Parse JSON from a stream.
         *
         * @param input An open Stream to an JSON source file.
         * @return A DataNode tree of the complete JSON hierarchy from the input, or null if parsing failed.
         */
        public static DataNode fromJsonStream(InputStream input) {
            return JsonNodeReader.readStream(input);
        }

        /**
         * Parse a JSON string.
         *
         * @param json A JSON string to parse.
         * @return A DataNode tree of the complete JSON hierarchy from the input.
         */
        public static DataNode fromJsonString(String json) {
            // Shallow wrap turns nested JSON maps and lists into DataNodes all the way down.
            return DataNode.wrap(JSONValue.parse(json), null, true);
        }

        public static DataNode readJson(InputStream json) {
            return fromJsonStream(json);
        }

        /**
         * Simple SAX-style handler for XML documents.
         */
        public static class XmlNodeHandler extends DefaultHandler {

            /**
             * The pool is static and shared by all handlers, so access to it is synchronized. Each
             * map is cleared before it goes back into the pool.
             */
            private static final Stack<HashMap<String, Object>> STACK_POOL = new Stack<>();
            private HashMap<String, Object> current;
            private String text = null;
            private DataNode root = null;
            private boolean inElement = false, collecting = false;
            private final Stack<HashMap<String, Object>> scopes = new Stack<>();

            int offset;
            boolean textOnly;
            DataNode lastNode;

            // maps are reused through a shared pool
            private void release(final HashMap<String, Object> map) {
                synchronized (STACK_POOL) {
                    STACK_POOL.add(map);
                }
            }

            private HashMap<String, Object> acquire() {
                synchronized (STACK_POOL) {
                    if (!STACK_POOL.isEmpty())
                        return STACK_POOL.pop();

                    return new HashMap<>();
                }
            }

            /**
             * Returns the root node of the parsed document.
             *
             * @return The root node.
             */
            public DataNode root() {
                if (root == null) {
                    // This is only reached when no root element closed, for example after a failed
                    // parse. peek on an empty stack throws.
                    root = DataNode.wrap(this.scopes.peek(), null, true);
                }

                return root;
            }

            @Override
            public void characters(final char[] ch, final int start, final int length) {
                // A chunk counts as text only if it contains some character other than a space,
                // tab or line feed. A carriage return counts as text.
                textOnly = true;
                for (offset = start; offset < start + length; offset++) {
                    // whitespace-only character data is ignored
                    if (ch[offset] != 0x20 && ch[offset] != 0x9 && ch[offset] != 0xA) {
                        textOnly = false;
                        break;
                    }
                }

                if (!(textOnly)) {
                    if (collecting) {
                        // SAX may split one text run across several calls, so later chunks are
                        // joined onto the first until the element ends or a new element starts.
                        text += new String(ch, start, length);
                    } else if (text == null) { // ...only if it hasn't been set prior
                        text = new String(ch, start, length);
                        collecting = true;
                    }
                }
            }

            @Override
            public void endElement(final String uri, final String localName, final String name) {
                collecting = false;
                lastNode = null;
                // inElement is still true only if no child element started and ended since this
                // element's start, so this is a leaf or an element with only attributes.
                if (inElement) {
                    if (current.isEmpty()) {
                        // An element with no attributes becomes a leaf: a NullNode when it has no
                        // text, otherwise a StringNode with the text.
                        lastNode = wrap((text != null) ? text : null, name);
                    } else {
                        if (text != null) {
                            current.put("special_tag_for_text", text);
                        }
                        lastNode = wrap(current, name, true);
                    }
                } else {
                    // A closing tag after nested children always yields a map node. Text was reset
                    // by the child's startElement, so text before the children is never kept.
                    lastNode = wrap(current, name, true);
                }
                inElement = false;
                scopes.pop();
                // The map is cleared and returned to the pool after wrap. Shallow wrap has already
                // copied its entries into a new HashMap.
                current.clear();
                release(current);

                // The root element's node is kept as the result. root() then returns it without
                // using the emptied scope stack.
                if (scopes.isEmpty()) {
                    root = lastNode;
                    return;
                }

                current = scopes.peek();
                if (lastNode != null) {
                    final Object existing = current.get(name);
                    final ListStore list;
                    // Repeated child names gather into a single ListStore under the parent's key.
                    // An attribute with the same name would be a String here, and the cast would
                    // fail.
                    if (existing == null) {
                        list = new ListStore();
                        current.put(name, list);
                    } else {
                        list = (ListStore) existing;
                    }
                    list.list().add(lastNode);
                }
            }

            @Override
            public void startElement(final String uri, final String localName, final String name, final Attributes atts) {
                current = acquire();
                scopes.add(current);
                text = null;
                collecting = false;

                inElement = true;

                for (offset = 0; offset < atts.getLength(); offset++) {
                    current.put(atts.getQName(offset), atts.getValue(offset));
                }
            }
        }

        /**
         * Builds DataNodes from a Jackson token stream.
         */
        private static class JsonNodeReader {
            private static DataNode readObject(JsonParser jp) {
                final MutableMapNode mapNode = new MutableMapNode();
                try {

                    JsonToken current = jp.nextToken();
                    // The loop relies on readValue leaving the parser on the token after the
                    // value, so the current token is the next field name or END_OBJECT.
                    while (current != JsonToken.END_OBJECT) {
                        final String tag = jp.getCurrentName();
                        jp.nextToken(); // advance to value

                        final DataNode val = readValue(jp);
                        // append turns a repeated key into a ListStore of all its values instead
                        // of replacing the earlier value.
                        mapNode.append(tag, val);

                        current = jp.getCurrentToken();
                    }
                    // Each reader advances past its own closing token, so the caller sees the next
                    // sibling token.
                    jp.nextToken(); // advance past the "}"
                } catch (Exception e) {
                    // On an exception the error is logged and passed on to the caller.
                    logParseFailure(e);
                    throw new RuntimeException(e);
                }

                return mapNode;
            }

            private static DataNode readScalar(JsonParser jp, JsonToken t) {
                DataNode val;
                try {
                    if (t == JsonToken.VALUE_FALSE) val = DataNode.wrap(false);
                    else if (t == JsonToken.VALUE_TRUE) val = DataNode.wrap(true);
                    else if (t == JsonToken.VALUE_NULL) val = DataNode.nullNode();
                    else val = DataNode.wrap(jp.getText());
                    jp.nextToken(); // advance past the value
                } catch (Exception e) {
                    logParseFailure(e);
                    // The error is passed on, so the parent read fails as well.
                    throw new RuntimeException(e);
                }

                return val;
            }

            public static DataNode readStream(InputStream jsonStream) {
                JsonFactory jsonFactory = new JsonFactory();

                DataNode root = null;
                JsonParser jp = null;
                try {
                    jp = jsonFactory.createParser(jsonStream);
                    // The parser must be on the first token before readValue, because readValue
                    // dispatches on the current token.
                    jp.nextToken();
                    root = readValue(jp);

                } catch (Exception e) {
                    Logger2 log = ErrorReporter.getReporter();
                    if (log.isEnabled()) {
                        log.logError("JsonReader: parse failed (fromJSONStreamJackson): " + e.getMessage());
                    }

                } finally {
                    if (jp != null) {
                        try {
                            jp.close();
                        } catch (IOException ioe) {
                            ErrorReporter.getReporter().logException(ioe);
                        }
                    }
                }

                return root;
            }

            private static DataNode readArray(JsonParser jp) {
                final ListStore arrayNode = new ListStore();
                try {
                    JsonToken current = jp.nextToken();
                    // If the stream ends, getCurrentToken returns null, which is never END_ARRAY.
                    // An exception from the parser ends the loop through the catch.
                    while (current != JsonToken.END_ARRAY) {
                        final DataNode val = readValue(jp);
                        arrayNode.list().add(val);
                        current = jp.getCurrentToken();
                    }
                    // This leaves the parser after the closing bracket, as the parent loop
                    // expects.
                    jp.nextToken(); // advance past the "]"
                } catch (Exception e) {
                    logParseFailure(e);
                    throw new RuntimeException(e);
                }

                return arrayNode;
            }

            private static DataNode readValue(JsonParser jp) {
                DataNode val = null;
                try {

                    final JsonToken t = jp.getCurrentToken();

                    if (t == JsonToken.START_OBJECT) {
                        val = readObject(jp);
                    } else if (t == JsonToken.START_ARRAY) {
                        val = readArray(jp);
                    } else {
                        val = readScalar(jp, t);
                    }
                } catch (Exception e) {
                    logParseFailure(e);
                    throw new RuntimeException(e);
                }

                return val;
            }

        }

    }
}
