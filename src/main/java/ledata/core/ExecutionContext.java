package ledata.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import led.template.debug.TraceFormatter;
import led.debug.source.SourceLocation;
import led.util.view.NodeView;
import led.util.Converter;
import led.util.Bindings;

/**
 * NodeView of the stack.
 */
public class ExecutionContext
	implements NodeView
{
	/**
	 * Frames are allocated lazily in an array of initially 100 slots, which grows as nesting
	 * deepens.
	 */
	ExecutionContext(ThreadContext context, boolean dbg)
	{
		variables = new HashMap<String, Object>();
		final int initialSize = 100;
		maxDepth = initialSize;
		frames = new Frame[initialSize];
		paramStack = new Stack<DataNode>();

		error = null;

		environment = context;

		converter = new ValueConverter(this);
	}

	/**
	 * Evaluates specified producer.
	 * @param producer to evaluate.
	 * @param arg the argument.
	 * @return the result of evaluation.
	 */
	public DataNode evaluateProducer(Producer producer, DataNode arg)
	{
		// The finally block pops the argument even when produce throws, keeping the param stack
		// balanced.
		pushParam(arg);
		try
		{
			return producer.produce();
		}
		finally
		{
			popParam();
		}
	}

	/**
	 * Evaluates specified evaluator.
	 * @param evaluator to evaluate.
	 * @param arg the argument.
	 * @return the result of evaluation.
	 */
	public DataNode evaluateEvaluator (Evaluator evaluator, DataNode arg)
	{
		pushParam(arg);
		try
		{
			return evaluator.evaluate();
		}
		finally
		{
			popParam();
		}
	}

	/**
	 * Removes the top of the stack from the stack.
	 * @return the object removed.
	 */
	public Context2 popFrame()
	{
		// Only variables declared in this frame are unwound, restoring any outer variable of the
		// same name.
		Frame frame = frames[depth];
		Set<String> names = frame.names;
		if (names != null)
		{
			// all local variables must be destroyed
			for (String name : names)
			{
				// topOnly is true because the names set is cleared in one go after the loop.
				removeVariable(name, true);
			}
			names.clear();
		}
		depth--;
		return frame.instance;
	}

	/**
	 * Implemented to support $-1 references.
	 */
	@Override
	public Bindings.ActionResult nodeAt(int index)
	{
		List<Object> params = paramList();
		// Negative indexes count from the end, e.g. -1 is the last param.
		if (index < 0)
			index += params.size();
		return new Bindings.Binding(params.get(index), false);
	}

	/**
	 * Removes the variable from this scope.
	 */
	public void removeVariable (String name, boolean topOnly)
	{
		if (!topOnly)
		{
			// remove it from the list
			frames[depth].names.remove(name);
		}

		// remove it from the variables list
		Object r = variables.get(name);
		// Removing a variable that is not present is reported, not thrown.
		if (r == null)
		{
			ErrorReporter.getReporter().logError("Variable " + name + " does not exist and is being removed.");
		}
		else
		if (r instanceof DataNode)
		{
			variables.remove(name);
		}
		else
		{
			// A list means the name is shadowed; dropping the last entry shows the outer value
			// again.
			LinkedList<DataNode> variants = (LinkedList<DataNode>)r;
			variants.removeLast();
			if (variants.size() == 0)
				variables.remove(name);
		}
	}

	/**
	 * Pushes a value to the stack.
	 * @param obj the value.
	 */
	public void pushParam(DataNode obj)
	{
		paramStack.push(obj);
	}

	/**
	 * Pushes some instance onto the stack.
	 */
	public void pushFrame(Context2 instance)
	{
		// push the value onto stack
		depth++;
		if (depth == frames.length)
			frames = Arrays.copyOf(frames, frames.length * 2);
		// Frame objects are reused between pushes; their names set is cleared rather than
		// reallocated.
		Frame frame = frames[depth];
		if (frame == null)
		{
			frames[depth] = new Frame();
			frame = frames[depth];
			frame.names = new HashSet<String>();
		}
		else
		{
			frame.names.clear();
		}
		frame.instance = instance;
	}

	/**
	 * The line argument is not used; this behaves like pushFrame.
	 */
	public void pushFrameAt(Context2 instance, int line)
	{
		// push the value onto stack
		depth++;
		if (depth == frames.length)
			frames = Arrays.copyOf(frames, frames.length * 2);
		Frame frame = frames[depth];
		if (frame == null)
		{
			frames[depth] = new Frame();
			frame = frames[depth];
			frame.names = new HashSet<String>();
		}
		else
		{
			frame.names.clear();
		}
		frame.instance = instance;
	}

	/**
	 * Updates variable value.
	 * @param name of the variable.
	 * @param value of the variable.
	 * @return true, if variable has been found.
	 */
	public boolean updateVariable(String name, DataNode value)
	{
		// Only the innermost binding is replaced; outer shadowed values stay intact.
		Object valueRef = variables.get(name);
		if (valueRef == null)
			return false;
		else
		if (valueRef instanceof DataNode)
		{
			variables.put(name, value);
		}
		else
		{
			LinkedList<DataNode> values = (LinkedList<DataNode>)valueRef;
			values.removeLast();
			values.addLast(value);
		}

		return true;
	}

	/**
	 * Resolves a $-reference against the variables and the current instance.
	 * @param path of the reference.
	 * @return the binding.
	 */
	@Override
	public Bindings.ActionResult select(String path)
	{
		Bindings.Binding r;
		if (path.startsWith("$"))
		{
			// "${child}.var" reads a variable of a named child of the current instance.
			if (path.startsWith("${"))
			{
				// resolved through the child instance
				String[] expr = Converter.split(path.substring(1));
				Context2 obj = currentInstance().getChild2(expr[0]);
				r = new Bindings.Binding(obj.getVar(expr[1]), false);
			}
			else
			{
				r = new Bindings.Binding(lookupValue(path.substring(1)), false);
			}
		}
		else
		{
			// Paths without "$" resolve to the empty node, not to null.
			r = new Bindings.Binding(DataNode.nullNode(), false);
		}
		return r;
	}

	/**
	 * Returns the variable Object declared in current context.
	 * If variable is not declared, it returns null.
	 * @param name is the name of the variable.
	 * @return the variable Object declared in current context or null if it is absent.
	 */
	public DataNode getVariable (String name)
	{
		DataNode result;
		Object r = variables.get(name);
		if (r == null)
		{
			result = null;
		}
		else
		if (r instanceof DataNode)
		{
			result = (DataNode)r;
		}
		else
		{
			LinkedList<DataNode> variants = (LinkedList<DataNode>)r;
			// With shadowing the last list entry is the innermost value.
			result = variants.peekLast();
		}

		return result;
	}

	/**
	 * Retrieves the current instance value.
	 * @return the current instance value.
	 */
	public Context2 currentInstance()
	{
		return depth == -1 ? null : frames[depth].instance;
	}

	/**
	 * Pushes a variable to the stack.
	 * @param name of the value.
	 * @param obj the value.
	 */
	public void declareVariable (String name, DataNode obj)
	{
		// register it in the frame for later deletion
		Frame frame = frames[depth];
		if (frame.names == null)
			frame.names = new HashSet<String>();

		// add returns false when this frame already declared the name, which means overwrite
		// rather than shadow.
		boolean newVar = frame.names.add(name);

		// get value from the map, create stack for value
		// and finally add this value to it

		Object r = variables.get(name);
		if (r == null)
		{
			variables.put(name, obj);
		}
		else
		if (r instanceof DataNode)
		{
			if (!newVar)
			{
				// overwrite - we point to other TreeNode
				variables.put(name, obj);
			}
			else
			{
				// overlay
				LinkedList<DataNode> variants = new LinkedList<DataNode>();
				variants.addLast((DataNode)r);
				variants.addLast(obj);
				variables.put(name, variants);
			}
		}
		else
		{
			LinkedList<DataNode> variants = (LinkedList<DataNode>)r;
			if (!newVar)
				// overwrite
				variants.removeLast();
			variants.addLast(obj);
		}
	}

	/**
	 * Remove the object from the top of the params stack
	 * @return the removed object
	 */
	public DataNode popParam()
	{
		return paramStack.pop();
	}

	/**
	 * Retrieves current value of the variable.
	 * @param name of the variable.
	 * @return the variable's value.
	 */
	public DataNode lookupValue(String name)
	{
		// Local variables take priority over variables of the current instance.
		DataNode result = getVariable(name);
		if (result == null)
		{
			// maybe its an instance variable
			Context2 instance = currentInstance();
			if (instance != null)
			{
				result = instance.getVar(name);
			}
			else
			{
				result = null;
			}
		}
		return result;
	}

	/**
	 * Retrieves the current param. Do not remove it from the stack.
	 * @return the associated param.
	 */
	public DataNode peekParam()
	{
		return paramStack.peek();
	}

	/**
	 * Registers the error which has occurred during the execution.
	 * @param message with the description.
	 */
	public void fail(String message)
	{
		ErrorReporter.getReporter().logError(message);

		// Only the first failure is captured with its stack snapshot; later failures are just
		// reported.
		if (!hasError())
		{
			error = new ExecutionError();
			error.message = message;
			for (int i=0; i<=depth; i++)
				error.callStack.add(frames[i].instance);
			for (DataNode parame : paramStack)
				error.params.add(parame);
		}
	}

	public ValueConverter getConverter()
	{
		return converter;
	}

	/**
	 * Checks if the parameter stack is empty.
	 */
	public boolean isParamStackEmpty()
	{
		return paramStack.isEmpty();
	}

	public ExecutionError getError()
	{
		return error;
	}

	/**
	 * Implemented to support $$n references.
	 */
	@Override
	public List children()
	{
		return paramList();
	}

	public boolean hasError()
	{
		return getError() != null;
	}

	public boolean finishContext()
	{
		// Every push must be matched by a pop before the context ends; a leftover param is
		// recorded as a failure.
		if (!isParamStackEmpty())
		{
			fail("Context returned with non-empty param stack");
		}

		if (hasError())
			ErrorReporter.getReporter().logError(getError().toString());

		return hasError();
	}

	public ArrayList<Object> paramList()
	{
		return null;
	}

	@Override
	public NodeView parent()
	{
		return null;
	}

	@Override
	public boolean isArray()
	{
		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<=depth; i++)
			sb.append(frames[i].instance.getClass().getSimpleName()).append("\n");
		return sb.toString();
	}

	/**
	 * Execution error which has occurred during the execution of the
	 * rule.
	 */
	public class ExecutionError
	{
		/**
		 * The textual presentation of the error.
		 */
		public String message;
		/**
		 * The call stack of the rule evaluation, where
		 * the last added item is the most deep context.
		 */
		public List<Context2> callStack = new Stack<Context2>();

		/**
		 * The list of the parameters on the stack.
		 * The last element in the list means that
		 * it is on the top of the stack.
		 */
		public List<DataNode> params = new Stack<DataNode>();

		/**
		 * Represents the error, by displaying all error details,
		 * like call stack and parameters.
		 */
		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder();

			// Error: <MESSAGE>
			sb.append("Error: ").append(message).append("\n");

			// Call stack:
			// <STACK>
			sb.append("\nCall stack:\n");
			// The stack is printed innermost first.
			for (ListIterator<Context2> it = callStack.listIterator(callStack.size()); it.hasPrevious();)
			{
				final Context2 c = it.previous();
				final SourceLocation loc = c.getDebugInfo();
				sb.append(c.getClass().getSimpleName()).append(" at ").append(TraceFormatter.format(loc)).append("\n");
			}

			// Params:
			// <top PARAM>
			sb.append("\nParams:\n");
			// Reads the top param, if any param is on the stack.
			if (params.size() > 0)
				sb.append(params.get(params.size() - 1).toString());
			else
				sb.append("Empty param stack");

			// Last instance:
			// <detailed current instance>
			sb.append("\n\nLast instance:\n");
			if (callStack.size() > 0)
			{
				sb.append(callStack.get(callStack.size() - 1).getDefinition().toString());
			}
			else
			{
				sb.append("Empty instance stack");
			}

			return sb.toString();
		}
	}

	private class Frame
	{
		public Context2 instance;
		// is used for getting rid of local variables at the end of block
		public Set<String> names;
	}

	private Map<String, Object> variables;
	private final int maxDepth;
	private int depth = -1;
	private Frame[] frames;
	private Stack<DataNode> paramStack;
	private ExecutionError error = null;

	private ThreadContext environment;
	private ValueConverter converter;

	/**
	 * The root param: the fragment the call began with.
	 */
	public DataNode root()
	{
		return paramStack.isEmpty() ? DataNode.nullNode() : paramStack.firstElement();
	}
}
