package led.crux;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.ExecutionContext;
import ledata.core.Producer;
import ledata.core.ThreadContext;

/** Loads a document as the app does and runs it inside one call. */
public final class Docs
{
	public static String lastError;

	private Docs()
	{
	}

	public static DataNode run(String xml)
	{
		return run(xml, DataNode.nullNode());
	}

	public static DataNode run(String xml, DataNode input)
	{
		ThreadContext tc = ThreadContext.current();
		ExecutionContext ctx = tc.beginCall(input, true);
		try
		{
			Context2 doc = tc.loadDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
			return doc instanceof Producer ? ((Producer) doc).produce() : ((Evaluator) doc).evaluate();
		}
		finally
		{
			lastError = ctx.hasError() ? ctx.getError().message : null;
			tc.endCall(ctx);
		}
	}

	public static String text(String xml)
	{
		return run(xml).string();
	}
}
