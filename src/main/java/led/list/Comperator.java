/*
 * Builds a comparator node whose compareItems reports every pair of items as equal. The node
 * exposes no bindings and no children.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings;

public class Comperator extends TypeFactory
{

    @Override
    public Context2 instantiate(final DataNode data, final Context2 context)
    {
        final Instance n = new Comperator.ComperatorNode(this, data, context);
        n.init();
        return n;
    }

        public static class ComperatorNode extends Instance
        {
            public ComperatorNode(final TypeFactory factory, final DataNode data, final Context2 context)
            {
                super(factory, data, context);
            }
            /**
             * Returns 0 for any pair, null arguments included, because neither argument is read.
             * Any caller ordering items with it sees every pair as equal.
             */
            public int compareItems(final DataNode item1, final DataNode item2)
            {
                return 0;
            }

            @Override
            public Bindings.ActionResult select(final String name)
            {
                return Bindings.Binding.empty();
            }
            @Override
            public List<Object> children()
            {
                return new ArrayList<Object>();
            }
        }
    }
