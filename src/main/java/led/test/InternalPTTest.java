/*
 * Builds a test component holding one optional point from a P child and any number of points from
 * Point children, and renders them as text. Points are created on first access and cached. select,
 * generate and children all go through getP and getPoints, so they share the same instances in the
 * same order, P first.
 */
package led.test;

import java.util.ArrayList;
import java.util.List;

import ledata.core.ComponentRegistry;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import led.util.Bindings;
import led.util.Converter;

public class InternalPTTest extends TypeFactory
{
	@Override
	public Context2 instantiate(DataNode definition, Context2 parent)
	{
		PointTestRunner provider = new PointTestRunner(this, definition, parent);
		provider.init();

		return provider;
	}

    public static class PointTestRunner extends Generator implements Evaluator
    {
        private Point.Coordinate _p;
        private ReadOnlyList.ValueList<Point.Coordinate> _points;

        public PointTestRunner(TypeFactory provider, DataNode definition, Context2 parent)
        {
            super(provider, definition, parent);
        }

        private void appendPoint(StringBuilder sb, Point.Coordinate p)
        {
            sb.append("(");
            sb.append(p.getX());
            sb.append(",");
            sb.append(p.getY());
            sb.append(")");
        }

        @Override
        public Bindings.ActionResult select(String key)
        {
            if("P".equals(key))
            {
                // The binding's flag is false for the single P value and true for the list of
                // Point instances.
                return new Bindings.Binding(getP(), false);
            }
            else if("Point".equals(key))
            {
                List<Object> list = new ArrayList<>();
                for(Context2 point : getPoints())
                {
                    list.add(point);
                }

                return new Bindings.Binding(list, true);
            }

            return Bindings.Binding.empty();
        }

        @Override
        public DataNode generate()
        {
            StringBuilder sb = new StringBuilder();
            // P is rendered as "(x,y)" and each point as ";(x,y)", so P (1,2) and one point (3,4)
            // give "(1,2);(3,4)". With no P, the text starts with a semicolon.
            if(getP() != null) { appendPoint(sb, getP()); }

            for(Point.Coordinate c : getPoints())
            {
                sb.append(";");
                appendPoint(sb, c);
            }

            return DataNode.wrap(sb.toString());
        }

        public Point.Coordinate getP()
        {
            if(_p == null)
            {
                DataNode defn = getDefinition().first("P");
                // An absent P is not cached, so the lookup repeats on every call and returns null
                // each time.
                if(defn.isEmpty()) { return null; }

                // A t attribute names the type relative to the led package, so t="test.Point"
                // creates led.test.Point; without t that type is used directly. The created object
                // must be a Point.Coordinate, or the cast throws.
                String qn = defn.stringOf("t"); if(qn == null) { qn = "led.test.Point"; } else { qn = "led." + qn; }
                _p = (Point.Coordinate)ComponentRegistry.getInstance().createByName(qn, defn, this);
            }

            return _p;
        }

        public ReadOnlyList.ValueList<Point.Coordinate> getPoints()
        {
            if(_points == null)
            {
                // Every Point child is built as led.test.Point. The list is wrapped read-only once
                // and reused afterwards.
                ArrayList temp = (ArrayList) Converter.toList(instantiateAll("led.test.Point", "Point"));
                _points = new ReadOnlyList.ValueList<>(temp);
            }

            return _points;
        }
        @Override
        public List<Object> children()
        {
            List<Object> kids = new ArrayList<>();
            if(getP() != null) { kids.add(getP()); }

            for(Context2 p : getPoints())
            {
                kids.add(p);
            }

            return kids;
        }
    }
}
