/*
 * Renders str.Operate, str.StrQuery, str.RandomUID and math integer and double operations through
 * Docs.show and compares the text. Docs.lastError must stay null except after the out-of-range
 * substring.
 */
package led.str;

import led.crux.Docs;
import static led.crux.Docs.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class StringsAndNumbersTest
{
	/**
	 * Worked through the first union: SUBSTRING from 1 with length 3 of "abcb" is "bcb",
	 * uppercased to "BCB"; REPLACE b with X gives "aXcX"; IndexOf "cb" in "abcb" is 2 and LENGTH
	 * is 4.
	 */
	@Test
	public void stringAndNumberOperations()
	{
		// the input reaches Operate through its default Source (crux.AsInput)
		assertEquals("[BCB,aXcX,[a,b,c],bc,a9993e364706816aba3e25717850c26c9cd0d89d,true,2,4]", show("""
			<R t="list.Union" UnionType="ZeroLevel"><Var VarName="s" t="crux.AsString" Value="abcb"/>
			  <Source t="str.Operate" Operation="uppercase"><params t="str.Operate" Operation="SUBSTRING" FromIndex="1" Length="3" Source="%$s%"/></Source>
			  <Source t="str.Operate" Operation="REPLACE" From="b" To="X" Source="%$s%"/>
			  <Source t="str.Operate" Operation="SPLIT" By=";" Source="a;b;c"/>
			  <Source t="str.Operate" Operation="TRIM" Source=" bc "/>
			  <Source t="str.Operate" Operation="SHA1" Source="abc"/>
			  <Source t="str.StrQuery" Operation="CONTAINS" Substr="cb" Source="%$s%"/>
			  <Source t="str.StrQuery" Operation="IndexOf" Substr="cb" Source="%$s%"/>
			  <Source t="str.StrQuery" Operation="LENGTH" Source="%$s%"/>
			</R>"""));
		// A RandomUID is lowercase hex in 8-4-4-4-12 groups, so only its format can be checked.
		assertTrue(show("<R t=\"str.RandomUID\"/>").matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
		// Integer div truncates, so 7/2 is 3; the mod Operand2 is dec 4 = 3, so 7 mod 3 = 1;
		// double div gives 3.5 written with eight decimals, and round of 2.5 gives 3.
		assertEquals("[9,5,3,1,3.50000000,3]", show("""
			<R t="list.Union" UnionType="ZeroLevel">
			  <Source t="math.IntegerOperation" Operator="plus" Operand1="4" Operand2="5"/>
			  <Source t="math.IntegerOperation" Operator="inc" Operand1="4"/>
			  <Source t="math.IntegerOperation" Operator="div" Operand1="7" Operand2="2"/>
			  <Source t="math.IntegerOperation" Operator="mod" Operand1="7"><Operand2 t="math.IntegerOperation" Operator="dec" Operand1="4"/></Source>
			  <Source t="math.DoubleOperation" Operator="div" Operand1="7" Operand2="2"/>
			  <Source t="math.DoubleOperation" Operator="round" Operand1="2.5"/>
			</R>"""));
		assertNull(Docs.lastError);
	}

	@Test
	public void badSubstringFailsTheScopeAndModByZeroGivesZero()
	{
		// FromIndex 3 with Length 5 asks for [3,8] of a four-character string, so the result
		// renders as "null" and the scope records the failure message.
		assertEquals("null", show("<R t=\"str.Operate\" Operation=\"SUBSTRING\" FromIndex=\"3\" Length=\"5\" Source=\"abcd\"/>"));
		assertEquals("Failed compute substring [3,8] for string: abcd", Docs.lastError);
		// mod with no Operand2 gives 0 and records no error.
		assertEquals("0", show("<R t=\"math.IntegerOperation\" Operator=\"mod\" Operand1=\"7\"/>"));
		assertNull(Docs.lastError);
	}
}
