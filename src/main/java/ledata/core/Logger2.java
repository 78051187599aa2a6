package ledata.core;

/**
 * Untagged reporter of the runtime's errors and messages.
 */
public interface Logger2
{
	boolean isEnabled();

	/**
	 * Takes Exception, so an Error cannot be passed.
	 */
	void logException(Exception e);

	void logError(String message);

	void logInfo(String message);
}
