package led.test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.ExecutionContext;
import ledata.core.ThreadContext;

/** Loads a document from XML and evaluates it in a root call, as the app runs one. */
public final class Documents {
    /** The scope's error of the last run, or null. */
    public static ExecutionContext.ExecutionError error;

    public static DataNode run(String xml, DataNode input) {
        ThreadContext tc = ThreadContext.current();
        ExecutionContext ctx = tc.beginCall(input, true);
        try {
            Evaluator doc = (Evaluator) tc.loadDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
            DataNode r = doc.evaluate();
            error = ctx.getError();
            return r;
        } finally {
            tc.endCall(ctx);
        }
    }

    public static String run(String xml) {
        return run(xml, DataNode.nullNode()).string();
    }
}
