/*
 * Drives the map library's view managers from text commands, standing in for React Native and the
 * phone, and prints what the map then shows. start installs an event emitter that records events
 * and collects the package's managers by name. handle parses one line and either creates, updates,
 * adds or removes views through those managers, or sends a command, a location fix or a pinch; it
 * then idles the main looper. state reads back the map's camera and scene. start must run first,
 * and a map line must come before any line that touches the map.
 */
package it.garrivan.reactnative.heremaps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.here.sdk.core.Angle;
import com.here.sdk.core.Point2D;
import com.here.sdk.gestures.GestureState;
import com.here.sdk.mapview.MapCamera;
import com.here.sdk.mapview.MapMarker;
import com.here.sdk.mapview.MapPolygon;
import com.here.sdk.mapview.MapPolyline;
import com.here.sdk.mapview.MapView;

import it.garrivan.reactnative.heremaps.view.HereMapView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part for the map views under Robolectric, and the phone's. Each line of
 * standard input is one thing either does; after each, the map's state is printed:
 *
 *   map {"initialCamera":{"center":{"latitude":45.46,"longitude":9.19},"zoom":0}}
 *   add pin RCTSimplePinView {"coordinates":{"latitude":45.46,"longitude":9.18}}
 *   set pin {"anchor":{"x":0.5,"y":1}}
 *   remove pin
 *   command fitToCoordinates [[{"latitude":45.4,"longitude":9.1},{"latitude":45.5,"longitude":9.2}],{"top":10}]
 *   fix 45.46 9.19 12.3
 *   pinch BEGIN 100
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Filled by the event emitter installed in start, as "name #tag event"; run prints the list
     * and clears it after each input line.
     */
    public final List<String> events = new ArrayList<>();
    public final Map<String, ViewManager> managers = new HashMap<>();
    /**
     * Position i holds the id of the map's child at index i, because add appends at index size()
     * and remove deletes from both at the same index; with a repeated id, indexOf finds only the
     * first.
     */
    public final List<String> childIds = new ArrayList<>();
    /**
     * A repeated id replaces the view here, while childIds keeps both entries.
     */
    public final Map<String, View> children = new HashMap<>();
    /**
     * Lets set update a view with the manager that created it, whichever kind that was.
     */
    private final Map<View, String> managerOf = new HashMap<>();
    /**
     * Null until the first map line; state then prints "no map", and commands that use it fail
     * with an exception that run prints.
     */
    public HereMapView map;
    private ThemedReactContext context;
    /**
     * Ids given out 1, 2, 3 and so on, never reset, even when a new map replaces the old one.
     */
    private int nextTag = 1;

    /**
     * Takes the managers from the package, with the location permission granted.
     */
    public Example start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the GPS provider enabled, the fixes simulated on this LocationManager reach its
        // listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.setJSModule(RCTEventEmitter.class, (tag, name, event) -> events.add(name + " #" + tag + " " + event));
        context = new ThemedReactContext(reactContext, app);
        // The managers are keyed by getName(), which is how handle finds them, for example
        // "RCTHereMapView".
        for (ViewManager manager : new HereMapsPackage().createViewManagers(reactContext)) {
            managers.put(manager.getName(), manager);
        }
        return this;
    }

    /**
     * An unknown manager name makes managers.get return null, so this throws NullPointerException,
     * which run prints as an error.
     */
    private View create(String manager, String props) throws Exception {
        View view = managers.get(manager).createView(context);
        view.setId(nextTag++);
        managers.get(manager).updateProperties(view, JavaOnlyMap.fromJson(new JSONObject(props)));
        managerOf.put(view, manager);
        return view;
    }

    private ViewGroupManager<HereMapView> mapManager() {
        return (ViewGroupManager<HereMapView>) managers.get("RCTHereMapView");
    }

    public void handle(String line) throws Exception {
        // The limit of 4 keeps the JSON whole even if it has spaces: "add pin RCTSimplePinView
        // {...}" splits into add, pin, RCTSimplePinView and the JSON.
        String[] words = line.trim().split("\\s+", 4);
        switch (words[0]) {
            case "map":
                // a new map replaces the old one, which React Native drops
                if (map != null) mapManager().onDropViewInstance(map);
                // substring(4) drops the leading "map " from the trimmed line, so "map {...}"
                // passes "{...}" as props.
                map = (HereMapView) create("RCTHereMapView", words.length > 1 ? line.trim().substring(4) : "{}");
                // Measures and lays the map out at 1080 by 1920, so it has a size; (540, 960),
                // used by pinch, is its centre.
                map.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                map.layout(0, 0, 1080, 1920);
                break;
            case "add": {
                View child = create(words[2], words.length > 3 ? words[3] : "{}");
                mapManager().addView(map, child, childIds.size());
                childIds.add(words[1]);
                children.put(words[1], child);
                break;
            }
            case "set": {
                // Splitting with a limit of 3 keeps everything after the id as the props, spaces
                // included.
                String props = line.trim().split("\\s+", 3)[2];
                // The id "map" always means the map itself, so a child added with that id cannot
                // be set.
                View view = "map".equals(words[1]) ? map : children.get(words[1]);
                managers.get(managerOf.get(view)).updateProperties(view, JavaOnlyMap.fromJson(new JSONObject(props)));
                break;
            }
            case "remove":
                // The index is read from childIds before removing, so the view and its id leave
                // the same position; an unknown id gives index -1.
                mapManager().removeViewAt(map, childIds.indexOf(words[1]));
                children.remove(childIds.remove(childIds.indexOf(words[1])));
                break;
            case "command": {
                String args = line.trim().split("\\s+", 3)[2];
                // The command name is looked up in the manager's commands map, and the rest of the
                // line is parsed as the JSON array of arguments.
                mapManager().receiveCommand(map, mapManager().getCommandsMap().get(words[1]), JavaOnlyArray.fromJson(new JSONArray(args)));
                break;
            }
            case "fix": {
                // fixes a second apart, as a phone's GPS gives them
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(words[1]));
                location.setLongitude(Double.parseDouble(words[2]));
                // If no accuracy is given, it is 0.
                location.setAccuracy(words.length > 3 ? Float.parseFloat(words[3]) : 0);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            }
            case "pinch":
                // Both focal points are the map's centre, the scale comes from the third word and
                // the rotation is zero; an unknown state name makes valueOf throw
                // IllegalArgumentException.
                map.getMapView().getGestures().getPinchRotateListener().onPinchRotate(GestureState.valueOf(words[1]),
                        new Point2D(540, 960), new Point2D(540, 960), Double.parseDouble(words[2]), Angle.fromDegrees(0));
                break;
            default:
                throw new IllegalArgumentException("map, add, set, remove, command, fix or pinch");
        }
        // Runs the work the line posted to the main thread, so events and state reflect it before
        // run prints them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The map's camera, markers, accuracy circles, polylines and pins, a line each.
     */
    public String state() {
        // Without a map there is no scene to read.
        if (map == null) return "no map";
        MapView mapView = map.getMapView();
        MapCamera.State camera = mapView.getCamera().getState();
        // The camera line gives the target and its distance in metres.
        StringBuilder out = new StringBuilder("camera " + camera.targetCoordinates + " " + camera.distanceToTargetInMeters + "m\n");
        for (MapMarker marker : mapView.getMapScene().getMapMarkers()) {
            out.append("marker ").append(marker.getCoordinates()).append('\n');
        }
        for (MapPolygon polygon : mapView.getMapScene().getMapPolygons()) {
            // Polygons are printed as circles, from their geometry's circle field.
            out.append("circle ").append(polygon.getGeometry().circle).append('\n');
        }
        for (MapPolyline line : mapView.getMapScene().getMapPolylines()) {
            out.append("polyline ").append(line.getGeometry().vertices).append(" line ").append(line.getLineColor())
                    .append(' ').append(line.getLineWidth()).append(" outline ").append(line.getOutlineColor())
                    .append(' ').append(line.getOutlineWidth()).append('\n');
        }
        for (MapView.ViewPin pin : mapView.getViewPins()) {
            out.append("pin ").append(pin.getGeoCoordinates()).append(" anchor ").append(pin.getAnchorPoint()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Blank lines are skipped. An exception is printed and reading goes on. Events and state
        // are printed even after an error.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            try {
                handle(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            for (String event : events) System.out.println("event " + event);
            events.clear();
            System.out.print(state());
        }
    }
}
