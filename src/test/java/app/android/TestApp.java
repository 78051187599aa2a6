package app.android;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.ExecutionContext;
import ledata.core.Producer;
import ledata.core.ThreadContext;

/** The app as tests start it (MainApplication sets the root path), and a document runner. */
public class TestApp extends MainApplication {

    /** Whether the last run() ended with its scope failed. */
    public static boolean failed;

    /** Loads a document from XML and runs it as the app does: an ISource is evaluated, an IAction produced. */
    public static DataNode run(String xml) {
        ThreadContext tc = ThreadContext.current();
        ExecutionContext ctx = tc.beginCall(DataNode.nullNode(), true);
        try {
            Context2 doc = tc.loadDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
            return doc instanceof Evaluator ? ((Evaluator) doc).evaluate() : ((Producer) doc).produce();
        } finally {
            failed = tc.endCall(ctx);
        }
    }
}
