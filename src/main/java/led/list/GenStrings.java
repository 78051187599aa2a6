/*
 * Builds a list of Count strings, each made from its zero-based index left-padded with "A"
 * characters to Length characters. The defaults are Count=10 and Length=6. The factory attaches
 * these defaults to each definition and initialises a StringSequence. The sequence reads Count
 * once per generate call and reads Length through the current scope's converter.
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

public class GenStrings extends TypeFactory {

	private DataNode defaults;

	public GenStrings() {
		try {
			// If parsing fails, the exception is logged and defaults stays null.
			this.defaults = DataNode.NodeFactory.fromXmlString("<Defaults Count=\"10\" Length=\"6\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(DataNode x, Context2 c) {
		DataNode defx = x.withChild(this.defaults);
		Instance i = new StringSequence(this, defx, c);
		i.init();
		return i;
	}
	
	public static class StringSequence extends Generator implements Evaluator {

		private Object count;
		private Object length;
		
		public StringSequence(TypeFactory spawner, DataNode definition, Context2 parent) {
			super(spawner, definition, parent);
		}
					
		/**
		 * The raw Count attribute is cached, but it is resolved again with the given converter on
		 * each call.
		 */
		public DataNode getCount(ValueConverter vc) {
			if (this.count == null) {
				this.count = this.getAttrObject("Count");
			}
			return this.resolveSource(this.count, vc);
		}
		
		@Override
		public ActionResult select(String property) {
			return Binding.empty();
		}

		public DataNode getLength(ValueConverter vc) {
			if (this.length == null) {
				this.length = this.getAttrObject("Length");
			}
			return this.resolveSource(this.length, vc);
		}
		
		@Override
		public DataNode generate() {
			int count = this.getCountValue();

			ArrayList<DataNode> result = new ArrayList<DataNode>(count);
			// Indexes run from 0 to Count-1, so Count=0 gives an empty list.
			for (int i = 0; i < count; i++) {
				String item = "" + i;
				String len = "";
				// Length is read again on every pass of this loop. Padding fills only the gap, so
				// an index already as long as Length, or longer, is neither padded nor cut.
				for (int l = 0; l < this.getLengthValue() - item.length(); l++) {
					len = len + "A";
				}
				// With Length=4, index 0 becomes "AAA0" and index 12 becomes "AA12".
				result.add(DataNode.wrap(len + item));
			}
			return DataNode.wrap(result);
		}
		
		public int getCountValue() {
			return this.readInt(this.getCount(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Count");
		}
		
		public int getLengthValue() {
			return this.readInt(this.getLength(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Length");
		}
		
			
		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
		
	}
	
}
