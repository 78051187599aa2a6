/*
 * Keeps one ThreadContext per thread id in a static map guarded by synchronized static methods.
 * Each context tracks nested calls as a stack of ExecutionContexts, holds named globals, and
 * queues deferred Producer tasks. beginCall and endCall must be paired with the same context.
 * endCall restores the outer scope, and once no scope is active it runs the queued tasks in order.
 * The queue is the only per-context state guarded by a lock, so enqueue can be called from any
 * thread.
 */
package ledata.core;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * Per thread execution context
 */
public class ThreadContext
{
    /**
     * Created lazily in forThread and dropped again by clearAll.
     */
    private static HashMap<Long, ThreadContext> contextsByThread = null;

    private ExecutionContext currentScope = null;
    private ExecutionContext.ExecutionError lastResult = null;

    private Stack<ExecutionContext> scopeStack = new Stack<ExecutionContext>();
    private Map<String, Context2> globals;
    private LinkedList<PendingCall> pendingCalls;
    private boolean runningPending = false;

    private static class PendingCall
    {
        Producer task;
        DataNode fragment;

        public PendingCall(
            Producer taskArg,
            DataNode fragmentArg
            )
        {
            task = taskArg;
            fragment = fragmentArg;
        }
    }

    public ThreadContext()
    {
        globals = new HashMap<String, Context2>();
        pendingCalls = new LinkedList<PendingCall>();
    }

    public static synchronized ThreadContext forThread(long threadId_)
    {
        if (null == contextsByThread)
        {
            contextsByThread = new HashMap<Long, ThreadContext>();
        }

        ThreadContext rv = contextsByThread.get(threadId_);
        if (null == rv)
        {
            rv = new ThreadContext();
            // The first lookup for a thread id creates its context, and later lookups return the
            // same one.
            contextsByThread.put(threadId_, rv);
        }

        return rv;
    }

    public static synchronized void clearAll()
    {
        // Contexts that callers already hold stay usable, but the next forThread for the same
        // thread returns a new one.
        contextsByThread = null;
    }

    public static ThreadContext current()
    {
        Thread t = Thread.currentThread();
        return ThreadContext.forThread(t.getId());
    }

    public ExecutionContext beginCall(DataNode fragment, boolean forceRoot_)
    {
        // Starting a root call while a scope is active is only logged. The active scope is still
        // pushed, and the call proceeds.
        if (currentScope != null && forceRoot_)
        {
            ErrorReporter.getReporter().logError("context is not nil, and starting new root stack call."+
                "\nStack:\n"+currentScope.toString());
        }
        if (currentScope != null)
        {
            scopeStack.push(currentScope);
        }

        currentScope = new ExecutionContext(this, true);
        // The fragment is pushed as the new scope's parameter, and endCall pops it.
        currentScope.pushParam(fragment);

        return currentScope;
    }

    public Context2 loadDocument(InputStream xmlDocStream, Context2 scope)
    {
        final ComponentRegistry registry = ComponentRegistry.getInstance();
        return registry.loadFromStream(xmlDocStream, scope);
    }

    public Context2 getGlobal(String globalName_)
    {
        return globals.get(globalName_);
    }

    public void setGlobal(String globalName_, Context2 global_, boolean overwriteExisting_)
    {
        Context2 existing = globals.put(globalName_, global_);
        if (null != existing && !overwriteExisting_)
        {
            ErrorReporter.getReporter().logError("Global \""+globalName_+"\" already registered");
        }
    }

    public void enqueue(Producer task_, DataNode fragment_)
    {
        synchronized(pendingCalls)
        {
            pendingCalls.add(new PendingCall(task_, fragment_));
        }
    }

    public boolean endCall(ExecutionContext context_)
    {
        // A mismatch is only logged. The current scope is closed whichever context_ was passed.
        if (context_ != currentScope)
        {
            ErrorReporter.getReporter().logError("mismatching contexted when ending stack call."+
                "\nStack:\n"+currentScope.toString());
        }

        currentScope.popParam();
        boolean rv = currentScope.finishContext();

        if (rv)
        {
            // lastResult changes only when finishContext returns true, and it keeps the last such
            // error.
            lastResult = currentScope.getError();
        }

        if (!scopeStack.isEmpty())
        {
            // Nested calls unwind in order: the scope saved by beginCall becomes current again.
            currentScope = scopeStack.pop();
        }
        else
        {
            currentScope = null;
        }

        // the outermost call has ended: queued calls run now
        runPending();

        return rv;
    }

    public ExecutionContext getCurrentScope()
    {
        return currentScope;
    }

    /**
     * Once no call is active on this thread, runs the queued tasks in order, each in its own root
     * scope, until none remain; returns whether more remain. The lock is not held while a task
     * runs, so tasks may enqueue further work.
     */
    public boolean runPending()
    {
        PendingCall pending;

        // Tasks start only when no call is active. runningPending stops the endCall inside the
        // loop from draining the queue itself. For example, a task that enqueues more work gets a
        // false result from that inner endCall, and the outer loop then takes the new task after
        // the flag is cleared.
        while (currentScope == null && !runningPending)
        {
            synchronized(pendingCalls)
            {
                if (pendingCalls.isEmpty())
                {
                    return false;
                }

                // queue: FIFO
                pending = pendingCalls.removeFirst();
            }

            // currentScope is null here, so forcing a root scope logs nothing.
            ExecutionContext context = beginCall(pending.fragment, true); // yes, new mem stack
            runningPending = true;
            try
            {
                pending.task.produce();
            }
            finally
            {
                // The scope is closed in a finally block, so a task that throws still unwinds its
                // scope and clears the flag before the exception propagates.
                endCall(context);
                runningPending = false;
            }
        }

        boolean rv;
        // The result is true only when the loop stopped because a call is active or a drain is
        // already running, and tasks are still waiting.
        synchronized(pendingCalls)
        {
            rv = !pendingCalls.isEmpty();
        }
        return rv;
    }
}
