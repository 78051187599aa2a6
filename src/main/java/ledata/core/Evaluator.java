package ledata.core;

/**
 * Evaluates to a value node.
 */
public interface Evaluator extends Context2
{
	/**
	 * Evaluates the value.
	 * @return the evaluated value
	 */
	public DataNode evaluate();
}
