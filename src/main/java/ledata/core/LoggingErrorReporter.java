/*
 * Sends error messages to a java.util.logging Logger named after ErrorReporter at SEVERE level,
 * and info messages at INFO level.
 */
package ledata.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingErrorReporter extends ErrorReporter
{
    private static final Logger logger = Logger.getLogger(ErrorReporter.class.getName());

    @Override
    public void logError(String msg_)
    {
        logger.log(Level.SEVERE, msg_);
    }


    @Override
    public void logInfo(String msg_)
    {
        logger.log(Level.INFO, msg_);
    }
}
