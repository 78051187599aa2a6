/*
 * Runs the language-test components as documents through Docs.text. Each test checks the text a
 * component yields, or the failure message when a required value is missing. The example-defined
 * point type geo2.Pt is registered first so that an element can name it.
 */
package led.test;

import led.crux.Docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ledata.core.ComponentRegistry;

public class LanguageTestComponentsTest {
    @Test
    public void inheritanceAndPointsRunAsDocuments() throws Exception {
        // A point type given by example, as the app's PTBE files give types.
        String ptbe = "<PTBEs><PTBE FullName=\"geo2.Pt\"><Field Name=\"X\"/><Field Name=\"Y\"/>"
                + "<Example t=\"test.Point\"><X field=\"X\"/><Y field=\"Y\"/></Example></PTBE></PTBEs>";
        ComponentRegistry.getInstance().loadDefinitions("geo2.led", true, new ByteArrayInputStream(ptbe.getBytes(StandardCharsets.UTF_8)));
        // Only Two is given here, and One comes out as Houston.
        assertEquals("Houston,5", Docs.text("<B t=\"test.InheritanceTestBase\" Two=\"5\"/>"));
        assertEquals("Apollo,7,false", Docs.text("<S t=\"test.InheritanceTestSub\" One=\"Apollo\"><Two>7</Two></S>"));
        // Points print as (X,Y) joined by ';'. One comes from the registered geo2.Pt and two come
        // from Point children.
        assertEquals("(1,2);(3,4);(5,6)", Docs.text("<T t=\"test.InternalPTTest\"><P t=\"geo2.Pt\" X=\"1\" Y=\"2\"/>"
                + "<Point X=\"3\" Y=\"4\"/><Point X=\"5\" Y=\"6\"/></T>"));
    }

    @Test
    public void missingValuesFailTheScope() {
        Docs.text("<B t=\"test.InheritanceTestBase\"/>");
        assertTrue(Docs.failure.message.contains("BaseValues.Two"));
        // The sub's own defaults hide the base's One="Houston".
        Docs.text("<S t=\"test.InheritanceTestSub\" Two=\"1\"/>");
        assertTrue(Docs.failure.message.contains("SubValues.One"));
        // With no P child, its slot prints empty, which gives the leading ';', and this is not a
        // failure.
        assertEquals(";(3,4)", Docs.text("<T t=\"test.InternalPTTest\"><Point X=\"3\" Y=\"4\"/></T>"));
        assertNull(Docs.failure);
    }
}
