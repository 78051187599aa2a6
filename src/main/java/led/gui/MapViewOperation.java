/*
 * Defines a script action that looks up a map view child by name and runs one of four operations
 * on it, chosen by a string: centering the map, adding or removing an annotation, or toggling the
 * user location display. The factory attaches a Defaults node with Animated set to N to each
 * definition before building the instance. Each attribute source is fetched once from the
 * definition and cached. On every read it is passed through resolveSource with the current scope's
 * converter, so execute always works from the current values.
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
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class MapViewOperation extends TypeFactory {

	/**
	 * Parsed once in the constructor and shared by every instance this factory creates; a parse
	 * failure is logged, not thrown.
	 */
	private DataNode defaults;

	public MapViewOperation() {
		try {
			this.defaults = DataNode.NodeFactory.fromXmlString ("<Defaults Animated=\"N\"/>");
		} catch (ParseException2 e) {
			ErrorReporter.getReporter ().logException (e);
		}
	}

	@Override
	public Context2 instantiate (final DataNode definition, final Context2 aParent) {
		// Attaching the defaults node gives Animated a value to fall back on when the script
		// leaves it out.
		DataNode actualDefinition = definition.withChild(this.defaults);
		Instance i = new MapViewInstance (this, actualDefinition, aParent);
		// init runs before the instance is returned, so callers always receive an initialized
		// action.
		i.init ();
		return i;
	}

	/**
	 * Runs the operation named by "Operation" (Center, AddAnnotation,
	 * RemoveAnotation, setShowsUserLocation) on the map view named by "MapViewName".
	 */
	public static class MapViewInstance extends
			Action implements Producer {
		public MapViewInstance (TypeFactory type, final DataNode definition, Context2 parent) {
			super (type, definition, parent);
		}

		/**
		 * Raw attribute source, looked up on first use and kept for the instance's lifetime; every
		 * attribute field below follows the same lazy caching pattern.
		 */
		private Object mapViewName;

		/**
		 * Read as a string on each call; execute uses it as the name of the child map view.
		 */
		public String getMapViewName () {
			DataNode element = this.getMapViewNameElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "MapViewName");
		}

		public DataNode getMapViewNameElement (ValueConverter converter) {
			if (null == this.mapViewName) {
				this.mapViewName = this.getAttrObject ("MapViewName");
			}
			return resolveSource (this.mapViewName, converter);
		}


		@Override
		public ActionResult select (final String aName) {
			// Only Polygon is exposed for binding; any other name yields an empty binding.
			if ("Polygon".equals (aName)) {
				return new Binding (this.getPolygon (), false);
			}
			return Binding.empty ();
		}
		
		private Object operation;

		public DataNode getOperationElement (ValueConverter converter) {
			if (null == this.operation) {
				this.operation = this.getAttrObject ("Operation");
			}
			return resolveSource (this.operation, converter);
		}

		private Object latitude;

		public DataNode getLatitudeElement (ValueConverter converter) {
			if (null == this.latitude) {
				this.latitude = this.getAttrObject ("Latitude");
			}
			return resolveSource (this.latitude, converter);
		}

		public String getOperation () {
			DataNode element = this.getOperationElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "Operation");
		}

		private Object longitude;

		public DataNode getLongitudeElement (ValueConverter converter) {
			if (null == this.longitude) {
				// Looked up under the key Longtitude, and getLongitude passes the same key to
				// readDouble, so scripts must use this spelling for the attribute.
				this.longitude = this.getAttrObject ("Longtitude");
			}
			return resolveSource (this.longitude, converter);
		}
		
		public double getLatitude () {
			DataNode element = this.getLatitudeElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readDouble (element, this.getRuntime ().getCurrentScope ().getConverter (), "Latitude");
		}		


		private Object distance;

		public DataNode getDistanceElement (ValueConverter converter) {
			if (null == this.distance) {
				this.distance = this.getAttrObject ("Distance");
			}
			return resolveSource (this.distance, converter);
		}

		public double getLongitude () {
			DataNode element = this.getLongitudeElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readDouble (element, this.getRuntime ().getCurrentScope ().getConverter (), "Longtitude");
		}
		
		
		private Object annotationId;

		public DataNode getAnnotationIdElement (ValueConverter converter) {
			if (null == this.annotationId) {
				this.annotationId = this.getAttrObject ("AnnotationId");
			}
			return resolveSource (this.annotationId, converter);
		}

		public double getDistance () {
			DataNode element = this.getDistanceElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readDouble (element, this.getRuntime ().getCurrentScope ().getConverter (), "Distance");
		}



		@Override
		public List<Object> children () {
			// Polygon is listed as a child only when the definition provides one; no attribute
			// sources appear here.
			List<Object> result = new ArrayList<Object> ();
			
			{
			    Evaluator element = this.getPolygon ();
			    if (null != element) {
			        result.add (element);
			    }
			}
			
			return result;
		}

		private Object name;

		public DataNode getNameElement (ValueConverter converter) {
			if (null == this.name) {
				this.name = this.getAttrObject ("Name");
			}
			return resolveSource (this.name, converter);
		}


		@Override
		public DataNode execute () {
			
			// Both values are read fresh on each execute, so a bound name or operation can change
			// between runs.
			String mapViewName =  getMapViewName();
			
			String op =  getOperation();
			
			// The child named by MapViewName must be a BaseMapView.MapViewInstance, because it is
			// cast without a type check.
			BaseMapView.MapViewInstance mapView = (BaseMapView.MapViewInstance)this.getChild2 (mapViewName);
			
			// Operation names are compared case-insensitively, so center and CENTER both select
			// this branch; branches are tried in the order of the if chain.
			if (op.equalsIgnoreCase("Center")){
			
				 // Center reads Distance, Latitude, Longitude and Animated, and setCenter takes
				 // distance as its first argument.
				 double distance = getDistance();
				 boolean animated = isAnimated();
				 
			     mapView.setCenter(distance, getLatitude(), getLongitude(), animated);
				
			}
			else if (op.equalsIgnoreCase("AddAnnotation")){
				
				// An annotation is added with its id, coordinates, Address and Name; the same id
				// is what the removal branch passes to removeAnnotation.
				mapView.addAnnotation(getAnnotationId(), getLatitude(), getLongitude(), getAddress(),getName());
				
			}
			else if (op.equalsIgnoreCase("RemoveAnotation")){
				
				// Removal reads only AnnotationId, and the operation string must match
				// RemoveAnotation exactly as it appears in this comparison, apart from letter
				// case.
				mapView.removeAnnotation(getAnnotationId());
				
			}
			else if (op.equalsIgnoreCase("setShowsUserLocation")){
				
				mapView.setShowUserLocation(isShowsUserLocation());
				
			}
			else{
				
				// Any other operation string is recorded as a failure on the current scope with
				// the operation in the message instead of throwing, and execute still returns the
				// null node.
				this.getRuntime().getCurrentScope().fail(String.format("Unknown InflateIGUI operation: %s",op));
				
			}

			// The action produces no value, so every branch ends here with the null node.
			return DataNode.nullNode ();
		}

		private Object address;

		public DataNode getAddressElement (ValueConverter converter) {
			if (null == this.address) {
				this.address = this.getAttrObject ("Address");
			}
			return resolveSource (this.address, converter);
		}

		private Evaluator polygon;

		/**
		 * Polygon is read as an evaluator source rather than an attribute value. A null result is
		 * not cached, so the lookup repeats on the next call.
		 */
		public Evaluator getPolygon () {
			if (null == this.polygon) {
				this.polygon = getSource ("Polygon");
			}
			return this.polygon;
		}

		private Object animated;

		public DataNode getAnimatedElement (ValueConverter converter) {
			if (null == this.animated) {
				this.animated = this.getAttrObject ("Animated");
			}
			return resolveSource (this.animated, converter);
		}

		private Object showsUserLocation;
		
		public DataNode getShowsUserLocationElement(
				ValueConverter converter) {
			
			if (null == this.showsUserLocation) {
				this.showsUserLocation = this.getAttrObject ("ShowsUserLocation");
			}
			return resolveSource (this.showsUserLocation, converter);
		}

		public String getAnnotationId () {
			DataNode element = this.getAnnotationIdElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "AnnotationId");
		}

		public String getName () {
			DataNode element = this.getNameElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "Name");
		}

		public String getAddress () {
			DataNode element = this.getAddressElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readString (element, this.getRuntime ().getCurrentScope ().getConverter (), "Address");
		}

		/**
		 * When the definition sets no Animated, this reads the N from the factory's defaults.
		 */
		public boolean isAnimated () {
			DataNode element = this.getAnimatedElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readBoolean (element, this.getRuntime ().getCurrentScope ().getConverter (), "Animated");
		}
		
		public boolean isShowsUserLocation () {
			DataNode element = this.getShowsUserLocationElement (this.getRuntime ().getCurrentScope ().getConverter ());
			return this.readBoolean (element, this.getRuntime ().getCurrentScope ().getConverter (), "ShowsUserLocation");
		}			
	}

}
