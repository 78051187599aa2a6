/*
 * Builds actions that change a single tile view found by name. The factory adds a Defaults child
 * with TransitionStyle set to Current to every node. As with the container action, each attribute
 * object is fetched once, cached, and resolved through the current scope's converter on each read.
 * execute dispatches on Operation: SetPressed sets the tile's inverted state from Pressed, and
 * SetContentIndex shows a page by ContentIndex using TransitionStyle. It always returns a null
 * node.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class TileViewOperation extends TypeFactory
{
    private DataNode defaults;

    public TileViewOperation()
    {
        try
        {
            // Parsed once per factory and shared by all instances; a parse failure is logged
            // instead of thrown.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults TransitionStyle=\"Current\"/>");
        }
        catch (ParseException2 ex)
        {
            ErrorReporter.getReporter().logException(ex);
        }

    }
    @Override
    public Context2 instantiate(DataNode node, Context2 context)
    {
        // Each node receives the shared Defaults child before the page is built and initialised.
        node = node.withChild(defaults);
        Instance page = new TileViewOperationPage(this, node, context);
        page.init();
        return page;
    }

    public static class TileViewOperationPage extends Action implements Producer
    {

        /**
         * Raw attribute objects filled on first use and reused afterwards; their resolved values
         * are computed again on every getter call.
         */
        private Object operation;
        private Object tileViewName;
        private Object pressed;
        private Object contentIndex;
        private Object transitionStyle;

        public TileViewOperationPage(
                TypeFactory typeFactory, DataNode source, Context2 context)
        {
            super(typeFactory, source, context);
        }


        public String getOperation()
        {
            return readString(resolveOperation(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "Operation");
        }

        public DataNode resolveOperation(ValueConverter converter)
        {
            if (this.operation == null)
            {
                this.operation = this.getAttrObject("Operation");
            }
            return resolveSource(this.operation, converter);
        }

        @Override
        public ActionResult select(String name)
        {
            // No named sub-objects are offered to bindings.
            return Binding.empty();
        }

        public DataNode resolveTileViewName(ValueConverter converter)
        {
            if (tileViewName == null)
            {
                tileViewName = getAttrObject("TileViewName");
            }
            return resolveSource(tileViewName, converter);
        }

        public DataNode resolvePressed(ValueConverter converter)
        {
            if (pressed == null)
            {
                pressed = getAttrObject("Pressed");
            }
            return resolveSource(pressed, converter);
        }

        public String getTileViewName()
        {
            return readString(resolveTileViewName(this.getRuntime().getCurrentScope().getConverter()), this.getRuntime().getCurrentScope().getConverter(), "TileViewName");
        }

        public DataNode resolveContentIndex(ValueConverter converter)
        {
            if (contentIndex == null)
            {
                contentIndex = getAttrObject("ContentIndex");
            }
            return resolveSource(contentIndex, converter);
        }

        public DataNode resolveTransitionStyle(ValueConverter converter)
        {
            if (transitionStyle == null)
            {
                transitionStyle = getAttrObject("TransitionStyle");
            }
            return resolveSource(transitionStyle, converter);
        }

        public boolean isPressed()
        {
            // Pressed is converted to a boolean at execution time, so the same action can press or
            // release a tile depending on the scope.
            return readBoolean(resolvePressed(this.getRuntime().getCurrentScope().getConverter()),
                    this.getRuntime().getCurrentScope().getConverter(), "Pressed");
        }

        public int getContentIndex()
        {
            // ContentIndex is read as an integer, so a value of 2 is passed unchanged to
            // showPageByName.
            return readInt(resolveContentIndex(this.getRuntime().getCurrentScope().getConverter()),
                    this.getRuntime().getCurrentScope().getConverter(), "ContentIndex");
        }

        public String getTransitionStyle()
        {
            return readString(resolveTransitionStyle(this.getRuntime().getCurrentScope().getConverter()),
                    this.getRuntime().getCurrentScope().getConverter(), "TransitionStyle");
        }

        @Override
        public List<Object> children()
        {
            // A fresh empty list on each call; this action owns no child objects.
            return new ArrayList<Object>();
        }

        @Override
        public DataNode execute()
        {
            // The tile view is looked up by its resolved name before the operation string is read.
            TileView.Instance tv = (TileView.Instance)this.getChild2(this.getTileViewName());
            String op = this.getOperation();
            // The comparison ignores case, so setpressed and SetPressed select the same branch.
            if (op.equalsIgnoreCase("SetPressed"))
            {
                // "Pressed" maps onto the tile's inverted state, the same state detachFromContainer on a
                // collection resets to false.
                tv.setInverted(this.isPressed());
            }
            else if (op.equalsIgnoreCase("SetContentIndex"))
            {
                // Passes the integer index together with the transition style; unless the node
                // supplies its own, the style comes from the Defaults child, Current.
                tv.showPageByName(this.getContentIndex(), this.getTransitionStyle());
            }
            else
            {
                // An unknown operation is reported through the scope's fail, and the null-node
                // result below is still returned.
                this.getRuntime().getCurrentScope().fail(String.format("Unknown TileView operation: %s", op));
            }
            return DataNode.nullNode();
        }
    }
}
