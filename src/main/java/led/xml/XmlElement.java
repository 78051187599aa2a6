package led.xml;

import java.util.List;

import led.f.KeyValuePair;

/**
 * A read-only XML element: name, attributes in document order, text and child elements.
 */
public interface XmlElement {
    String getName();

    /** The text before the first child element, or null if there is none. */
    String getText();

    /** The value of the named attribute, or null if it is absent. */
    String getAttribute(String name);

    int attributeCount();

    KeyValuePair<String, String> getAttributeAt(int index);

    int childCount();

    XmlElement getChildAt(int index);

    /** The first child element with the given name, or null. */
    XmlElement getChild(String name);

    /**
     * Matching children in order; an empty list, not null, when none match.
     */
    List<XmlElement> childrenNamed(String name);
}
