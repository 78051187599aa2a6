package led.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a member lookup on a node: nothing, one value, or a list of values.
 */
public final class Bindings
{
	private Bindings()
	{
	}

	public interface ActionResult
	{
		/** True when nothing is bound: no value, or an empty list. */
		boolean isMissing();

		boolean isList();

		/** The bound list, or a list of the single value (empty when missing). */
		List<Object> list();

		/** The raw bound value; the list itself when the binding is a list. */
		Object get();
	}

	public static class Binding implements ActionResult
	{
		/**
		 * Shared by every empty() call; it holds no value, so sharing it carries no state.
		 */
		private static final Binding EMPTY = new Binding(null, false);

		private final Object value;
		private final boolean multiple;

		public Binding(Object value, boolean multiple)
		{
			this.value = value;
			this.multiple = multiple;
		}

		public static Binding empty()
		{
			return EMPTY;
		}

		@Override
		public boolean isMissing()
		{
			// A list binding's value must be a List for this cast; a null value counts as missing
			// in both kinds.
			return value == null || (multiple && ((List<?>) value).isEmpty());
		}

		@Override
		public boolean isList()
		{
			return multiple;
		}

		@Override
		@SuppressWarnings("unchecked")
		public List<Object> list()
		{
			// The bound list itself is returned, not a copy, so changes to it reach the binding.
			if (multiple)
				return (List<Object>) value;
			// A single value is wrapped in a new one-item list; a null value gives an empty list.
			List<Object> result = new ArrayList<>(1);
			if (value != null)
				result.add(value);
			return result;
		}

		@Override
		public Object get()
		{
			return value;
		}
	}
}
