/*
 * Defines a type factory for an action that reads a breakpoint Operation and its arguments from
 * its attributes. Operation is upper-cased first, so add, Add and ADD all take the same branch.
 * ADD reads FileId and Line, REMOVE reads BreakpointId, and any other value fails the current
 * scope. The instance has no child objects or body bindings.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class BreakpointOperation extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		Instance ret = new BreakpointOperationInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class BreakpointOperationInstance extends Action implements Producer {
	
		/**
		 * Raw attribute objects. Each is looked up once and then resolved again with the scope's
		 * converter on every read.
		 */
		private Object operation;
		private Object line;
		private Object fileId;
		private Object breakpointId;
		
		public BreakpointOperationInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
		}
		
		/**
		 * Get the value of the Operation Source.
		 */
		public String getOperationValue()    {
			return readString(getOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
		}
		
		public DataNode getOperation(ValueConverter conv) {
			if (operation == null) {
				operation = getAttrObject("Operation");
			}
			return resolveSource(operation, conv);
		}
		/**
		 * Returns the binding for the given body name.
		 */
		@Override
		public ActionResult select(String name) {
			return Binding.empty();
		}
		
		public DataNode getFileId(ValueConverter conv) {
			if (fileId == null) {
				fileId = getAttrObject("FileId");
			}
			return resolveSource(fileId, conv);
		}
		
		public DataNode getLine(ValueConverter conv) {
			if (line == null) {
				line = getAttrObject("Line");
			}
			return resolveSource(line, conv);
		}
		/**
		 * Get the value of the FileId Source.
		 */
		public String getFileIdValue()    {
			return readString(getFileId(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "FileId");
		}
		
		public DataNode getBreakpointId(ValueConverter conv) {
			if (breakpointId == null) {
				breakpointId = getAttrObject("BreakpointId");
			}
			return resolveSource(breakpointId, conv);
		}
		/**
		 * Get the value of the Line Source.
		 */
		public int getLineValue()    {
			return readInt(getLine(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Line");
		}
		/**
		 * Get the value of the BreakpointId Source.
		 */
		public String getBreakpointIdValue()    {
			return readString(getBreakpointId(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "BreakpointId");
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
		/**
		 * TODO  implement these Operations
		 */
		@Override
		protected DataNode execute() {
			String op = getOperationValue();
			// Locale.ENGLISH makes the upper-casing independent of the default locale's case
			// rules.
			op = op.toUpperCase(Locale.ENGLISH);
			switch (op) {
			case "ADD":
				String fileId = getFileIdValue();
				// Line is read through readInt, so the Line attribute must convert to an integer.
				int line = getLineValue();
				return DataNode.nullNode();

			case "REMOVE":
				String breakpointId = getBreakpointIdValue();
				break;

			default:
				// The message shows the upper-cased value, so an operation "clear" is reported as
				// CLEAR.
				getRuntime().getCurrentScope().fail("Unknown breakpoint operation: " + op);
				break;
			}
			return DataNode.nullNode();
		}
	}

}
