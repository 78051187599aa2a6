/*
 * Runs emit.GCGenerator on small ProfileType descriptions with an inline XSLT template and
 * compares the generated text. The Java case checks the package prefix and default imports, and
 * how base and field types are written. It also checks that Defaults become a quoted string
 * literal and that the code between the specific-code markers in OriginalSource is carried into
 * the output. Further cases cover an unterminated start marker, an AddImport on the last line,
 * Objective-C header and implementation import lists, and a template that is not a stylesheet.
 */
package led.emit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.crux.Docs;

public class GCGeneratorTest {
    /**
     * The template matches a TEMP root and reads PackageName, ClassName, BasePT and Defaults
     * attributes plus Import and Field children, so the output shows how the generator fills those
     * in from the ProfileType.
     */
    private static final String TEMPLATE = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"xml\"/><xsl:template match=\"/TEMP\"><Code>package <xsl:value-of select=\"@PackageName\"/>;\n"
            + "<xsl:for-each select=\"Import\">import <xsl:value-of select=\"@FullName\"/>;\n</xsl:for-each>"
            + "public class <xsl:value-of select=\"@ClassName\"/> extends <xsl:value-of select=\"@BasePT\"/> {\n"
            + "    static final String DEFAULTS = <xsl:value-of select=\"@Defaults\"/>;\n"
            + "<xsl:for-each select=\"Field\">    field <xsl:value-of select=\"concat(@type, @PT, ' ', @Name, ' array=', @IsArray)\"/>;\n</xsl:for-each>"
            + "    /* Start specific code */\n    /* End specific code */\n}</Code></xsl:template></xsl:stylesheet>";

    @Test
    public void generatesJavaClassFromProfileType() {
        String doc = "<G t=\"emit.GCGenerator\" Language=\"Java\"><Template><![CDATA[" + TEMPLATE + "]]></Template>"
                + "<ProfileType PackageName=\"shop\" ClassName=\"Cart\" BasePT=\"crux.Base\" type=\"ISource\">"
                + "<Defaults Currency=\"EUR\"/><Field Name=\"Title\" type=\"String\"/><Field Name=\"Items\" PT=\"shop.Item\" IsArray=\"Y\"/>"
                + "</ProfileType><OriginalSource>AddImport: java.util.Date\n/* Start specific code */ int count; /* End specific code */\n</OriginalSource></G>";
        // Worked through: PackageName shop becomes led.shop, and crux.Base is written as Base. A
        // field with PT shop.Item becomes led.shop.Item, while type String stays as it is. IsArray
        // defaults to N when absent, and the text between the markers in OriginalSource replaces
        // the template's empty pair. No separate import line for java.util.Date appears.
        assertEquals("package led.shop;\nimport java.util.*;\nimport led.crux.*;\nimport led.utils.*;\nimport led.xml.*;\nimport led.core.*;\n"
                + "public class Cart extends Base {\n    static final String DEFAULTS = \"<Defaults Currency=\\\"EUR\\\"/>\";\n"
                + "    field String Title array=N;\n    field led.shop.Item Items array=Y;\n"
                + "    /* Start specific code */ int count; /* End specific code */\n}", Docs.text(doc));
    }

    /**
     * The timeout fails the test if generation does not return within ten seconds for either
     * malformed OriginalSource.
     */
    @Test(timeout = 10000)
    public void startMarkerWithoutEndAndImportOnTheLastLineStillGenerate() {
        String doc = "<G t=\"emit.GCGenerator\" Language=\"Java\"><Template><![CDATA[" + TEMPLATE + "]]></Template>"
                + "<ProfileType PackageName=\"shop\" ClassName=\"Cart\" BasePT=\"crux.Base\" type=\"ISource\"/>"
                + "<OriginalSource>/* Start specific code */ int count;\n</OriginalSource></G>";
        assertTrue(Docs.text(doc).startsWith("package led.shop;"));
        // Replaces the marker text so that the AddImport line is the last content of
        // OriginalSource, with no newline after it.
        assertTrue(Docs.text(doc.replace("/* Start specific code */ int count;\n", "AddImport: java.util.Date")).startsWith("package led.shop;"));
        assertNull(Docs.failure);
    }

    @Test
    public void objcSplitsHeaderAndImplementationImportsAndBadTemplateGivesNull() {
        String t = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/TEMP\"><Code>"
                + "<xsl:for-each select=\"HImport/Import\">h:<xsl:value-of select=\"@FullName\"/>;</xsl:for-each>"
                + "<xsl:for-each select=\"MImport/Import\">m:<xsl:value-of select=\"@FullName\"/>;</xsl:for-each></Code></xsl:template></xsl:stylesheet>";
        String pt = "<ProfileType PackageName=\"shop\" ClassName=\"Cart\" type=\"IAction\"><Field Name=\"Items\" PT=\"shop.Item\"/></ProfileType>";
        // For objc, imports are split into HImport and MImport lists. Type IAction yields
        // IAction.h and LedIActionInstanceBase.h, and the field's shop.Item becomes Item.h,
        // followed by the generic headers. The implementation list holds only LedInflator.h and
        // LedConsts.h.
        assertEquals("h:IAction.h;h:LedIActionInstanceBase.h;h:Item.h;h:LedGenericClass.h;h:LedInstanceBase.h;m:LedInflator.h;m:LedConsts.h;",
                Docs.text("<G t=\"emit.GCGenerator\" Language=\"objc\"><Template><![CDATA[" + t + "]]></Template>" + pt + "</G>"));
        // The template here is the bare text <Code>, not a stylesheet, so the result is null. The
        // next assertion shows that this does not set a failure on the scope.
        assertNull(Docs.text("<G t=\"emit.GCGenerator\" Language=\"objc\"><Template>&lt;Code&gt;</Template>" + pt + "</G>"));
        assertNull(Docs.failure);
    }
}
