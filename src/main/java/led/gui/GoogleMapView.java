/*
 * Shows a Google map inside a page view and keeps its camera, markers and my-location setting in a
 * state object that outlives the map itself. createView makes a FrameLayout with a fresh id and a
 * MapFragmentHost linked back to the state. WILL_SHOW adds that fragment into the container, and
 * DID_DISAPPEAR removes it. Once the fragment starts, it asks for the map, and the first camera
 * move after each show applies the stored center, redraws every stored marker and sets
 * my-location. Center and annotations set before the map exists are kept in fields and applied at
 * that point.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.android.GuiGlobals;
import app.android.MapMarker;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.TypeFactory;
import led.logging.AppLogger;

@SuppressLint("ValidFragment")
public class GoogleMapView extends BaseMapView {
	public GoogleMapView() {
	}

	public static class GoogleMapState extends BaseMapView.MapViewInstance {
		@SuppressLint("ValidFragment")
		public static class MapFragmentHost extends com.google.android.gms.maps.SupportMapFragment {
			// The map state this host shows; a fragment class must be static to be added.
			GoogleMapState state;

			@Override
			public void onStart() {
				super.onStart();
				// state.mapFragment is the host created together with this one in createView, so
				// the check passes for hosts made there.
				if (state.mapFragment != null) {
					state.mapFragment
							.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
								@Override
								public void onMapReady(
										com.google.android.gms.maps.GoogleMap map) {
									// The map is kept on the state; setCenter and addAnnotation
									// draw directly only once this is non-null.
									state.googleMap = map;
									try {
										state.googleMap
												.setOnCameraMoveListener(new com.google.android.gms.maps.GoogleMap.OnCameraMoveListener() {
													@Override
													public void onCameraMove() {
														AppLogger
																.getInstance()
																.debug("TAG",
																		"setOnCameraMoveListener onCameraMove");
														// cameraMoved limits the setup below to once per
														// show; DID_DISAPPEAR resets it, so the next show
														// repeats it for the new map.
														if (!state.cameraMoved) {
															state.moveCameraToBounds();
															state.refreshMarkers();
															state.googleMap
																	.setMyLocationEnabled(state.myLocationEnabled);
															state.cameraMoved = true;
														}
													}
												});
									} catch (Exception e) {
										AppLogger.getInstance().exception(
												"TAG", e);
									}
								}
							});
				}
			}
		}

		private com.google.android.gms.maps.SupportMapFragment mapFragment;
		private com.google.android.gms.maps.GoogleMap googleMap;
		private boolean mapReady = false;
		private LatLng center = null;
		/**
		 * Full north-south span in meters, not a half-width: moveCameraToBounds puts half of it on
		 * each side of the center.
		 */
		private double radius;
		private boolean animate = false;
		/**
		 * Every annotation by identifier, drawn or not; refreshMarkers redraws them all once the
		 * map exists.
		 */
		private HashMap<String, MapMarker> markers = new HashMap<String, MapMarker>();
		private static float zoom = 17;
		private static double metersPerDegree = 110852.0;
		private boolean pendingUpdate = false;
		private boolean myLocationEnabled = false;
		private int containerId;
		private boolean cameraMoved = false;

		public GoogleMapState(TypeFactory type, DataNode def, Context2 ctx) {
			super(type, def, ctx);
		}

		/**
		 * Fits the camera to a north-south span of the radius around the
		 * center.
		 */
		public void moveCameraToBounds() {
			if (center != null && googleMap != null) {
				// Example: radius 1000 gives 500 / 110852, about 0.00451 degrees south of center
				// here and the same north below. Longitude is unchanged, so the bounds are a
				// north-south line fitted with padding 0.
				LatLng sw = new LatLng(center.latitude - (radius * 0.5)
						/ metersPerDegree, center.longitude);
				LatLng ne = new LatLng(center.latitude + (radius * 0.5)
						/ metersPerDegree, center.longitude);
				final com.google.android.gms.maps.CameraUpdate mapUpdate = com.google.android.gms.maps.CameraUpdateFactory
						.newLatLngBounds(new LatLngBounds(sw, ne), 0);
				try {
					if (animate) {
						googleMap.animateCamera(mapUpdate);
					} else {
						googleMap.moveCamera(mapUpdate);
					}
				} catch (Exception e) {

				}
			}
		}

		@Override
		public void setCenter(double radius, double latitude, double longitude,
				boolean animate) {
			this.radius = radius;
			this.center = new LatLng(latitude, longitude);
			this.animate = animate;
			if (mapFragment != null) {
				if (googleMap != null) {
					moveCameraToBounds();
				}
			}
		}

		@Override
		public void addAnnotation(String identifier, double latitude,
				double longitude, String title, String subTitle) {
			MapMarker annotation = new MapMarker(identifier, latitude,
					longitude, title, subTitle);
			// Replaces by identifier: an older marker with the same id is taken off the map and
			// out of the table before the new one is stored.
			removeAnnotation(identifier);
			markers.put(identifier, annotation);
			if (mapFragment != null) {
				if (googleMap != null) {
					addMarker(annotation);
				}
			}
		}

		@Override
		public void removeAnnotation(String identifier) {
			MapMarker marker = markers.get(identifier);
			// An entry whose marker was never drawn (the map was not ready) is dropped as well.
			if (marker != null) {
				if (marker.getMarker() != null) {
					marker.getMarker().remove();
				}
				markers.remove(identifier);
			}
		}

		/**
		 * Requires googleMap to be non-null. The returned marker is stored on the annotation so it
		 * can be removed later, and title and snippet each get the same leading character.
		 */
		public void addMarker(MapMarker annotation) {
			MarkerOptions options = new MarkerOptions();
			options.snippet("\u200E" + annotation.getInfo())
					.title("\u200E" + annotation.getLabel())
					.position(annotation.getPosition());
			annotation.setMarker(googleMap.addMarker(options));
		}

		@Override
		public void doInit(PageItem parent, ViewGroup viewGroup) {
			super.doInit(parent, viewGroup);
			registerSelf();
		}

		@Override
		public void onPrepare() {
		}

		@Override
		public led.util.Bindings.ActionResult select(String name) {
			return led.util.Bindings.Binding.empty();
		}

		@Override
		public void onPhaseChanged(Appearable.Phase phase, Object obj) {
			if (phase == Appearable.Phase.WILL_SHOW) {
				// Assumes createView has already run, since mapFragment is made there; the
				// fragment is added only while it is not attached.
				if (!mapFragment.isAdded()) {
					FragmentTransaction ft = GuiGlobals
							.getActivity().getSupportFragmentManager().beginTransaction();
					ft.add(containerId, mapFragment);
					ft.commit();
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
					}
				}
			} else if (phase == Appearable.Phase.DID_DISAPPEAR) {
				FragmentTransaction ft = GuiGlobals
						.getActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(mapFragment);
				ft.commitAllowingStateLoss();
				// Reset so that the next show, which gets a new map callback, applies camera,
				// markers and my-location again.
				cameraMoved = false;
			}
		}

		@Override
		public void setShowUserLocation(boolean showUserLocation) {
			myLocationEnabled = showUserLocation;
		}

		public void refreshMarkers() {
			// Each drawn marker is removed before it is added again, so calling this twice leaves
			// no duplicates on the map.
			for (MapMarker marker : markers.values()) {
				if (marker.getMarker() != null) {
					marker.getMarker().remove();
				}
				addMarker(marker);
			}
		}

		@Override
		public View createView() {
			FrameLayout fl = new FrameLayout(GuiGlobals.getMainFrame()
					.getContext());
			containerId = GuiGlobals.nextId();
			fl.setId(containerId);
			mapFragment = new MapFragmentHost();
			((MapFragmentHost) mapFragment).state = this;
			return fl;
		}

		@Override
		public List<Object> children() {
			return new ArrayList<Object>();
		}
	}

	@Override
	public Context2 instantiate(DataNode definition, Context2 parent) {
		List<DataNode> list = new ArrayList<DataNode>();
		this.addDefaults(list);
		if (list.size() != 0) {
			definition = definition.withChildren(list);
		}
		GoogleMapState declaration = new GoogleMapState(this, definition,
				parent);
		declaration.init();
		return declaration;
	}

}
