/*
 * Defines a type factory whose instances apply a named operation to the value of a Source child.
 * MD5 is the only operation handled, and its name is matched without regard to case. Binary input
 * is hashed as its raw bytes and other input as the bytes of its describe string. The digest is
 * returned as a 32-character lowercase hex string. Any other operation name fails the current
 * scope, and the node then wraps null.
 */
package led.crux;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class DataOperation extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode def, Context2 outerContext) {
		Instance ret = new DataOperationInstance(this, def, outerContext);
		ret.init();
		return ret;
	}
	
	public static class DataOperationInstance extends Generator implements Evaluator {
	
		/**
		 * Looked up from the Source child on first use and cached.
		 */
		private Evaluator source;
		private Object operation;
		
		public DataOperationInstance(TypeFactory parent, DataNode definition, Context2 outerContext) {
			super(parent, definition, outerContext);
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
			if ("Source".equals(name)) {
				return new Binding(getSource(), false);
			}
			else {
				return Binding.empty();
			}
		}
		/**
		 *   Applies the Operation to the Source value.
		 */
		@Override
		public DataNode generate() {
			DataNode result = null;
			DataNode input = getSourceValue();
			String op = getOperationValue();
			if (op.equalsIgnoreCase("MD5")) {
				byte[] data = (input instanceof DataNode.BinaryNode) 
						? DataNode.BinaryNode.asBytes(input)
						: input.describe().getBytes();
				
				MessageDigest md = null;
				try {
					md = MessageDigest.getInstance("MD5");
				}
				catch (NoSuchAlgorithmException ex) {
					return result;
				}
				md.update(data);
				byte[] digest = md.digest();
				// Signum 1 reads the digest as a positive number, so a leading 1 bit does not
				// produce a minus sign in the hex text.
				BigInteger bigInt = new BigInteger(1,digest);
				String hashtext = bigInt.toString(16);
				// zero pad to the full 32 chars
				while(hashtext.length() < 32 ){
					// toString drops leading zeros. A digest whose first byte is 0x0a gives 31
					// digits, so one zero is prepended.
					hashtext = "0" + hashtext;
				}
				result = DataNode.wrap(hashtext);
			}
			else {
				getRuntime().getCurrentScope().fail("Unknown data operation: " + op);
			}
			
			if (result == null) {
				// Makes the returned node non-null after the unknown-operation path.
				result = DataNode.wrap(null);
			}
			return result;
		}
		
		public Evaluator getSource()    {
			if (source == null) {
				source = getSource("Source");
			}
			return source;
		}
		/**
		 * Get the value of the Source Source.
		 */
		public DataNode getSourceValue()    {
			Evaluator src = getSource();
			if (src == null) {
				// Source is required, so generate stops here when it is missing.
				throw new RuntimeException("Failed to generate \"Source\" since it is null");
			}
			return src.evaluate();
		}
		/**
		 * Get the value of the Operation Source.
		 */
		public String getOperationValue()    {
			return readString(getOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
		}
		/**
		 * Returns all child objects.
		 */
		@Override
		public List<Object> children() {
			ArrayList<Object> ret = new ArrayList<Object>();
			if (getSource() != null)
				ret.add(getSource());
			return ret;
		}
	}

}
