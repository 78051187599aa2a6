/*
 * Defines a video view. The factory adds a Url default to each script node and creates a
 * VideoPresenter, which exposes no bindings and no children.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class Video extends BaseGUI {
	private DataNode defaults;

	public Video() {
		try {
			// Every script node built by this factory gets this Url default appended as a child.
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Url=\"NO_URL\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}
	}
	@Override
        public void addDefaults(List<DataNode> pending)
	{
		pending.add(defaults);
		super.addDefaults(pending);
	}
	@Override
        public Context2 instantiate(DataNode scriptNode, Context2 parent) 
	{
		List<DataNode> pending = new ArrayList<DataNode>();
		addDefaults(pending);
		// The defaults are added as children only when the list is non-empty.
		DataNode scriptNode2 = pending.size() == 0 ? scriptNode : scriptNode.withChildren(pending);
		Instance newInst = new VideoPresenter(this,scriptNode2, parent);
		newInst.init();
		return newInst;

	}
	public static class VideoPresenter extends BaseGUI.ViewInstance {
		

		public VideoPresenter(TypeFactory f, DataNode data, Context2 parent) {
			super(f,data,parent);		}
		@Override
		public ActionResult select(String name)
		{
			Binding bb;
			// Every name, known or not, gives an empty binding.
			bb = Binding.empty();
			return bb;
		}

		@Override
		public List<Object> children()
		{
			return new ArrayList<Object>();
		}
	}
}
