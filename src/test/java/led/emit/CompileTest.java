/*
 * Drives emit.Compile and emit.AddDebugAttributes through Docs.run, passing macro definitions or
 * source text as the call's input for crux.AsInput to pick up. The tests check that a macro call
 * expands into the compiled document and that the compiled node can be turned back into XML and
 * run again. They also check that an unknown or twice-defined macro fails the scope with a
 * message, and that debug attributes let a failure report file, line and column.
 */
package led.emit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.crux.Docs;
import ledata.core.DataNode;

public class CompileTest {
    // The macro file's inner list (what io.FromFile InnerList="Y" reads) is the input.
    private static DataNode macros(String defs) throws Exception {
        // Wraps the list of M children, not the Macros element itself, as a single input node.
        return DataNode.wrap((Object) DataNode.NodeFactory.fromXmlString("<Macros>" + defs + "</Macros>").childrenNamed("M"));
    }

    /**
     * The body is escaped XML, so the expansion is a Parent element whose Value has (who) replaced
     * by the call's argument.
     */
    private static final String HELLO = "<M Definition=\"hello(who)\">&lt;Parent Value=\"Hello, (who)\"/&gt;</M>";

    @Test
    public void compiledFormLoadsAndRuns() throws Exception {
        DataNode led = Docs.run("<C t=\"emit.Compile\"><Macros t=\"crux.AsInput\"/><Source t=\"crux.AsData\"><Data t=\"crux.ToString\">"
                + "<Source t=\"crux.AsString\" ScopeName=\"greet\" macro=\"hello(World)\"/></Data></Source></C>", macros(HELLO));
        assertNull(Docs.failure);
        assertEquals("greet", led.first("Source").stringOf("n"));
        assertEquals("Hello, World", led.first("ScopeItem").stringOf("Value"));
        // Round trip: the compiled node is serialized to XML text and run again, which yields the
        // expanded string.
        assertEquals("Hello, World", Docs.text(DataNode.NodeConverter.toXml(led)));
    }

    @Test
    public void unknownOrDuplicateMacroFailsTheScope() throws Exception {
        String doc = "<C t=\"emit.Compile\"><Macros t=\"crux.AsInput\"/><Source><A macro=\"bye(x)\"/></Source></C>";
        assertTrue(Docs.run(doc, macros(HELLO)).isEmpty());
        // The message names the macro with its arguments dropped, so bye(x) is reported as bye().
        assertTrue(Docs.failure.message.startsWith("Failed to expand macros: Could not find macro: \"bye()\""));
        Docs.run(doc, macros(HELLO + HELLO));
        // The same node is run again with HELLO defined twice, and failure now holds the
        // duplicate-name error.
        assertTrue(Docs.failure.message.contains("Added macro with same name twice: hello()"));
    }

    @Test
    public void debugAttributesLocateAFailureInItsSource() {
        // The file's text, as io.FromFile AsString="Y" reads it, is the input.
        DataNode text = DataNode.wrap("<Main t=\"crux.ToString\">\n  <Source t=\"crux.Validate\" Condition=\"N\" Message=\"bad\"/>\n</Main>");
        // The inner run returns the annotated XML as text, and the outer Docs.text runs it. Its
        // Validate with Condition N fails, so Docs.failure holds that run's error.
        Docs.text(Docs.run("<A t=\"emit.AddDebugAttributes\" FileIdentifier=\"screens/main.xml\"><XmlString t=\"crux.AsInput\"/></A>", text).string());
        assertTrue(Docs.failure.toString().contains("ValidateInstance at screens/main.xml:2:3"));
    }
}
