/*
 * Defines a point component whose Coordinate instances expose integer X and Y attributes for other
 * components to read. Each attribute object is fetched from the definition on first use and
 * cached. It is then resolved with the current scope's converter on every read.
 */
package led.test;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings;

public class Point extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode definition, Context2 parent)
	{
		Coordinate provider = new Coordinate(this, definition, parent);
		provider.init();
		return provider;
	}

    /**
     * Extends Instance rather than Generator and defines no generate method. Its select finds
     * nothing, and it reports no children.
     */
    public static class Coordinate extends Instance
    {
        private Object _x;
        private Object _y;

        public Coordinate(TypeFactory provider, DataNode definition, Context2 parent)
        {
            super(provider, definition, parent);
        }

        public int getX() { return readInt(getX(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "X"); }
        public DataNode getX(ValueConverter c)
        {
            if(_x == null) { _x = getAttrObject("X"); }
            return resolveSource(_x, c);
        }

        @Override
        public Bindings.ActionResult select(String key) { return Bindings.Binding.empty(); }
        public DataNode getY(ValueConverter c)
        {
            if(_y == null) { _y = getAttrObject("Y"); }
            return resolveSource(_y, c);
        }

        public int getY() { return readInt(getY(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Y"); }
        @Override
        public List<Object> children() { return new ArrayList<Object>(); }
    }
}
