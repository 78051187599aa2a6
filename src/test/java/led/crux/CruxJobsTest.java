/*
 * Runs the language's core jobs end to end: each test builds a document as an XML string, hands it
 * to Docs, and checks the returned text, the returned data node or Docs.lastError. The static
 * helpers once, var and set splice the common wrappers into those strings, so most assertions read
 * as a body plus an expected result. Some state outlives a single document: types registered
 * through ComponentRegistry or a crux.Application stay usable by later documents, and the
 * DateFormatter instance is shared. Docs.lastError is read after a group of runs to show that none
 * of them reported an error.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import ledata.core.ComponentRegistry;
import ledata.core.DateFormatter;

/** The language basics, each job run from a document as the app loads it. */
public class CruxJobsTest
{
	/** A While that runs Do once and returns Result, with its StackVars as the scope. */
	static String once(String vars, String body, String result)
	{
		// vars become the loop's scope and body's actions run in order before Result's Value is
		// expanded; passing "" as body gives a loop that only evaluates Result.
		return Docs.text("<R t=\"crux.While\" MaxIterations=\"1\">" + vars + "<Do t=\"crux.Actions\">" + body
			+ "</Do><Result t=\"crux.AsString\" Value=\"" + result + "\"/></R>");
	}

	static String var(String name, String value)
	{
		// Declares a string variable on the enclosing element, later read as %$name%.
		return "<StackVar VarName=\"" + name + "\" t=\"crux.AsString\" Value=\"" + value + "\"/>";
	}

	static String set(String name, String value)
	{
		// The new value is an AsString, so value may itself hold %...% references that expand when
		// the action runs, as "%$log%%$go%|" does in the While test.
		return "<Action t=\"crux.SetVar\" Name=\"" + name + "\"><Value t=\"crux.AsString\" Value=\"" + value + "\"/></Action>";
	}

	@Test
	public void documentBuildsTypesReferencesScopeItemsAndDefinitionsByExample() throws Exception
	{
		// Registers test.Greet from an inline definition file; its Example is an AsString whose
		// Value is bound to the Who field.
		ComponentRegistry.getInstance().loadDefinitions("test-greet.led", true, new ByteArrayInputStream(
			("<PTBEs><PT FullName=\"test.Greet\"><Field Name=\"Who\"/><Example t=\"crux.AsString\">"
				+ "<Value field=\"Who\"/></Example></PT></PTBEs>").getBytes(StandardCharsets.UTF_8)));
		// The Who attribute flows through the registered Example, so the document returns exactly
		// that text.
		assertEquals("Hello world", Docs.text("<R t=\"test.Greet\" Who=\"Hello world\"/>"));
		// The Source child with n="greet" refers to the sibling ScopeItem named greet, and
		// PrintAndReturn hands its value back, here "hi".
		assertEquals("hi", Docs.text("<R t=\"crux.PrintAndReturn\"><Source n=\"greet\"/>"
			+ "<ScopeItem ScopeName=\"greet\" t=\"crux.AsString\" Value=\"hi\"/></R>"));
		// The XML parser first turns each &amp; into &, so the expanded Value is %$x%%&per;%b
		// %&lt;%c%&gt;%; then %$x% gives a, %&per;% a literal percent sign, and %&lt;% and %&gt;%
		// the angle brackets, giving "a%b <c>".
		assertEquals("a%b <c>", Docs.text("<R t=\"crux.AsString\" Value=\"%$x%%&amp;per;%b %&amp;lt;%c%&amp;gt;%\">" + var("x", "a") + "</R>"));
		assertNull(Docs.lastError);
	}

	@Test
	public void unknownTypeAndMissingNameAreReported()
	{
		// An action of an unregistered type makes the run yield no string rather than throw.
		assertNull(Docs.run("<R t=\"crux.Actions\"><Action t=\"crux.NoSuchType\"/></R>").string());
		// This SetVar has no Name; the run still completes and the problem surfaces in
		// Docs.lastError, whose text the next line checks.
		once(var("x", "a"), "<Action t=\"crux.SetVar\"><Value t=\"crux.AsString\" Value=\"b\"/></Action>", "");
		assertTrue(Docs.lastError.startsWith("null String value"));
	}

	@Test
	public void variablesAreSetReadAndRemoved()
	{
		// x starts as a and the body sets it to b before Result is expanded, so the result shows
		// b.
		assertEquals("b", once(var("x", "a"), set("x", "b"), "%$x%"));
		// GetVar reads a StackVar declared on its own element.
		assertEquals("a", Docs.text("<R t=\"crux.GetVar\" Name=\"x\">" + var("x", "a") + "</R>"));
		// Once x is removed, %$x% no longer resolves and is left in the result exactly as written.
		assertEquals("%$x%", once(var("x", "a"), "<Action t=\"crux.RemoveVar\" Name=\"x\"/>", "%$x%"));
		// {child}x names a variable of a named child instance, declared with Var.
		assertEquals("c", once("<ScopeItem ScopeName=\"box\" t=\"crux.AsString\" Value=\"\"><Var VarName=\"v\" t=\"crux.AsString\" Value=\"c\"/></ScopeItem>",
			"", "%${box}.v%"));
		// A SetVar name of the form {box}v creates v on the scope item box, so the same %${box}.v%
		// reference now reads d.
		assertEquals("d", once("<ScopeItem ScopeName=\"box\" t=\"crux.AsString\" Value=\"\"/>", set("{box}v", "d"), "%${box}.v%"));
		assertNull(Docs.lastError);
	}

	@Test
	public void pathsReachChildElementsTheirItemsAndTheParent() throws Exception
	{
		// rec holds a data tree with one city, one zip and two tag elements.
		String rec = "<StackVar VarName=\"rec\" t=\"crux.AsData\"><Data><city>Haifa</city><zip>3100</zip><tag>a</tag><tag>b</tag></Data></StackVar>";
		// A path reference that matches two elements joins their texts: the two tag elements give
		// "ab".
		assertEquals("Haifa 3100 ab", Docs.text("<R t=\"crux.AsString\" Value=\"%$rec/city% %$rec/zip% %$rec/tag%\">" + rec + "</R>"));
		assertEquals("Haifa", Docs.show("<R t=\"list.XPath\" Path=\"$rec/city\">" + rec + "</R>"));
		// Without a $, %city% is read as a path into the data node passed as the run's input.
		assertEquals("Haifa", Docs.run("<R t=\"crux.AsString\" Value=\"%city%\"/>",
			ledata.core.DataNode.NodeFactory.fromXmlString("<Data><city>Haifa</city></Data>")).string());
		// Yes is chosen because Condition is Y; its XPath ../No climbs to the parent R and down to
		// the No sibling, whose value is returned.
		assertEquals("sibling", Docs.text("<R t=\"crux.IfElse\" Condition=\"Y\"><Yes t=\"crux.NamedISource\" XPath=\"../No\"/>"
			+ "<No t=\"crux.AsString\" Value=\"sibling\"/></R>"));
		assertNull(Docs.lastError);
	}

	@Test
	public void controlFlowRunsItsBranches()
	{
		assertEquals("no", Docs.text("<R t=\"crux.IfElse\" Condition=\"N\"><Yes t=\"crux.AsString\" Value=\"yes\"/>"
			+ "<No t=\"crux.AsString\" Value=\"no\"/></R>"));
		// Trace: go=Y, log="". First pass: Condition Y holds, log becomes "Y|", go becomes N. The
		// next check finds N and stops, so Result expands to "Y|" plus "N". MaxIterations 5 only
		// bounds the loop.
		assertEquals("Y|N", Docs.text("<R t=\"crux.While\" Condition=\"%$go%\" MaxIterations=\"5\">" + var("go", "Y") + var("log", "")
			+ "<Do t=\"crux.Actions\">" + set("log", "%$log%%$go%|") + set("go", "N") + "</Do>"
			+ "<Result t=\"crux.AsString\" Value=\"%$log%%$go%\"/></R>"));
		// The Source value v is passed as input to each Target in turn, and both SetVar actions
		// store that input, so a and b each end up as v.
		assertEquals("v:v", Docs.text("<R t=\"crux.SwitchSource\">" + var("a", "") + var("b", "")
			+ "<Source t=\"crux.AsString\" Value=\"v\"/>"
			+ "<Target t=\"crux.ToISource\"><Action t=\"crux.SetVar\" Name=\"a\"><Value t=\"crux.AsInput\"/></Action></Target>"
			+ "<Target t=\"crux.ToISource\"><Action t=\"crux.SetVar\" Name=\"b\"><Value t=\"crux.AsInput\"/></Action></Target>"
			+ "<Result t=\"crux.AsString\" Value=\"%$a%:%$b%\"/></R>"));
		// ActionWithParams evaluates Params and gives the result to its inner action as input,
		// which SetVar stores in y.
		assertEquals("p", once(var("y", ""), "<Action t=\"crux.ActionWithParams\"><Params t=\"crux.AsString\" Value=\"p\"/>"
			+ "<Action t=\"crux.SetVar\" Name=\"y\"><Value t=\"crux.AsInput\"/></Action></Action>", "%$y%"));
		assertNull(Docs.lastError);
	}

	/**
	 * Shared by the conversion tests: a Data tree with elements a=1 and b=x.
	 */
	static final String DATA = "<Source t=\"crux.AsData\"><Data><a>1</a><b>x</b></Data></Source>";

	@Test
	public void conversionsTurnDataIntoTextAndBack()
	{
		// ToXml renames the outer element to MainTag and keeps the children.
		assertEquals("<m><a>1</a><b>x</b></m>", Docs.text("<R t=\"crux.ToXml\" MainTag=\"m\">" + DATA + "</R>"));
		// With OuterXml true the data's own root element, Data, is kept in the output.
		assertEquals("<Data><a>1</a><b>x</b></Data>", Docs.text("<R t=\"crux.ToString\" OuterXml=\"true\">" + DATA + "</R>"));
		// In the JSON each element name maps to an array of its texts, here one value apiece.
		assertEquals("{\"a\":[\"1\"],\"b\":[\"x\"]}", Docs.text("<R t=\"crux.ToJSON\"><DataTypes t=\"crux.AsData\"><Data/></DataTypes>" + DATA + "</R>"));
		// With Inline N and SourceType XML, the string from Source is parsed as XML instead of
		// being kept as text; the escaped attribute decodes to <a><b>1</b></a>, whose b reads 1.
		assertEquals("1", Docs.run("<R t=\"crux.AsData\" Inline=\"N\" SourceType=\"XML\"><Source t=\"crux.AsString\" "
			+ "Value=\"&lt;a&gt;&lt;b&gt;1&lt;/b&gt;&lt;/a&gt;\"/></R>").stringOf("b"));
		// The same path for JSON: the array [1,2] becomes a data node with two children.
		assertEquals(2, Docs.run("<R t=\"crux.FromData\" AsList=\"True\" Editable=\"True\"><Source t=\"crux.AsData\" SourceType=\"JSON\" "
			+ "Inline=\"N\"><Source t=\"crux.AsString\" Value=\"[1,2]\"/></Source></R>").children().size());
		// BuildXml indents by two spaces per level; the platform line separator is normalised to
		// \n so the expected text holds on every OS.
		assertEquals("<root>\n  <item>1</item>\n  <row>\n    <c>x</c>\n  </row>\n</root>", Docs.text("<R t=\"crux.BuildXml\" TagName=\"root\">"
			+ "<Root t=\"crux.AsData\"><Data><item>1</item></Data></Root><Level t=\"crux.XmlPart\" TagName=\"row\">"
			+ "<Nodes t=\"crux.AsData\"><Data><c>x</c></Data></Nodes></Level></R>").replace(System.lineSeparator(), "\n"));
		assertNull(Docs.lastError);
		// e1 escapes the input a<b with UseImport and it comes back unchanged; e2's Value decodes
		// to 5%&per;%, which expands to "5%", and after escaping the percent shows in its &per;
		// form.
		assertEquals("a<b 5&per;", Docs.run("<R t=\"crux.AsString\" Value=\"%{e1}% %{e2}%\">"
			+ "<ScopeItem ScopeName=\"e1\" t=\"crux.EscapeString\" UseImport=\"True\"><Source t=\"crux.AsInput\"/></ScopeItem>"
			+ "<ScopeItem ScopeName=\"e2\" t=\"crux.EscapeString\"><Source t=\"crux.AsString\" Value=\"5%&amp;per;%\"/></ScopeItem></R>",
			ledata.core.DataNode.wrap("a<b")).string());
		// ToIAction wraps a source as an action; given Params as input, AsInput returns "in".
		assertEquals("in", Docs.text("<R t=\"crux.ActionWithParams\"><Params t=\"crux.AsString\" Value=\"in\"/>"
			+ "<Action t=\"crux.ToIAction\"><Source t=\"crux.AsInput\"/></Action></R>"));
		// The expected value is the MD5 digest of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Docs.text("<R t=\"crux.DataOperation\" Operation=\"MD5\">"
			+ "<Source t=\"crux.AsString\" Value=\"abc\"/></R>"));
	}

	@Test
	public void emptyElementsKeepTheirOwnNamesAndDeepNestingRuns()
	{
		// Empty elements keep their own names rather than taking MainTag or a neighbour's name.
		assertEquals("<m><a/><b/></m>", Docs.text("<R t=\"crux.ToXml\" MainTag=\"m\"><Source t=\"crux.AsData\"><Data><a/><b/></Data></Source></R>"));
		// With no input passed, AsInput yields an empty element that prints as <Node/>.
		assertEquals("<Node/>", Docs.text("<R t=\"crux.ToString\" OuterXml=\"true\"><Source t=\"crux.AsInput\"/></R>"));
		String nested = "<Action t=\"crux.ToIAction\"><Source t=\"crux.AsString\" Value=\"deep\"/></Action>";
		// Each of the 120 wraps adds one ActionWithParams whose Params is its own input, so "deep"
		// has to pass unchanged through 121 actions.
		for (int i = 0; i < 120; i++)
			nested = "<Action t=\"crux.ActionWithParams\"><Params t=\"crux.AsInput\"/>" + nested + "</Action>";
		// The first <Action becomes the root <R; "</Action>$" is a regex anchored at the end, so
		// only the final closing tag is renamed.
		assertEquals("deep", Docs.text(nested.replaceFirst("<Action", "<R").replaceFirst("</Action>$", "</R>")));
		assertNull(Docs.lastError);
	}

	@Test
	public void buildXmlLevelsReadTheirParentItem()
	{
		String orders = "<order><item>a</item><item>b</item></order><order><item>c</item><item>d</item></order>";
		// The first Level selects each order of the Root data through $Parent and emits o with its
		// items; the second Level runs once per o, where $Parent is that o, adding an i for each
		// item. All whitespace is stripped before comparing, so indentation does not matter.
		assertEquals("<orders>" + orders + "<o><item>a</item><item>b</item><i>a</i><i>b</i></o><o><item>c</item><item>d</item><i>c</i><i>d</i></o></orders>",
			Docs.text("<R t=\"crux.BuildXml\" TagName=\"orders\"><Root t=\"crux.AsData\"><Data>" + orders + "</Data></Root>"
				+ "<Level t=\"crux.XmlPart\" TagName=\"o\"><Nodes t=\"list.XPath\" Path=\"$Parent/order\"/></Level>"
				+ "<Level t=\"crux.XmlPart\" TagName=\"i\"><Nodes t=\"list.XPath\" Path=\"$Parent/item\"/></Level></R>").replaceAll("\\s", ""));
		assertNull(Docs.lastError);
	}

	@Test
	public void datesAreFormattedAndQueried() throws Exception
	{
		String date = "<DateTime t=\"crux.AsString\" Value=\"05.03.2020 10:00:00\"/>";
		// The time is parsed as UTC; in GMT+2, 10:00 reads 12:00.
		assertEquals("2020-03-05 12:00", Docs.text("<R t=\"crux.FormatDate\" Format=\"yyyy-MM-dd HH:mm\" TimeZone=\"GMT+2\">" + date + "</R>"));
		// 5 March 2020 is a Thursday, day 5 when Sunday counts as 1.
		assertEquals("5", Docs.text("<R t=\"crux.DateQuery\" Operation=\"DAYOFWEEK\">" + date + "</R>"));
		// 3600 seconds move the time forward one hour, keeping the input's format.
		assertEquals("05.03.2020 11:00:00", Docs.text("<R t=\"crux.DateQuery\" Operation=\"DATEWITHOFFSET\" Seconds=\"3600\">" + date + "</R>"));
		// The first date is a day before OtherDateTime, so the comparison gives -1.
		assertEquals("-1", Docs.text("<R t=\"crux.DateQuery\" Operation=\"COMPARE\">" + date
			+ "<OtherDateTime t=\"crux.AsString\" Value=\"06.03.2020 10:00:00\"/></R>"));
		// Two threads at once share the formatter and still get their own dates.
		DateFormatter dates = DateFormatter.getInstance();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// Each task repeats its parse and format 20000 times and returns false on the first
		// mismatch, so a value leaking from the other thread fails the test.
		Future<Boolean> local = pool.submit(() -> {
			for (int i = 0; i < 20000; i++)
				if (!"2020-03-05 12:00".equals(dates.formatWithPattern(dates.parseUtc("05.03.2020 10:00:00"), "yyyy-MM-dd HH:mm", "GMT+2")))
					return false;
			return true;
		});
		Future<Boolean> utc = pool.submit(() -> {
			for (int i = 0; i < 20000; i++)
				if (!"17.11.1999 23:30:00".equals(dates.formatDateTime(dates.parseUtc("17.11.1999 23:30:00"))))
					return false;
			return true;
		});
		pool.shutdown();
		// get() blocks for each result; both tasks must return true.
		assertTrue(local.get() && utc.get());
	}

	@Test
	public void namedAndInflatedPartsRun()
	{
		// An empty XPath makes NamedISource return the named scope item itself.
		assertEquals("named", Docs.text("<R t=\"crux.NamedISource\" Name=\"s\" XPath=\"\">"
			+ "<ScopeItem ScopeName=\"s\" t=\"crux.AsString\" Value=\"named\"/></R>"));
		assertEquals("act", Docs.text("<R t=\"crux.ToISource\"><Action t=\"crux.NamedIAction\" Name=\"a\" XPath=\"\"/>"
			+ "<ScopeItem ScopeName=\"a\" t=\"crux.ToIAction\"><Source t=\"crux.AsString\" Value=\"act\"/></ScopeItem></R>"));
		// The Profile's Data is the template that gets inflated, here AsInput, so the inflated
		// source returns Params: pp.
		assertEquals("pp", Docs.text("<R t=\"crux.InflateISource\"><Profile t=\"crux.AsData\"><Data t=\"crux.AsInput\"/></Profile>"
			+ "<Params t=\"crux.AsString\" Value=\"pp\"/></R>"));
		assertEquals("qq", Docs.text("<R t=\"crux.ToISource\"><Action t=\"crux.InflateIAction\"><Profile t=\"crux.AsData\">"
			+ "<Data t=\"crux.ToIAction\"><Source t=\"crux.AsInput\"/></Data></Profile><Params t=\"crux.AsString\" Value=\"qq\"/></Action></R>"));
		// The Application job returns Name and Main joined by the platform file separator and
		// registers the PTBE it holds; the next line uses test.Hi from a new document.
		assertEquals("n" + java.io.File.separator + "m", Docs.text("<R t=\"crux.Application\" Name=\"n\" Main=\"m\">"
			+ "<PTBE FullName=\"test.Hi\"><Example t=\"crux.AsString\" Value=\"hi!\"/></PTBE></R>"));
		assertEquals("hi!", Docs.text("<R t=\"test.Hi\"/>"));
		assertNull(Docs.lastError);
	}

	@Test
	public void checksCompareAndPrint()
	{
		assertEquals("x", Docs.text("<R t=\"crux.PrintAndReturn\"><Source t=\"crux.AsString\" Value=\"x\"/></R>"));
		assertEquals("JAVA", Docs.text("<R t=\"crux.SystemQuery\" Operation=\"Language\"/>"));
		assertEquals("true", Docs.text("<R t=\"crux.SystemQuery\" Operation=\"IsServer\"/>"));
		// a sorts before b under the string comparator, so the result is -1.
		assertEquals("-1", Docs.text("<R t=\"crux.Compare\"><Source t=\"crux.AsString\" Value=\"a\"/>"
			+ "<To t=\"crux.AsString\" Value=\"b\"/><Comperator t=\"list.StringComperator\"/></R>"));
		assertNull(Docs.lastError);
		// Validate with a failing Condition still returns its Source value but records Message in
		// Docs.lastError.
		assertEquals("v", Docs.text("<R t=\"crux.Validate\" Condition=\"N\" Message=\"bad\"><Source t=\"crux.AsString\" Value=\"v\"/></R>"));
		assertEquals("bad", Docs.lastError);
	}
}
