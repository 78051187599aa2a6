/*
 * Action that operates on a named table. execute finds a TableView child by the TableName
 * attribute and compares Operation, ignoring case. moveToSection reads SectionIndex, which
 * defaults to 0, and asks the table to select that section. DeleteCell and RefreshCell return
 * without acting, and any other name fails the current scope. Every path returns a null node.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

/**
 * Factory whose instances get a SectionIndex default of 0 attached to their model.
 */
public class TableOperation extends TypeFactory {

	/**
	 * Parsed once in the constructor; it stays null if parsing fails.
	 */
	private DataNode defaults;

	public TableOperation() {
		try {
		defaults = DataNode.NodeFactory
				.fromXmlString("<Defaults SectionIndex=\"0\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}

	@Override
	public Context2 instantiate(final DataNode model, Context2 parent) {
		// The defaults node is attached directly with withChild, which places it alongside the
		// model's own attributes.
		DataNode m2 = model.withChild(this.defaults);
		Instance i = new TableOperationAction(this, m2, parent);
		i.init();
		return i;
	}

	/**
	 * Action instance. Attribute objects are fetched once and resolved again on each read.
	 */
	public static class TableOperationAction extends Action implements Producer {

		private Object tableName;
		private Object operation;
		private Evaluator conditionItems;
		private Object sectionIndex;
		
		public TableOperationAction(TypeFactory type, DataNode model, Context2 parent) {
			super(type, model,parent);
		}

		
        /**
         * Reads TableName in the current scope, so the name can be computed.
         */
        public String getTableName()
        {
            return readString(getTableNameSource(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TableName");
        }
        
		public DataNode getTableNameSource(ValueConverter converter) {
			  
			  if (this.tableName == null) 
				  this.tableName = getAttrObject("TableName");
			  return resolveSource(this.tableName,converter);
		  }

		  /**
		   * Condition is the only name that can be bound.
		   */
		  @Override
		  public ActionResult select(String name) {
			if ("Condition".equals(name))
				return new Binding(this.getCondition(),false);
			
			return Binding.empty();
		}

		public DataNode getOperationSource(ValueConverter converter) {
			  
			  if (this.operation == null) 
				  this.operation = getAttrObject("Operation");
			  return resolveSource(this.operation,converter);
		  }
			
		public DataNode getSectionIndexSource(ValueConverter converter) {
			  
			  if (this.sectionIndex == null) 
				  this.sectionIndex = getAttrObject("SectionIndex");
			  return resolveSource(this.sectionIndex,converter);
		  }

		/**
		 * The operation name is read in the current scope on every execution.
		 */
		public String getOperation() {
			
			return this.readString(
					this.getOperationSource(this.getRuntime().getCurrentScope().getConverter()), 
					this.getRuntime().getCurrentScope().getConverter(),
					"Operation");
		}

		/**
		 * The Condition source is resolved once and then cached.
		 */
		public Evaluator getCondition() {
			if (this.conditionItems == null)
				this.conditionItems = getSource("Condition");
			return conditionItems;
		}

		/**
		 * Falls back to 0 through the SectionIndex default.
		 */
		public int getSectionIndex() {
			
			return this.readInt(
					this.getSectionIndexSource(this.getRuntime().getCurrentScope().getConverter()), 
					this.getRuntime().getCurrentScope().getConverter(),
					"SectionIndex");
		}
		/**
		 * Lists only Condition, and only when it resolves.
		 */
		@Override
		public List<Object> children() {
			ArrayList<Object> l = new ArrayList<Object>();
			if (this.getCondition() != null)
				l.add(this.getCondition());
			return l;
		}
		
		@Override
		public DataNode execute() {

	        // Both the table name and the operation name are read before the table child is looked
	        // up.
	        String table = this.getTableName();
	        String operationName = this.getOperation();
	        // The cast expects the named child to be a Table.TableView, and the lookup runs for
	        // every operation name.
	        Table.TableView tableView = (Table.TableView) this.getChild2(table);
	        // DeleteCell and RefreshCell are accepted but do nothing
	        if (operationName.equalsIgnoreCase("DeleteCell") ||
	        		operationName.equalsIgnoreCase("RefreshCell")) {
	        	return DataNode.nullNode();
	        } else if (operationName.equalsIgnoreCase("moveToSection")) {
	            // For example, SectionIndex 2 selects the third section now, and again after the
	            // table's next applyVisibility.
	            int scrollSection = this.getSectionIndex();
	            tableView.selectGroup(scrollSection);
	        } else {
	        	// Unknown names are reported through the scope's fail rather than thrown here.
	        	getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s",operationName));
	            return DataNode.nullNode();
	        }
	        // Reached only after moveToSection.
	        return DataNode.nullNode();
	    }

	}

}
