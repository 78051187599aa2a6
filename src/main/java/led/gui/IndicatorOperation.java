/*
 * Runs an action that starts or stops the spinner of an Indicator, looked up with getChild2 by the
 * IndicatorName attribute. The Operation attribute picks what happens. Both attributes are read
 * through the current scope's converter at execution time.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

public class IndicatorOperation extends TypeFactory {
	public IndicatorOperation() {
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		IndicatorOperationState state = new IndicatorOperationState(this,
				definition, parent);
		state.init();
		return state;
	}

	public static class IndicatorOperationState extends Action implements
			Producer {
		private Object indicatorNameDefaults;
		private Object operationDefaults;

		public IndicatorOperationState(TypeFactory parent, DataNode definition,
				Context2 cr) {
			super(parent, definition, cr);
		}

		public String getIndicatorName() {
			DataNode stringValueExp = this.getIndicatorNameDefaults(getRuntime()
					.getCurrentScope().getConverter());
			return this.readString(stringValueExp, getRuntime().getCurrentScope().getConverter(),
					"IndicatorName");
		}

		public DataNode getIndicatorNameDefaults(ValueConverter c) {
			// The raw attribute is fetched once; resolveSource runs on each call with the
			// converter passed in.
			if (indicatorNameDefaults == null) {
				indicatorNameDefaults = this.getAttrObject("IndicatorName");
			}
			return this.resolveSource(indicatorNameDefaults, c);
		}

		@Override
		public led.util.Bindings.ActionResult select(String name) {
			return led.util.Bindings.Binding.empty();
		}

		public DataNode getOperationDefaults(ValueConverter c) {
			if (operationDefaults == null) {
				operationDefaults = this.getAttrObject("Operation");
			}
			return this.resolveSource(operationDefaults, c);
		}

		public String getOperation() {
			DataNode stringValueExp = this.getOperationDefaults(getRuntime().getCurrentScope().getConverter());
			return this.readString(stringValueExp, getRuntime().getCurrentScope().getConverter(), "Operation");
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}

		@Override
		public DataNode execute() {
			// The named child must be an Indicator's state, because the cast happens before the
			// operation is checked.
			Indicator.IndicatorState ia = (Indicator.IndicatorState) this.getChild2(getIndicatorName());
			String op = getOperation();
			// Names match in any case, so "StartAnimation" also shows the spinner. Any other value
			// fails the current scope with the operation in the message.
			if (op.equalsIgnoreCase("stopAnimation")) {
				ia.hideSpinner();
			} else if (op.equalsIgnoreCase("startAnimation")) {
				ia.showSpinner();
			} else {
				this.getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s", op));
			}
			// A null node is returned for every operation, including the failing one.
			return DataNode.nullNode();
		}

	}
}
