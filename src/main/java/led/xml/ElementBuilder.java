package led.xml;

import java.util.ArrayList;
import java.util.List;

import led.f.KeyValuePair;

/**
 * A mutable XML element. Values are held unescaped and escaped when written as XML.
 */
public class ElementBuilder implements XmlElement {
    private String name;
    private String text;
    // Text that follows this element inside its parent, kept so mixed content is written back in order.
    String tail;
    /**
     * A list, not a map, so attributes are written in the order they were added.
     */
    private final ArrayList<KeyValuePair<String, String>> attributes = new ArrayList<>();
    private final ArrayList<ElementBuilder> children = new ArrayList<>();

    public ElementBuilder() {
    }

    public ElementBuilder(String name) {
        this.name = name;
    }

    /** A deep copy of source. */
    public ElementBuilder(XmlElement source) {
        name = source.getName();
        text = source.getText();
        // Only another ElementBuilder has a tail to copy.
        if (source instanceof ElementBuilder) tail = ((ElementBuilder) source).tail;
        // The copy holds the same pair objects as the source.
        for (int i = 0; i < source.attributeCount(); i++) attributes.add(source.getAttributeAt(i));
        for (int i = 0; i < source.childCount(); i++) children.add(new ElementBuilder(source.getChildAt(i)));
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getAttribute(String key) {
        for (KeyValuePair<String, String> a : attributes) {
            if (a.getKey().equals(key)) return a.getValue();
        }
        return null;
    }

    /** Replaces the value in place if the attribute exists, else appends it. */
    public void setAttr(String key, String value) {
        // Replacing keeps the attribute's position in the written XML.
        KeyValuePair<String, String> pair = new KeyValuePair<>(key, value);
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getKey().equals(key)) {
                attributes.set(i, pair);
                return;
            }
        }
        attributes.add(pair);
    }

    /** Removes the attribute with the pair's key. */
    public void removeAttribute(KeyValuePair<String, String> pair) {
        for (int i = 0; i < attributes.size(); i++) {
            // Only the key is compared; the pair's value is ignored.
            if (attributes.get(i).getKey().equals(pair.getKey())) {
                attributes.remove(i);
                return;
            }
        }
    }

    @Override
    public int attributeCount() {
        return attributes.size();
    }

    @Override
    public KeyValuePair<String, String> getAttributeAt(int index) {
        return attributes.get(index);
    }

    @Override
    public int childCount() {
        return children.size();
    }

    @Override
    public ElementBuilder getChildAt(int index) {
        return children.get(index);
    }

    @Override
    public ElementBuilder getChild(String childName) {
        for (ElementBuilder c : children) {
            // The first child of that name wins; childName must not be null.
            if (childName.equals(c.name)) return c;
        }
        return null;
    }

    @Override
    public List<XmlElement> childrenNamed(String childName) {
        List<XmlElement> result = new ArrayList<>();
        for (ElementBuilder c : children) {
            if (childName.equals(c.name)) result.add(c);
        }
        return result;
    }

    public void addChild(ElementBuilder child) {
        children.add(child);
    }

    public void removeChild(ElementBuilder child) {
        // ElementBuilder does not override equals, so only this very object is removed.
        children.remove(child);
    }

    /** Puts replacement in the place of old. */
    public void replace(ElementBuilder old, ElementBuilder replacement) {
        // old must be a direct child; otherwise indexOf gives -1 and set throws
        // IndexOutOfBoundsException.
        children.set(children.indexOf(old), replacement);
    }

    /** Removes the named attribute and returns it as a new element of that name holding its value as text. */
    public ElementBuilder detachChild(String key) {
        ElementBuilder child = new ElementBuilder(key);
        // An absent attribute gives a child with null text, which is written as an empty element.
        child.text = getAttribute(key);
        // removeAttribute matches on the key alone, so a null value is enough.
        removeAttribute(new KeyValuePair<String, String>(key, null));
        return child;
    }

    public ElementBuilder copy() {
        return new ElementBuilder(this);
    }

    public ElementBuilder getNode() {
        return this;
    }

    /** A snapshot of this element that later changes to the builder do not affect. */
    public XmlElement build() {
        // Names, text and children are copied deeply; attribute pairs are the same objects.
        return new ElementBuilder(this);
    }

    @Override
    public String toString() {
        return format("  ", true);
    }

    /**
     * Writes the element as XML. With newlines, each child starts a new line indented by one more
     * indent; elements holding text are written flat so their text is unchanged.
     */
    public String format(String indent, boolean newlines) {
        StringBuilder sb = new StringBuilder();
        write(sb, "", indent, newlines);
        return sb.toString();
    }

    private void write(StringBuilder sb, String prefix, String indent, boolean newlines) {
        sb.append('<').append(name);
        for (KeyValuePair<String, String> a : attributes) {
            // Attributes with a null value are left out.
            if (a.getValue() != null) sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        boolean hasText = text != null && !text.isEmpty();
        // Empty text counts as none, so "" and null both give a self-closing tag.
        if (!hasText && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (hasText) sb.append(escape(text));
        for (ElementBuilder c : children) {
            // A tail anywhere makes the content mixed; it is then written flat so no layout
            // whitespace is added to the text.
            if (c.tail != null) hasText = true;
        }
        // lines is passed down, so below a flat element everything stays flat.
        boolean lines = newlines && !hasText;
        for (ElementBuilder c : children) {
            // With indent "  ", <a><b/></a> is written as "<a>\n  <b/>\n</a>".
            if (lines) sb.append('\n').append(prefix).append(indent);
            c.write(sb, prefix + indent, indent, lines);
            if (c.tail != null) sb.append(escape(c.tail));
        }
        if (lines) sb.append('\n').append(prefix);
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        // '&' goes first so the '&' of the other entities is not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
