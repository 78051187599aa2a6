/*
 * Checks that MapOperation and ListOperation edit an EditableMap and an EditableList in place,
 * reading them back through MapQuery and GetVar in one union. It also checks that a non-editable
 * list or an unknown operation leaves a message in Docs.lastError. Each case builds a fresh While
 * document around its actions.
 */
package led.types;

import led.crux.Docs;
import static led.crux.Docs.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;


public class EditableDataTest
{
	/**
	 * These are documents that read the variables m and l, pasted in as the target of each action
	 * or query.
	 */
	private static final String M = "<Map t=\"crux.GetVar\" Name=\"m\"/>", L = "<List t=\"crux.GetVar\" Name=\"l\"/>";

	/** Runs the actions once on a fresh editable map $m and list $l, then evaluates the result. */
	private static String edit(String actions, String result)
	{
		// MaxIterations=1 runs the Do actions once, and the Var children give each call a new m
		// and l, so no two cases share data.
		return show("<R t=\"crux.While\" MaxIterations=\"1\"><Var VarName=\"m\" t=\"types.EditableMap\"/>"
			+ "<Var VarName=\"l\" t=\"types.EditableList\"/><Do t=\"crux.Actions\">" + actions + "</Do>"
			+ "<Result t=\"list.Union\" UnionType=\"ZeroLevel\">" + result + "</Result></R>");
	}

	@Test
	public void mapsAndListsAreEditedInPlace()
	{
		// Trace: m gets a=1 and b=2, then c is set to {x=X}, with e dropped (empty Filter,
		// IgnoreEmpty=Y), then b is removed. l gets 1 to 4, index 0 becomes one and index 1 is
		// deleted, leaving [one,3,4]. Each source stays one item in the result, so the key list
		// [a,c] is not flattened.
		assertEquals("[[a,c],1,false,[{a=1,c={x=X}}],[one,3,4],Q]", edit(
			"<Action t=\"types.MapOperation\" Operation=\"AddToMap\">" + M
			+ "<Values t=\"types.StringMap\"><Property Name=\"a\" Value=\"1\"/><Property Name=\"b\" Value=\"2\"/></Values></Action>"
			+ "<Action t=\"types.MapOperation\" Operation=\"SetValue\" Key=\"c\">" + M + "<Values t=\"types.StringDataMap\">"
			+ "<Property Name=\"x\"><Value t=\"crux.AsString\" Value=\"X\"/></Property>"
			+ "<Property Name=\"e\" IgnoreEmpty=\"Y\"><Value t=\"list.Filter\"/></Property></Values></Action>"
			+ "<Action t=\"types.MapOperation\" Operation=\"RemoveValue\" Key=\"b\">" + M + "</Action>"
			+ "<Action t=\"types.ListOperation\" Operation=\"AddToList\">" + L + "<Values t=\"list.GenNumbers\" From=\"1\" To=\"4\"/></Action>"
			+ "<Action t=\"types.ListOperation\" Operation=\"SetItem\" Index=\"0\">" + L + "<Values t=\"crux.AsString\" Value=\"one\"/></Action>"
			+ "<Action t=\"types.ListOperation\" Operation=\"DeleteItem\" Index=\"1\">" + L + "</Action>",
			"<Source t=\"list.Sort\"><Source t=\"types.MapQuery\" Query=\"GetKeys\">" + M + "</Source></Source>"
			+ "<Source t=\"types.MapQuery\" Query=\"GetValue\" Key=\"a\">" + M + "</Source>"
			+ "<Source t=\"types.MapQuery\" Query=\"Contains\" Key=\"b\">" + M + "</Source>"
			+ "<Source t=\"types.WrapSource\"><Source t=\"crux.GetVar\" Name=\"m\"/></Source>"
			+ "<Source t=\"crux.GetVar\" Name=\"l\"/>"
			// CombineDatas chains the second map as defaults of the first, so its keys are found too
			+ "<Source t=\"types.MapQuery\" Query=\"GetValue\" Key=\"q\"><Map t=\"types.CombineDatas\">"
			+ "<Source t=\"types.StringMap\"><Property Name=\"p\" Value=\"P\"/></Source>"
			+ "<Source t=\"types.StringMap\"><Property Name=\"q\" Value=\"Q\"/></Source></Map></Source>"));
		assertNull(Docs.lastError);
	}

	@Test
	public void onlyEditableTargetsAndKnownOperationsAreAccepted()
	{
		edit("<Action t=\"types.ListOperation\" Operation=\"AddToList\"><List t=\"list.GenNumbers\"/></Action>", "");
		assertEquals("List is not LedDataListEditable", Docs.lastError);
		edit("<Action t=\"types.MapOperation\" Operation=\"Merge\">" + M + "</Action>", "");
		assertEquals("Operation of type: Merge, is not supported by map.", Docs.lastError);
	}
}
