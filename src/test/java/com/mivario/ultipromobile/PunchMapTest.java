/*
 * Robolectric tests of the punch map. Time card and known-place data go to the WFDPunchMap plugin
 * in chunks, and then launchMap opens MapsActivity. The helpers send chunks, launch the map and
 * keep its GoogleMap and GoogleMapFragment in fields, count the items the cluster renderers show,
 * and find the marker of a punch. The tests cover clustering at different zooms, taps on markers,
 * the exceptions filter, the legend, and clearing the stored data on close.
 */
package com.mivario.ultipromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.pelviza.dimensions.enterprise.mapping.dto.MapInputDataStorage;
import com.pelviza.dimensions.enterprise.mapping.dto.google.KnownPlaceMarkerItem;
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem;
import com.pelviza.dimensions.enterprise.mapping.presentation.MapsActivity;
import com.pelviza.dimensions.enterprise.mapping.presentation.clustering.ClusterRenderer;
import com.pelviza.dimensions.enterprise.mapping.presentation.fragments.maps.GoogleMapFragment;
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.BottomSheetView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The punch map: data chunks sent through WFDPunchMap, then the map screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class PunchMapTest {
    /**
     * IN and IN_NEAR are close enough to cluster at moderate zoom; OUT and KNOWN_PLACE are far
     * enough apart to stand alone.
     */
    static final LatLng IN = new LatLng(45.5017, -73.5673);
    /** About 6 m from IN. */
    static final LatLng IN_NEAR = new LatLng(45.50175, -73.56735);
    static final LatLng OUT = new LatLng(45.6, -73.7);
    static final LatLng KNOWN_PLACE = new LatLng(45.51, -73.55);

    private AppHarness app;
    /**
     * Both are set by launch and used by every helper after it.
     */
    private GoogleMap map;
    private GoogleMapFragment mapFragment;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
    }

    private static JSONObject punch(String dateTime, LatLng at, boolean exceptions) throws Exception {
        // dateMilliseconds comes from the label's hashCode, giving each label its own number
        // without real dates.
        JSONObject punch = new JSONObject().put("dateTime", dateTime).put("dateMilliseconds", dateTime.hashCode())
                .put("hasComments", false).put("commentsCount", 0).put("hasExceptions", exceptions)
                .put("exceptionsCount", exceptions ? 1 : 0).put("hasEdits", false).put("jobName", "Nurse").put("knownPlaceName", "");
        // A punch with no location is left without a location field; "Tue 16:00" is the only one,
        // which gives "3 of 4 punches located".
        return at == null ? punch : punch.put("location", new JSONObject().put("lat", at.latitude).put("long", at.longitude).put("accuracy", 5));
    }

    /**
     * Sends a chunk as the page does; WFDPunchMap answers only a refused chunk (with Cordova's
     * invalid action error), so it tells whether the chunk was taken.
     */
    private boolean chunk(String mapId, String sequenceId, String type, String data) throws Exception {
        String callbackId = app.send("WFDPunchMap", "saveDataChunk", new JSONArray().put(mapId).put(sequenceId).put(type).put(data).toString());
        // Waits for the plugin to process the chunk; no answer means it was taken.
        AppHarness.idle();
        return app.result(callbackId) == null;
    }

    /** A time card of one user, in two chunks as the page splits it, and one known place. */
    private void sendChunks(String mapId) throws Exception {
        // One user with two in punches, where only "Mon 8:00" has an exception, and two out
        // punches, one of them not located.
        JSONObject user = new JSONObject().put("userID", 1).put("fullName", "Ann")
                .put("inPunches", new JSONArray().put(punch("Mon 8:00", IN, true)).put(punch("Tue 8:00", IN_NEAR, false)))
                .put("outPunches", new JSONArray().put(punch("Mon 16:00", OUT, false)).put(punch("Tue 16:00", null, false)));
        String timecard = new JSONObject().put("selectedPeriod", "Current week").put("users", new JSONArray().put(user)).toString();
        // Split at half its length, so neither part parses alone and the data only works once the
        // parts are joined in sequence order.
        int half = timecard.length() / 2;
        assertTrue(chunk(mapId, "0", "users", timecard.substring(0, half)));
        assertTrue(chunk(mapId, "1", "users", timecard.substring(half)));
        JSONObject place = new JSONObject().put("lat", KNOWN_PLACE.latitude).put("long", KNOWN_PLACE.longitude)
                .put("radius", 100).put("geofenceMethods", new JSONArray().put("gps")).put("name", "Head office");
        // Known places have their own sequence, which starts at 0 again.
        assertTrue(chunk(mapId, "0", "knownplaces", new JSONObject().put("knownPlaces", new JSONArray().put(place)).toString()));
    }

    private MapsActivity launch(String mapId) throws Exception {
        app.send("WFDPunchMap", "launchMap", new JSONArray().put(mapId).put(true).toString());
        app.settle();
        MapsActivity activity = (MapsActivity) app.top();
        // The field is assigned inside the wait, as soon as the map exists.
        AppHarness.await(() -> (map = AppHarness.map(activity)) != null);
        // The map fragment is the first child of the activity's first fragment.
        mapFragment = (GoogleMapFragment) activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        return activity;
    }

    /** The number of items the markers of a renderer stand for, a cluster counting its items. */
    private int itemsShown(ClusterRenderer renderer) {
        int items = 0;
        for (Marker marker : map.getMarkers()) {
            Cluster<ClusterItem> cluster = renderer.getCluster(marker);
            // An item marker counts 1 and a cluster marker counts its size; markers the renderer
            // does not own count 0. For example, a cluster of two plus one single punch gives 3.
            items += renderer.getClusterItem(marker) != null ? 1 : cluster != null ? cluster.getSize() : 0;
        }
        return items;
    }

    private void awaitPunchesShown(int punches) {
        AppHarness.await(() -> itemsShown(mapFragment.getPunchesClusterRenderer()) == punches);
    }

    private void zoomTo(LatLng target, float zoom) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        // The exact zoom comparison waits until the animation has finished.
        AppHarness.await(() -> map.getCameraPosition().zoom == zoom);
    }

    private Marker markerOf(String dateTime) {
        for (Marker marker : map.getMarkers()) {
            ClusterItem item = mapFragment.getPunchesClusterRenderer().getClusterItem(marker);
            // Only an individual marker matches, so a punch inside a cluster gives null.
            if (item instanceof PunchMarkerItem && dateTime.equals(((PunchMarkerItem) item).getDateTime())) return marker;
        }
        return null;
    }

    private static <T extends View> T view(FragmentActivity activity, String idName) {
        // Ids are looked up by name at run time.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    @Test
    public void theMapShowsTheLocatedPunchesAndKnownPlaces() throws Exception {
        sendChunks("7");
        launch("7");

        // Three of the four punches have a location.
        awaitPunchesShown(3);
        AppHarness.await(() -> itemsShown(mapFragment.getKnownPlacesClusterRenderer()) == 1);
        for (Marker marker : map.getMarkers()) {
            ClusterItem item = mapFragment.getKnownPlacesClusterRenderer().getClusterItem(marker);
            if (item != null) assertEquals("Head office", ((KnownPlaceMarkerItem) item).getName());
        }
    }

    @Test
    public void aStaleMapIdOrAGapInTheSequenceIsRefused() throws Exception {
        sendChunks("7");
        // Map id 6 comes before the current 7, so its chunk is refused.
        assertFalse(chunk("6", "0", "users", "{}"));

        // Sequences 0 and 2 are both taken, but with 1 missing the data is never assembled, so
        // nothing is stored and the buttons stay hidden.
        assertTrue(chunk("8", "0", "users", "{\"users\":["));
        assertTrue(chunk("8", "2", "users", "]}"));
        MapsActivity activity = launch("8");
        assertNull(MapInputDataStorage.retrieve("8"));
        assertEquals(View.GONE, view(activity, "buttons_linear").getVisibility());
    }

    @Test
    public void tappingAPunchShowsItsDetailsAndTappingAClusterItsList() throws Exception {
        sendChunks("7");
        MapsActivity activity = launch("7");
        zoomTo(IN, 12f);
        // At zoom 12, "Mon 16:00" at OUT stands alone, while "Mon 8:00" is inside a cluster.
        AppHarness.await(() -> markerOf("Mon 16:00") != null && markerOf("Mon 8:00") == null);

        // At zoom 12 the two in punches, 6 m apart, are one cluster.
        Marker cluster = null;
        for (Marker marker : map.getMarkers()) {
            if (mapFragment.getPunchesClusterRenderer().getCluster(marker) != null) cluster = marker;
        }
        // Tapping the cluster opens the list sheet, which holds its two punches.
        map.clickMarker(cluster);
        BottomSheetView clusterSheet = view(activity, "punch_cluster_details_bottom_sheet");
        AppHarness.await(() -> clusterSheet.getBehaviourState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(2, ((RecyclerView) clusterSheet.findViewById(activity.getResources().getIdentifier("bottom_sheet_recycler", "id", activity.getPackageName()))).getAdapter().getItemCount());

        // Tapping a single punch opens the details sheet and hides the cluster sheet.
        map.clickMarker(markerOf("Mon 16:00"));
        BottomSheetView details = view(activity, "punch_item_details_bottom_sheet");
        AppHarness.await(() -> details.getBehaviourState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, clusterSheet.getBehaviourState());
        assertEquals("Mon 16:00", ((TextView) view(activity, "date_text_view")).getText().toString());
    }

    @Test
    public void zoomingPastTheLimitStopsClustering() throws Exception {
        sendChunks("7");
        launch("7");
        // At zoom 16 the two in punches are still clustered.
        zoomTo(IN, 16f);
        AppHarness.await(() -> markerOf("Mon 8:00") == null && markerOf("Mon 16:00") != null);

        // At 18 clustering stops, and both in punches show their own markers.
        zoomTo(IN, 18f);
        AppHarness.await(() -> markerOf("Mon 8:00") != null && markerOf("Tue 8:00") != null);
    }

    @Test
    public void theFilterKeepsOnlyPunchesWithExceptions() throws Exception {
        sendChunks("7");
        MapsActivity activity = launch("7");
        awaitPunchesShown(3);

        view(activity, "filter_button").performClick();
        app.settle();
        view(activity, "punches_with_exceptions").performClick();
        view(activity, "apply_button").performClick();
        // Only "Mon 8:00" has an exception, so one item remains.
        awaitPunchesShown(1);
        zoomTo(IN, 18f);
        // At zoom 18 "Mon 8:00" shows alone, and "Tue 8:00" stays filtered out.
        AppHarness.await(() -> markerOf("Mon 8:00") != null && markerOf("Tue 8:00") == null);
    }

    @Test
    public void theLegendShowsThePeriodTheEmployeesAndTheLocatedPunches() throws Exception {
        sendChunks("7");
        MapsActivity activity = launch("7");

        view(activity, "legend_button").performClick();
        // The legend fills in after it opens, so the test waits for non-empty text.
        AppHarness.await(() -> view(activity, "punches_text_view") != null
                && ((TextView) view(activity, "punches_text_view")).getText().length() > 0);
        assertEquals("Current week", ((TextView) view(activity, "timeframe_text_view")).getText().toString());
        // One user in the time card.
        assertEquals("1", ((TextView) view(activity, "selected_employees_text_view")).getText().toString());
        assertEquals("3 of 4 punches located", ((TextView) view(activity, "punches_text_view")).getText().toString());
    }

    @Test
    public void backLeavesTheMapAndResetsTheStoredData() throws Exception {
        sendChunks("7");
        MapsActivity activity = launch("7");

        view(activity, "close_button").performClick();
        // Closing finishes the activity and clears the stored data for map 7.
        AppHarness.await(activity::isFinishing);
        app.settle();
        assertTrue(app.top() instanceof MainActivity);
        assertNull(MapInputDataStorage.retrieve("7"));
    }
}
