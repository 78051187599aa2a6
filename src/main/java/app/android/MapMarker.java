/*
 * Holds one map marker's id, label and info text, with its position built as a LatLng at
 * construction. The drawn map Marker is linked afterwards through setMarker.
 */
package app.android;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {

        private String markerId = null;
        private LatLng position = null;
        private String label = null;
        private String info = null;
        /**
         * Null until setMarker links the marker drawn on the map, so getMarker can return null.
         */
        private com.google.android.gms.maps.model.Marker marker = null;

        public MapMarker(String markerId, double latitude, double longitude, String label, String info) {
            this.markerId = markerId;
            this.position = new LatLng(latitude, longitude);
            this.label = label;
            this.info = info;
        }

        public String getLabel() {
            return label;
        }

        public void setMarker(com.google.android.gms.maps.model.Marker marker) {
            this.marker = marker;
        }

        public LatLng getPosition() {
            return position;
        }

        public String getInfo() {
            return info;
        }

        public com.google.android.gms.maps.model.Marker getMarker() {
            return marker;
        }
        
    }
