/*
 * Runs an action inside the current execution scope: it pushes params and a frame of stack
 * variables, calls execute, and pops both afterwards, even when execute throws.
 */
package ledata.core;

import led.util.Converter;

public abstract class Action extends Instance implements Producer
{
	public Action(TypeFactory factory, DataNode data, Context2 parent)
	{
		super(factory, data, parent);
	}
	protected abstract DataNode execute();

	@Override
	public DataNode produce()
	{
		DataNode result = null;
		boolean hasParams;

		ExecutionContext scope = getRuntime().getCurrentScope();
		// An earlier failure in the scope short-circuits to a null node; nothing is pushed here,
		// so nothing is popped.
		if (scope.hasError())
		{
			result = DataNode.nullNode();
		}
		else
		{
			hasParams = applyParams();
			generateVars(getDefinition());
			try
			{
				result = execute();
				return result;
			}
			catch (Exception ex)
			{
				scope.fail("act failed: " + Converter.describe(ex));
				ErrorReporter.getReporter().logException(ex);
				result = DataNode.nullNode();
			}
			finally
			{
				if (scope.popFrame() != this)
					scope.fail("act popped a different instance");
				if(hasParams)
					scope.popParam();
			}
		}
		return result;
	}

}
