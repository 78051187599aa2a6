package led.util;

/**
 * Marks every element of an XML text with where it starts in the source.
 */
public class DebugAttributes {
    /**
     * Returns xml with XML_FILE_ID, XML_LINE and XML_COL (1-based, at the '<' of the start tag)
     * added to every start tag; the rest of the text is unchanged.
     */
    public static String apply(String xml, String fileId) {
        // The id is written inside double quotes, so '&', '<' and '"' are escaped; a null id gives
        // an empty value.
        String id = fileId == null ? "" : fileId.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        // Room for the added attributes; the builder still grows when this is not enough.
        StringBuilder sb = new StringBuilder(xml.length() * 2);
        int line = 1;
        int lineStart = 0;
        int i = 0;
        while (i < xml.length()) {
            char c = xml.charAt(i);
            if (c != '<') {
                if (c == '\n') {
                    line++;
                    lineStart = i + 1;
                }
                sb.append(c);
                i++;
                continue;
            }
            // Comments, CDATA, processing instructions, declarations and end tags are copied as they are.
            String end = xml.startsWith("<!--", i) ? "-->" : xml.startsWith("<![CDATA[", i) ? "]]>"
                    : xml.startsWith("<?", i) ? "?>" : xml.startsWith("<!", i) || xml.startsWith("</", i) ? ">" : null;
            if (end == null) {
                // The tag name runs to the first whitespace, '/' or '>', and the new attributes go
                // right after it, before any existing ones.
                int nameEnd = i + 1;
                while (nameEnd < xml.length() && " \t\r\n/>".indexOf(xml.charAt(nameEnd)) < 0) nameEnd++;
                // The column counts from the start of the line: "  <b>" gives XML_COL="3".
                sb.append(xml, i, nameEnd).append(" XML_FILE_ID=\"").append(id).append("\" XML_LINE=\"").append(line)
                        .append("\" XML_COL=\"").append(i - lineStart + 1).append('"');
                i = nameEnd;
                continue;
            }
            int stop = xml.indexOf(end, i);
            // An unterminated construct is copied through to the end of the text.
            stop = stop < 0 ? xml.length() : stop + end.length();
            // Newlines inside copied constructs are still counted, so later tags keep the right
            // line.
            for (int k = i; k < stop; k++) {
                if (xml.charAt(k) == '\n') {
                    line++;
                    lineStart = k + 1;
                }
            }
            sb.append(xml, i, stop);
            i = stop;
        }
        return sb.toString();
    }
}
