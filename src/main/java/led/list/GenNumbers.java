/*
 * Builds a list of integer strings that counts from From up to To in steps of Jump. Each
 * definition is given the defaults To=10, Jump=1 and From=1. The factory parses those defaults
 * once, attaches them to each definition and initialises a NumberSequence. The sequence caches
 * each raw attribute object on first use, but resolves it again through the current scope's
 * converter every time generate reads it.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import ledata.core.DataNode;
import ledata.core.Context2;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class GenNumbers extends TypeFactory {

	private DataNode defaults;

	public GenNumbers() {
		try {
			// If parsing fails, the exception is logged and defaults stays null.
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults To=\"10\" Jump=\"1\" From=\"1\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		// The parsed defaults are attached to the definition before the instance is built and
		// initialised.
		DataNode defx = x.withChild(this.defaults);
		Instance i = new NumberSequence(this, defx, c);
		i.init();
		return i;
	}
	
	public static class NumberSequence extends Generator implements Evaluator {

		private Object from;
		private Object to;
		private Object jump;
		
		public NumberSequence(TypeFactory spawner, DataNode definition, Context2 parent) {
			super(spawner, definition, parent);
		}
					
		public DataNode getFrom(ValueConverter vc) {
			// Only the raw attribute object is cached. resolveSource runs on every call, so the
			// value it yields follows the converter passed in.
			if (this.from == null) {
				this.from = this.getAttrObject("From");
			}
			return this.resolveSource(this.from, vc);
		}
		
		@Override
		public ActionResult select(String property) {
			return Binding.empty();
		}

		public DataNode getTo(ValueConverter vc) {
			if (this.to == null) {
				this.to = this.getAttrObject("To");
			}
			return this.resolveSource(this.to, vc);
		}
		
		public DataNode getJump(ValueConverter vc) {
			if (this.jump == null) {
				this.jump = this.getAttrObject("Jump");
			}
			return this.resolveSource(this.jump, vc);
		}
		
		@Override
		protected DataNode generate() {
			int from = this.getFromValue();
			int to = this.getToValue();
			int jump = this.getJumpValue();

			// The capacity is only a sizing hint and is zero when to < from. For example, From=1,
			// To=10, Jump=3 gives capacity 3, yet the loop adds four items, so the list grows.
			ArrayList<DataNode> result = new ArrayList<DataNode>(to < from ? 0 : (to - from) / jump);
			// The upper bound is inclusive. From=1, To=10, Jump=3 yields "1", "4", "7", "10", and
			// any To below From yields an empty list.
			for (int i = from; i <= to; i = i + jump) {
				// Each number is stored as its decimal string, not as a numeric value.
				result.add(DataNode.wrap("" + i));
			}
			return DataNode.wrap(result);
		}
		
		public int getFromValue() {
			return this.readInt(this.getFrom(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "From");
		}
		
		
		public int getToValue() {
			return this.readInt(this.getTo(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "To");
		}
		
			
		public int getJumpValue() {
			return this.readInt(this.getJump(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Jump");
		}
		

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
		
	}
	
	
}
