package led.is;

import static led.crux.Docs.json;
import static led.crux.Docs.show;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each case runs its predicates as the sources of a ZeroLevel union, so the results come back as
 * one list in source order.
 */
public class LogicTest
{
	@Test
	public void predicatesCombine()
	{
		// Y: whitespace ignored; Y: maps compare over the left side's keys; N: "a" is not "b"
		assertEquals("[true,true,false]", show("""
			<R t="list.Union" UnionType="ZeroLevel">
			  <Source t="is.Equal" IgnoreWhite="Y"><Source t="crux.AsString" Value="a b"/><To t="crux.AsString" Value="ab"/></Source>
			  <Source t="is.Equal">""" + json("Source", "{\"a\":\"1\"}") + json("To", "{\"a\":\"1\",\"b\":\"2\"}") + """
			  </Source>
			  <Source t="is.Not"><Condition t="is.One">
			    <Condition t="is.Equal" Source="a" To="b"/>
			    <Condition t="is.All"><Condition t="crux.AsString" Value="yes"/><Condition t="crux.AsString" Value="T"/></Condition>
			  </Condition></Source>
			</R>"""));
	}

	/**
	 * The fourth case has the same input as the third without EmptyAsString. A missing To then
	 * does not equal "".
	 */
	@Test
	public void emptyConditionListsAndMissingTo()
	{
		// the empty lists: All is true, One is false; EmptyAsString makes a missing To equal to ""
		assertEquals("[true,false,true,false]", show("""
			<R t="list.Union" UnionType="ZeroLevel"><Source t="is.All"/><Source t="is.One"/>
			  <Source t="is.Equal" EmptyAsString="Y"><Source t="crux.AsString" Value=""/></Source>
			  <Source t="is.Equal"><Source t="crux.AsString" Value=""/></Source>
			</R>"""));
	}
}
