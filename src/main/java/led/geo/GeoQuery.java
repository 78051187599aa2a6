/*
 * Computes geographic results for a data-driven node: the distance in meters between two points, a
 * short text label for a distance, or whether a point lies inside a polygon. GeoQuery is the
 * factory that builds and initializes a QueryEvaluator, and its generate method reads the Query
 * attribute to pick one of these branches. PointA, PointB and Polygon are child evaluators that
 * are looked up by name on first use and then cached. The Query and Distance attribute objects are
 * also cached once, but they are resolved again through the current scope's converter on every
 * read.
 */
package led.geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

public class GeoQuery extends TypeFactory
{
    public GeoQuery()
    {
    }
    
    @Override
    public Context2 instantiate(DataNode attribs, Context2 parent)
    {
        // init runs before the instance is returned, so the caller receives an evaluator that is
        // ready to use.
        QueryEvaluator instance = new QueryEvaluator(this, attribs, parent);
        instance.init();
        return instance;
    }

    public static class QueryEvaluator extends Generator
        implements Evaluator
    {
        public QueryEvaluator(TypeFactory base, DataNode attribs, Context2 parent)
            { super(base, attribs, parent); }

        /**
         * Reads the Lat and Long children of a location node through the current scope's converter
         * and builds a LatLng from them in that order.
         */
        LatLng toLatLng(DataNode loc)
        {
            double lat = readDouble(loc.first("Lat"), getRuntime().getCurrentScope().getConverter(), "dataToLocation.Lat");
            double lng = readDouble(loc.first("Long"), getRuntime().getCurrentScope().getConverter(), "dataToLocation.Long");
            return new LatLng(lat, lng);
        }

        /**
         * The Query attribute object is fetched once and kept in queryKey, but resolveSource still
         * runs on each call, so the value follows whatever the converter yields at that moment.
         */
        public DataNode resolveQuery(ValueConverter vc)
        {
            if (queryKey == null)
                queryKey = getAttrObject("Query");
            return resolveSource(queryKey, vc);
        }

        /// Returns connections attached to dynamic properties on this state (not children).
        @Override public ActionResult select(String member)
        {
            // Each dynamic member maps to its source evaluator, and any other name yields an empty
            // binding.
            if ("PointA".equals(member))
                return new Binding(getPointA(), false);
            if ("PointB".equals(member))
                return new Binding(getPointB(), false);
            if ("Polygon".equals(member))
                return new Binding(getPolygon(), false);
            return Binding.empty();
        }
        
    	public DataNode resolveDistance(ValueConverter vc)
    	{
    		// Uses the same caching scheme as resolveQuery, here for the Distance attribute that
    		// the FORMAT query reads.
    		if (distanceKey == null)
    			distanceKey = getAttrObject("Distance");
            return resolveSource(distanceKey, vc);
    	}

        /// Computes the result of the configured query.
        @Override public DataNode generate()
        {
        	String queryType = getQueryType();
        	DataNode result = null;
        	// The query type is matched ignoring case, and any value other than DISTANCE, FORMAT
        	// or IsInPolygon produces a null node.
        	if(queryType.equalsIgnoreCase("DISTANCE")){
	        	DataNode dataA = getPointAValue();
	        	DataNode dataB = getPointBValue();    	
	        	LatLng locA = toLatLng(dataA);
	        	LatLng locB = toLatLng(dataB);
	      	    float[] distances = new float[1];
	      	    // Location.distanceBetween writes the distance in meters into distances[0].
	      	    // Rounding to an int turns, for example, 1234.6 m into 1235, which is stored under
	      	    // the name Distance.
	      	    Location.distanceBetween(locA.latitude, locA.longitude, locB.latitude, locB.longitude, distances);
	      	    result = DataNode.wrap((int)(Math.round(distances[0])), "Distance");        	    
        	} else if(queryType.equalsIgnoreCase("FORMAT")){        		
        	    String formatedString = "far";
        		// The Distance attribute is read in meters. 850 gives "850m", 2500 gives "2km"
        		// because integer division drops the remainder, and 100000 or more keeps "far".
        		int distance = getDistanceMeters();
        		if(distance < 1000)
        			formatedString = String.format("%dm", distance);
        		else if(distance < 100000)
        			formatedString = String.format("%dkm", (distance/1000));
        		result = DataNode.wrap(formatedString);
        	} else if(queryType.equalsIgnoreCase("IsInPolygon")){
        		result = DataNode.wrap(isInPolygon());
        	} else {
        		result = DataNode.nullNode();
        	}	    	
    	     return result;
        }
    	
    	/// <summary>Get <c>Query</c>.</summary>
    	public String getQueryType()
    	{
    	    return readString(resolveQuery(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Query");
    	}
    	    	
        private Object queryKey;
        
        /// <summary>Get <c>PointA</c>.  
        /// PointA is the data source of the first location.</summary>
        private Evaluator pointA;
        public Evaluator getPointA()
        {
            // The source is looked up once by name. If it is missing, pointA stays null and the
            // lookup repeats on later calls.
            if (pointA == null)
                pointA = getSource("PointA");
            return pointA;
        }
        public DataNode getPointAValue()
        {
            Evaluator e = getPointA();
            // A missing source is reported as an exception rather than a null value, so DISTANCE
            // and IsInPolygon queries fail outright without PointA.
            if (e == null)
                throw new RuntimeException("Failed to generate \"PointA\" since it is null");
            return e.evaluate();
        }

		/**
		 * Lists only the sources that exist, in the order PointA, PointB, Polygon.
		 */
		@Override public List<Object> children() {
			List<Object> children = new ArrayList<Object>();
			if(null != getPointA()){
				children.add(getPointA());
			}          
			if(null != getPointB()){
				children.add(getPointB());
			}   
			if(null != getPolygon()){
				children.add(getPolygon());
			}   
			return children;
		}
		
        /// <summary>Get <c>PointB</c>.  
        /// PointB is the data source of the second location.</summary>
        private Evaluator pointB;
        public Evaluator getPointB()
        {
            if (pointB == null)
                pointB = getSource("PointB");
            return pointB;
        }
        public DataNode getPointBValue()
        {
            Evaluator e = getPointB();
            // PointB follows the same rule as PointA and is required for a DISTANCE query.
            if (e == null)
                throw new RuntimeException("Failed to generate \"PointB\" since it is null");
            return e.evaluate();
        }
        
       private Object distanceKey;
       public int getDistanceMeters()
       {
            return readInt(resolveDistance(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Distance");
       }
       
        /// <summary>Get <c>Polygon</c>.  
        /// Polygon is the data source of the polygon's vertices.</summary>
        private Evaluator polygon;
        public Evaluator getPolygon()
        {
            if (polygon == null)
            	polygon = getSource("Polygon");
            return polygon;
        }
        public DataNode getPolygonValue()
        {
            Evaluator e = getPolygon();
            // The polygon is required by the IsInPolygon query, and a missing Polygon throws here.
            if (e == null)
                throw new RuntimeException("Failed to generate \"Polygon\" since it is null");
            return e.evaluate();
        }
        
        //  Algorithm to identify if a location is positioned inside a certain polygonal area
        boolean isInPolygon() {
        	boolean result=false;
        	DataNode polygon = getPolygonValue();
        	DataNode point = getPointAValue();
        	// Polygon children are read in order into parallel arrays. Each vertex needs lat and
        	// lng members in lower case, while the tested point uses Lat and Long.
        	double[] lats = new double[polygon.size()];
        	double[] lngs = new double[polygon.size()];
        	// xMain holds the point's latitude and yMain its longitude, so they line up with lats
        	// and lngs.
        	double xMain = readDouble(point.first("Lat"), getRuntime().getCurrentScope().getConverter(), "dataToLocation.Lat");
        	double yMain = readDouble(point.first("Long"), getRuntime().getCurrentScope().getConverter(), "dataToLocation.Lat");
        	int xCount = 0;
        	int yCount = 0;
        	
        	for (Object child : polygon.children()) {
	            DataNode prop = (DataNode)child;
	            double vertexlat = readDouble(prop.first("lat"), getRuntime().getCurrentScope().getConverter(), "dataToLocation.Lat");
	            double vertexlng = readDouble(prop.first("lng"), getRuntime().getCurrentScope().getConverter(), "dataToLocation.Long");
	            lats[xCount] = vertexlat;
	            lngs[yCount] = vertexlng;
	            yCount++;
	            xCount++;
        	}
        	   
        	// Even-odd ray casting: j trails i, so each pass tests the edge from vertex j to
        	// vertex i. The first pass tests the closing edge from the last vertex back to the
        	// first, and result flips each time an edge crosses the point's longitude at a
        	// latitude below the point.
        	int  i, j=xCount-1 ;
        	 
        	  for (i=0; i<xCount; i++) {
        	    // The edge must straddle the point's longitude, with one end strictly below it and
        	    // the other at or above it, and at least one end must have a latitude at or below
        	    // the point. The half-open bound keeps a vertex lying exactly on that longitude
        	    // from being counted twice.
        	    if (((lngs[i]<yMain) && (lngs[j]>=yMain) || (lngs [j]<yMain) && (lngs[i]>=yMain)) &&  
        	    	       (lats[i]<=xMain || lats[j]<=xMain)) {  
        	      // Interpolates the latitude where the edge meets the point's longitude, and the
        	      // straddle test guarantees lngs[j] differs from lngs[i]. For the square
        	      // (0,0),(0,10),(10,10),(10,0) and the point (5,5), only the edge from (0,0) to
        	      // (0,10) passes both tests and crosses at latitude 0 < 5, so result flips once
        	      // to true.
        	      if (lats[i]+(yMain-lngs[i])/(lngs[j]-lngs[i])*(lats[j]-lats[i])<xMain) {  
        	        result=!result;  
        	      }  
        	    }  
        	    j=i;  
        	  }  
        	  
        	 return result;

        }
    }
}
