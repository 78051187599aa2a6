/*
 * Serializes the stylesheet and the data tree to flat XML text, runs them through a JAXP
 * transformer, and parses the output with DataSource2, so transformer and parse errors both reach
 * the caller as ParseException2.
 */
package led.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import ledata.core.DataNode;
import led.parser.ParseException2;

/**
 * Applies an XSLT template (an xsl:stylesheet element) to a data tree and parses the output
 * into a new document.
 */
public class TemplateTransformer {
    private final XmlElement template;

    public TemplateTransformer(XmlElement template) {
        this.template = template;
    }

    public DataSource2 transform(DataNode data) throws ParseException2 {
        StringWriter out = new StringWriter();
        try {
            // A new factory and transformer are built on each call, so the stylesheet is compiled
            // anew every time.
            TransformerFactory.newInstance().newTransformer(source(template))
                    .transform(source(DataNode.NodeConverter.toBuilder(data, false)), new StreamResult(out));
        } catch (TransformerException e) {
            throw new ParseException2(e.getMessage(), e);
        }
        return new DataSource2(out.toString());
    }

    private static Source source(XmlElement element) {
        // Written with no indent or newlines, so serializing adds no whitespace text nodes that
        // the stylesheet would then see.
        return new StreamSource(new StringReader(new ElementBuilder(element).format("", false)));
    }
}
