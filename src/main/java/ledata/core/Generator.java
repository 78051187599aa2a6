/*
 * Same lifecycle as Action, but for evaluation: it pushes params and a variable frame, calls
 * generate, turns any exception into a scope failure with a null node, and pops what it pushed.
 */
package ledata.core;

import led.util.Converter;

public abstract class Generator extends Instance implements Evaluator
{
	public Generator(TypeFactory factory, DataNode data, Context2 parent)
	{
		super(factory, data, parent);
	}

	protected abstract DataNode generate();

	@Override
	public DataNode evaluate()
	{
		DataNode data;
		boolean hasParams;

		ExecutionContext scope = getRuntime().getCurrentScope();

		if (scope.hasError())
		{
			data = DataNode.nullNode();
		}
		else
		{
			hasParams = applyParams();
			generateVars(getDefinition());

			try
			{
				data = generate();
				return data;
			}
			catch (Exception ex)
			{
				scope.fail("generate failed: " + Converter.describe(ex));
				ErrorReporter.getReporter().logException(ex);
				data = DataNode.nullNode();
			}
			finally
			{
				// generateVars pushed this frame, so the popped frame must be this one; a mismatch
				// is recorded as a scope failure rather than thrown.
				if (scope.popFrame() != this)
					scope.fail("generate popped a different instance");
				if(hasParams)
					scope.popParam();
			}
		}
		
		return data;
	}

}
