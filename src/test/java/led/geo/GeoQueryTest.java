/*
 * Evaluates geo.GeoQuery documents for several Query values, written in mixed case, and checks a
 * distance, the formatting of distances and point-in-polygon tests against a square of two degrees
 * by two. The local run helper turns a scope failure into text so messages can be asserted like
 * results.
 */
package led.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import led.crux.Docs;

@RunWith(RobolectricTestRunner.class)
public class GeoQueryTest {
    /**
     * The corners (0,0), (0,2), (2,2) and (2,0) in lat/lng, given as JSON data.
     */
    private static final String SQUARE = "<Polygon t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" Source='["
            + "{\"lat\":0,\"lng\":0},{\"lat\":0,\"lng\":2},{\"lat\":2,\"lng\":2},{\"lat\":2,\"lng\":0}]'/>";

    private static String run(String query, String body) {
        String r = Docs.text("<Q t=\"geo.GeoQuery\" Query=\"" + query + "\">" + body + "</Q>");
        // Docs.failure belongs to the Docs.text call just made, so any error replaces the result
        // with its message.
        return Docs.failure != null ? "error: " + Docs.failure.message : r;
    }

    @Test
    public void distanceFormatAndPolygon() {
        // One degree of longitude on the equator of the WGS84 ellipsoid.
        assertEquals("111319", run("DISTANCE", "<PointA Lat=\"0\" Long=\"0\"/><PointB Lat=\"0\" Long=\"1\"/>"));
        assertEquals("850m", run("format", "<Distance>850</Distance>"));
        // 12999 m gives 12km, so the kilometre figure is cut off, not rounded to 13.
        assertEquals("12km", run("FORMAT", "<Distance>12999</Distance>"));
        // 100000 m is past the ranges that get a number and gives the word far.
        assertEquals("far", run("FORMAT", "<Distance>100000</Distance>"));
        assertEquals("true", run("IsInPolygon", "<PointA Lat=\"1\" Long=\"1\"/>" + SQUARE).toLowerCase());
        // Latitude 3 lies outside the square's 0 to 2 range, so the point is outside.
        assertEquals("false", run("IsInPolygon", "<PointA Lat=\"3\" Long=\"1\"/>" + SQUARE).toLowerCase());
    }

    @Test
    public void missingPointOrValueFailsTheScope() {
        assertTrue(run("DISTANCE", "<PointA Lat=\"0\" Long=\"0\"/>").contains("Failed to generate \"PointB\""));
        // PointA without Lat fails when its Lat is read as a Double, and the message names the
        // attribute's lookup path.
        assertTrue(run("DISTANCE", "<PointA Long=\"0\"/><PointB Lat=\"0\" Long=\"1\"/>").contains("null Double value for led.geo.GeoQuery$QueryEvaluator.dataToLocation.Lat"));
        // An unrecognized query such as AREA gives null without an error.
        assertEquals(null, run("AREA", ""));
    }
}
