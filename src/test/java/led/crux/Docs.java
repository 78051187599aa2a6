package led.crux;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.ExecutionContext;
import ledata.core.Producer;
import ledata.core.ThreadContext;

/** Loads a document as the app does and runs it inside one call. */
public final class Docs
{
	/**
	 * Both fields hold only the latest run's outcome, so read them right after the run being
	 * checked.
	 */
	public static String lastError;
	public static ExecutionContext.ExecutionError failure;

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
		// Every job in the document runs inside this one call.
		ExecutionContext ctx = tc.beginCall(input, true);
		try
		{
			Context2 doc = tc.loadDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
			// The root is produced or evaluated depending on which interface it implements.
			return doc instanceof Producer ? ((Producer) doc).produce() : ((Evaluator) doc).evaluate();
		}
		finally
		{
			// Done in finally so a thrown run still records its error, and read before endCall
			// closes the call.
			failure = ctx.getError();
			lastError = failure == null ? null : failure.message;
			tc.endCall(ctx);
		}
	}

	public static String text(String xml)
	{
		return run(xml).string();
	}

	/** Runs a document and shows its result: lists as [a,b], maps as {k=v} by key, leaves as text. */
	public static String show(String xml)
	{
		return show(run(xml));
	}

	public static String show(DataNode n)
	{
		List<String> parts = new ArrayList<>();
		if (n instanceof DataNode.ListNode)
		{
			for (DataNode c : n)
				parts.add(show(c));
			// Drops the list's spaces: "[a, b]" becomes "[a,b]".
			return parts.toString().replace(", ", ",");
		}
		if (n instanceof DataNode.MapNode)
		{
			// Keys are sorted so the output doesn't depend on map order.
			for (String k : new TreeSet<>(n.keys()))
				parts.add(k + "=" + show((DataNode) n.select(k).get()));
			return "{" + String.join(",", parts) + "}";
		}
		return String.valueOf(n.string());
	}

	/** A Source element holding the given JSON as data. */
	public static String json(String tag, String json)
	{
		// The JSON sits in a single-quoted attribute, so it must not hold a single quote.
		return "<" + tag + " t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" Source='" + json + "'/>";
	}
}
