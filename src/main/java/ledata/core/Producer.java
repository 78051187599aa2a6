package ledata.core;

/**
 * Produces a value node.
 */
public interface Producer extends Context2
{
	/**
	 * Produces a value.
	 * @return the produced value
	 */
	public DataNode produce();
}
