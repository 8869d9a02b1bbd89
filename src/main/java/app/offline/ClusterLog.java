package app.offline;

import android.app.AlertDialog;
import android.content.Context;

import app.content.MarkerContent;
import app.examples.menu.CameraListener;
import app.examples.menu.ChoiceDialogListener;
import app.examples.menu.MenuAction;
import app.geo2.LatLng2;
import app.geo2.MarkerOptions2;
import app.geo2.PolylineOptions2;
import app.input.CallbackDispatcher;
import app.map.MapController;
import app.map.MapMarker;
import app.map.PointEditor;
import app.map.PolygonEditor;
import app.map.PolygonHandle;
import app.map.PolylineAnnotation;
import app.map.ShapeDrawTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The map examples host of the demo screen: its menus (camera, drawing, vertex editing, data
 * layers) run MenuAction numbers, and every result goes to one status sink, messageSink. It also
 * carries the demo's map log dispatchers, so marker clicks, long presses and drags are logged.
 */
public final class ClusterLog {
    public final Object activity;
    public final MapController mapController;
    public final Supplier cameraPoint;
    public final Consumer messageSink;
    public PointEditor editor;
    public int vertexCount;
    public PolygonHandle currentPolygon;
    public ShapeDrawTool shapeTool;
    public MapMarker overlayMarker;
    public ArrayList<LatLng2> points;

    public ClusterLog(Object activity, MapController mapController, Supplier cameraPoint, Consumer messageSink) {
        this.activity = activity;
        this.mapController = mapController;
        this.cameraPoint = cameraPoint;
        this.messageSink = messageSink;
        mapController.checkMainThread();
        mapController.dragListener = new CameraListener(this);
        mapController.pendingCircle = new CallbackDispatcher(2, this);
        mapController.markerStyle = new CallbackDispatcher(2, this);
    }

    /**
     * The 200 synthetic demo points, made once around the camera point with a fixed seed, so the
     * heatmap and the cluster layer show the same data.
     */
    public final ArrayList<LatLng2> getPoints() {
        if (points == null) {
            LatLng2 center = (LatLng2) cameraPoint.get();
            Random random = new Random(200L);
            ArrayList<LatLng2> list = new ArrayList<>();
            for (int i = 0; i < 200; i++) {
                list.add(new LatLng2(center.latitude + random.nextGaussian() * 0.004, center.longitude + random.nextGaussian() * 0.004));
            }
            points = list;
        }
        return new ArrayList<>(points);
    }

    public final void showMenu() {
        showMenu("地图示例", new String[]{
            "视角、手势和控件", "绘制", "节点编辑", "数据图层（合成演示数据）",
            "重置示例", "显示 / 隐藏信息浮层", "地图截图"
        }, actions(0, 11, 21, 22, 23, 24, 25));
    }

    /**
     * Labels and runnables pair by position. A failing runnable reports to messageSink.
     */
    public final void showMenu(String title, String[] labels, Runnable[] commands) {
        mapController.checkMainThread();
        new AlertDialog.Builder((Context) activity).setTitle(title).setItems(labels, new ChoiceDialogListener(this, 3, commands)).show();
    }

    public final Runnable[] getCameraState() { return actions(7, 8, 9, 10, 12); }

    /**
     * Point, polyline (MenuAction's default), polygon, circle, rectangle, undo, finish, stop.
     */
    public final Runnable[] getDrawState() { return actions(26, -1, 1, 2, 3, 4, 5, 6); }

    public final Runnable[] getLayerState() { return actions(13, 14, 15); }

    public final Runnable[] actions(int... numbers) {
        Runnable[] out = new Runnable[numbers.length];
        for (int i = 0; i < numbers.length; i++) out[i] = new MenuAction(this, numbers[i]);
        return out;
    }

    /**
     * The drawing tool is made on first use, and again after map.clear() destroyed it.
     */
    public final ShapeDrawTool getShapeTool() {
        if (shapeTool == null || shapeTool.destroyed) {
            shapeTool = new ShapeDrawTool(mapController);
            shapeTool.listener = new CallbackDispatcher(2, this);
        }
        return shapeTool;
    }

    /**
     * Draws a new polyline (three points) or polygon (four points) around the camera point and
     * starts its vertex editor. Any earlier editor ends first; its shape stays.
     */
    public final void startEditing(boolean polygon) {
        finishEditing();
        LatLng2 c = (LatLng2) cameraPoint.get();
        double d = 0.002;
        PointEditor next;
        if (polygon) {
            app.shapes.PolygonOptions options = new app.shapes.PolygonOptions(1);
            options.addPoints(Arrays.asList(new LatLng2(c.latitude + d, c.longitude - d), new LatLng2(c.latitude + d, c.longitude + d), new LatLng2(c.latitude - d, c.longitude + d), new LatLng2(c.latitude - d, c.longitude - d)));
            PolygonHandle handle = mapController.addPolygon(options);
            currentPolygon = handle;
            next = new PolygonEditor(mapController, handle);
        } else {
            PolylineOptions2 options = new PolylineOptions2();
            options.addPoints(Arrays.asList(new LatLng2(c.latitude - d, c.longitude - d), c, new LatLng2(c.latitude + d, c.longitude + d)));
            next = new PolylineAnnotation(mapController, mapController.addPolyline(options));
        }
        next.panel = new CameraListener(this);
        next.active = true;
        editor = next;
        next.showMarkers();
        next.updateCount();
    }

    /**
     * Removes the editor's handles; the edited shape stays on the map.
     */
    public final void finishEditing() {
        PointEditor current = editor;
        editor = null;
        if (current != null) current.destroy();
    }

    /**
     * Drops the examples' own state: the editor, the drawing tool's draft and the info overlay.
     */
    public final void clear() {
        finishEditing();
        if (shapeTool != null) shapeTool.destroy();
        shapeTool = null;
        if (overlayMarker != null) overlayMarker.remove();
        overlayMarker = null;
        currentPolygon = null;
    }

    /**
     * Clears every example shape from the map and restores the top-down camera (MenuAction 8).
     */
    public final void resetView() {
        clear();
        mapController.clear();
        new MenuAction(this, 8).run();
    }

    /**
     * Shows a marker at the camera point with a text info overlay, or removes it again.
     */
    public final void toggleOverlay() {
        if (overlayMarker != null && !overlayMarker.removed) {
            overlayMarker.remove();
            overlayMarker = null;
            messageSink.accept("信息浮层已隐藏");
            return;
        }
        MarkerOptions2 options = new MarkerOptions2();
        options.position = (LatLng2) cameraPoint.get();
        options.title = "示例覆盖物";
        options.infoContent = new MarkerContent("SDK 示例信息浮层");
        overlayMarker = mapController.addMarker(options);
        messageSink.accept("信息浮层已显示");
    }

    /**
     * Runs a catalog action key. The keys name the MenuAction numbers; an unknown key throws.
     */
    public final void runAction(String key) {
        String[] keys = {"camera-tilt", "camera-reset", "camera-pan", "gestures", "controls", "draw-point", "draw-polyline", "draw-polygon", "draw-circle", "draw-rectangle", "draw-undo", "draw-finish", "draw-stop", "edit-polyline", "edit-polygon", "edit-insert", "edit-delete", "edit-finish", "heatmap", "cluster", "grid-tiles", "reset-view", "info-overlay", "snapshot"};
        int[] numbers = {7, 8, 9, 10, 12, 26, -1, 1, 2, 3, 4, 5, 6, 16, 17, 18, 19, 20, 13, 14, 15, 23, 24, 25};
        int index = Arrays.asList(keys).indexOf(key);
        if (index < 0) throw new IllegalArgumentException("Unknown map example: " + key);
        new MenuAction(this, numbers[index]).run();
    }
}
