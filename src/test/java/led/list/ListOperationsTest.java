package led.list;

import led.crux.Docs;
import static led.crux.Docs.json;
import static led.crux.Docs.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ListOperationsTest
{
	/**
	 * n is held as strings, so numeric and string order differ (9, 10, 100 against 10, 100, 9). v
	 * is the Y/N condition and g the group key.
	 */
	private static final String ITEMS = json("Source",
		"[{\"n\":\"10\",\"g\":\"x\",\"v\":\"Y\"},{\"n\":\"9\",\"g\":\"y\",\"v\":\"N\"},{\"n\":\"100\",\"g\":\"x\",\"v\":\"Y\"}]");

	@Test
	public void listOperationsRunFromADocument()
	{
		// sort by a key of each item, numerically and descending, then pick the key out
		assertEquals("[100,10,9]", show("""
			<R t="list.XPath" Path="n"><Source t="list.Sort" Ascending="N">
			  <Comperator t="list.StringComperator" AsIntegers="Y"/>
			  <ComperatorValue t="crux.AsString" Value="%n%"/>""" + ITEMS + "</Source></R>"));
		// strings sort by character code; the base Comperator ranks all equal and keeps the order
		assertEquals("[10,100,9]", show("<R t=\"list.Sort\">" + json("Source", "[\"9\",\"100\",\"10\"]") + "</R>"));
		// With the base Comperator, input order is kept as given.
		assertEquals("[9,100,10]", show("<R t=\"list.Sort\"><Comperator t=\"list.Comperator\"/>"
			+ json("Source", "[\"9\",\"100\",\"10\"]") + "</R>"));
		// Items whose v is N are dropped. Printed maps list their keys in sorted order.
		assertEquals("[{g=x,n=10,v=Y},{g=x,n=100,v=Y}]", show("<R t=\"list.Filter\" Condition=\"%v%\">" + ITEMS + "</R>"));
		// The first item's g is N, so the first match is at index 1. That index comes before the
		// item.
		assertEquals("[1,{g=y,n=9,v=N}]", show("<R t=\"list.Filter\" Condition=\"%g%\" OnlyFirst=\"Y\" ReturnWithIndex=\"Y\">"
			+ json("Source", "[{\"g\":\"N\"},{\"g\":\"y\",\"n\":\"9\",\"v\":\"N\"}]") + "</R>"));
		// each item through two steps; the first drops items whose v is not set
		assertEquals("10:x,100:x", show("""
			<R t="list.Foreach">
			  <Via t="list.Filter" Condition="%v%" OnlyFirst="Y" RemoveEmpty="Y"/>
			  <Via t="crux.AsString" Value="%n%:%$Original/g%"/>
			  <Aggregator t="list.Concat"/>""" + ITEMS + "</R>"));
		// Two items have g=x (n 10 and 100) and one has g=y.
		assertEquals("{x=2,y=1}", show("<R t=\"list.GroupBy\" By=\"%g%\"><Aggregator t=\"list.Count\"/>" + ITEMS + "</R>"));
		assertEquals("3", show("<R t=\"list.Count\"><Source t=\"list.GenStrings\" Count=\"3\"/></R>"));
		assertEquals("[A0,A1,A2]", show("<R t=\"list.GenStrings\" Count=\"3\" Length=\"2\"/>"));
		assertEquals("a", show("<R t=\"list.Flatten\">" + json("Source", "[[[\"a\"]]]") + "</R>"));
		assertEquals("[z,z]", show("<R t=\"list.CopiesOf\" Count=\"2\">" + json("Source", "\"z\"") + "</R>"));
		// The generators give 1,4,7 and 2,5,8. These end up interleaved and cut into pairs.
		assertEquals("[[1,2],[4,5],[7,8]]", show("""
			<R t="list.IntoChunks" Size="2"><Source t="list.Union" UnionType="TwoLevel"><Source t="list.Join">
			  <Source t="list.GenNumbers" From="1" To="9" Jump="3"/><Source t="list.GenNumbers" From="2" To="8" Jump="3"/>
			</Source></Source></R>"""));
		// With InternalConcat="N" the result takes "a" from the first list but not "b".
		assertEquals("a-x", show("<R t=\"list.Concat\" Separator=\"-\" InternalConcat=\"N\">"
			+ json("Source", "[\"a\",\"b\"]") + json("Source", "[\"x\"]") + "</R>"));
		// a "$" path is looked up from the scope, not from Source
		assertEquals("v1", show("<R t=\"list.XPath\" Path=\"$v\"><Var VarName=\"v\" t=\"crux.AsString\" Value=\"v1\"/></R>"));
		// Null means none of the runs above recorded an error.
		assertNull(Docs.lastError);
	}
}
