package led.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import led.parser.ParseException2;

/**
 * A parsed XML document, read with the platform DOM parser into an element tree.
 */
public class DataSource2 {
    private final XmlElement root;

    public DataSource2(String xml) throws ParseException2 {
        this(new InputSource(new StringReader(xml)));
    }

    public DataSource2(InputStream in) throws ParseException2 {
        this(new InputSource(in));
    }

    private DataSource2(InputSource source) throws ParseException2 {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External entities and DTDs read as empty, so a document reaches no file or address.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            root = toElement(builder.parse(source).getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ParseException2(e.getMessage(), e);
        }
    }

    /** Parses xml and returns its root element. */
    public static XmlElement parse(String xml) throws ParseException2 {
        return new DataSource2(xml).getRoot();
    }

    public XmlElement getRoot() {
        return root;
    }

    // Text before the first child becomes the element's text, text after a child its tail.
    // Whitespace-only runs between child elements are layout and are dropped.
    private static ElementBuilder toElement(Element e) {
        ElementBuilder b = new ElementBuilder(e.getNodeName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            b.setAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        ElementBuilder last = null;
        StringBuilder run = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                putText(b, last, run, true);
                last = toElement((Element) n);
                b.addChild(last);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                run.append(n.getNodeValue());
            }
        }
        putText(b, last, run, b.childCount() > 0);
        return b;
    }

    private static void putText(ElementBuilder b, ElementBuilder last, StringBuilder run, boolean dropBlank) {
        String s = run.toString();
        run.setLength(0);
        if (s.isEmpty() || (dropBlank && s.trim().isEmpty())) return;
        if (last == null) b.setText(s);
        else last.tail = s;
    }
}
