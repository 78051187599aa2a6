/*
 * Provides one shared Logger2 reporter for the process. getReporter creates it on first use,
 * choosing the java.util.logging subclass or this console version based on
 * Converter.useLoggingReporter, and setReporter can replace it. A static enabled flag gates
 * console output for every instance. logException turns the stack trace into text and passes it to
 * logError, so a subclass that overrides logError also receives stack traces.
 */
package ledata.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import led.util.Converter;

public class ErrorReporter implements Serializable, Logger2
{
    /**
     * Null until the first getReporter or setReporter call.
     */
    private static Logger2 instance_ = null;
    private static final Object LOCK= new Object();
    private static boolean enabled = true;
    private boolean exitOnError = false;

    protected ErrorReporter()
    {
    }

    public static void setReporter(Logger2 reporter_)
    {
        instance_ = reporter_;
        // ErrorReporter.isEnabled returns this same static flag, so installing a plain
        // ErrorReporter keeps the current value.
        enabled = reporter_.isEnabled();
    }

    public static Logger2 getReporter()
    {
        // This is a double check: the lock is taken only while no reporter exists, and the second
        // test inside it stops two threads from each creating one.
        if (instance_ == null)
        {
            synchronized(LOCK)
            {
                if (instance_ == null)
                {
                    instance_ = Converter.useLoggingReporter() ?
                        new LoggingErrorReporter() :
                        new ErrorReporter();
                }
            }
        }

        return instance_;
    }

    @Override
    public void logException(Exception e_)
    {
        if (enabled)
        {
            // The trace goes into an in-memory buffer so that logError receives it as a single
            // string.
            ByteArrayOutputStream stackBuffer = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(stackBuffer, true);
            e_.printStackTrace(pw);
            logError(stackBuffer.toString());
        }
    }

    @Override
    public void logError(String msg_)
    {
        if (null != msg_)
        {
            if (enabled)
            {
                System.err.println(msg_);
            }
        }

        // This runs whatever msg_ or enabled is, so with exitOnError set even a null message ends
        // the process with status 1.
        if (this.exitOnError)
        {
            System.exit(1);
        }
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void logInfo(String msg_)
    {
        if (null != msg_)
        {
            if (enabled)
            {
                System.out.println(msg_);
            }
        }
    }
}
