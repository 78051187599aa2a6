/*
 * Defines a type whose instances produce a new empty ListStore each time generate runs, with no
 * children and no selectable members. ListOperation accepts only ListStore values as its List, so
 * this type can supply a list for it to edit.
 */
package led.types;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.DataNode.ListStore;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class EditableList extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode def, Context2 parent)
	{
		Instance result = new EditableListInstance(this, def, parent);
		result.init();
		return result;
	}

	public static class EditableListInstance
	extends Generator
	implements Evaluator
	{
		public EditableListInstance(TypeFactory fac, DataNode def,
			Context2 parent)
		{
			super(fac, def, parent);
		}

		@Override
		public ActionResult select(String name)
		{
			return Binding.empty();
		}

		@Override
		public DataNode generate()
		{
			// A fresh store per call, so two evaluations never share contents.
			return new ListStore();
		}

		@Override
		public List<Object> children()
		{
			return new ArrayList<Object>();
		}
	}
}
