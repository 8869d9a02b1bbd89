/*
 * Turns a menu choice into map work. Each instance binds a host and an action number, and run
 * sends that number through a single switch. A branch either opens a submenu on the host, prepares
 * the host's shape tool for a drawing mode, moves or animates the camera, toggles gestures or
 * controls, adds a synthetic heatmap, cluster or grid layer, edits the vertices of the host's
 * current editor, or requests a snapshot. All state lives on the host and is reached through casts
 * of its untyped fields. Branches that report back do so as a text line sent to the host's message
 * sink.
 */
package app.examples.menu;

import app.navigation2.RequestHandler;

import android.view.View;

import app.map.AnnotationType;
import app.map.ClusterManager;
import app.map.MapController;
import app.map.MapControls;
import app.map.PointEditor;
import app.map.PolygonEditor;
import app.map.ShapeDrawTool;
import app.map.TileLoader;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.mapsdk.internal.LocalRecordStore;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.maplibre.android.maps.UiSettings;

import app.data.DataSetting;
import app.input.CallbackDispatcher;
import app.geo2.ColorGradient;
import app.geo2.HeatmapTileProvider;
import app.geo2.LatLng2;
import app.geo2.PointAnchor;
import app.geo2.WeightedLatLng;
import app.offline.ClusterLog;

/**
 * Holds nothing beyond its two final fields, so the same instance can be run repeatedly; case 21
 * creates five instances as the callbacks of a nested menu.
 */
public final class MenuAction implements Runnable
{
    /**
     * Selects the branch in run: numbers 0 to 26 each have their own case, and any other value
     * falls to the default polyline setup.
     */
    public final int m_action; // 菜单动作编号
    public final ClusterLog m_host;

    public MenuAction
    (
       	final ClusterLog host,
        final int action
    )
    {
        m_action = action;
        m_host = host;
    }

    @Override
    public final void run()
    {
        switch (m_action)
        {
            case 0 ->
                m_host.showMenu("视角、手势和控件", new String[]{
                    "倾斜旋转视角", "恢复俯视",
                    "平移 100 像素", "锁定 / 恢复手势",
                    "隐藏 / 显示控件"
                }, m_host.getCameraState());

            case 1 ->
            {
                // 绘制多边形
                m_host.finishEditing();
                // Each draw mode is set up in the same order: end editing, fetch the tool, clear
                // its shapes, then set the mode and colours. Clearing before the mode change drops
                // any draft left over from the previous mode.
                ShapeDrawTool tool = m_host.getShapeTool();
                new ArrayList<>();
                tool.checkAlive();
                AnnotationType type = AnnotationType.POLYGON;
                tool.checkAlive();
                tool.clearShapes();
                tool.mode = type;
                tool.strokeColor = -14255890;
                // strokeWidth is not assigned here, so the polygon keeps whatever width the tool
                // already holds, for example 2.0F if the circle branch last ran on the same tool;
                // the circle is the only closed shape that sets a width.
                tool.fillColor = 856844517;
                ((Consumer) m_host.messageSink).accept("至少三个节点，然后在菜单选择完成");
            }

            case 2 ->
            {
                // 绘制圆
                m_host.finishEditing();
                ShapeDrawTool tool = m_host.getShapeTool();
                tool.checkAlive();
                AnnotationType type = AnnotationType.CIRCLE;
                tool.checkAlive();
                tool.clearShapes();
                tool.mode = type;
                tool.strokeColor = -15570715;
                tool.fillColor = 856844517;
                tool.strokeWidth = 2.0F;
                ((Consumer) m_host.messageSink).accept("依次点击圆心与圆周");
            }

            case 3 ->
            {
                // 绘制矩形
                m_host.finishEditing();
                ShapeDrawTool tool = m_host.getShapeTool();
                new ArrayList<>();
                tool.checkAlive();
                AnnotationType type = AnnotationType.RECTANGLE;
                tool.checkAlive();
                tool.clearShapes();
                tool.mode = type;
                tool.strokeColor = -14255890;
                tool.fillColor = 856844517;
                ((Consumer) m_host.messageSink).accept("依次点击两个对角点");
            }

            case 4 ->
            {
                // 撤销上一点：去掉最后一个节点并更新草稿
                ShapeDrawTool tool = m_host.getShapeTool();
                tool.checkAlive();
                // points is a reference to the tool's own list, so removing from it edits the
                // draft in place.
                ArrayList points = tool.points;
                // An empty list skips every change, but the confirmation message is still sent.
                if (!points.isEmpty())
                {
                    points.remove(points.size() - 1);
                    // The drawn draft is disposed after each removal. It is rebuilt by commitShape
                    // from the remaining points, or, once the last point is gone, the first marker
                    // is disposed as well. Example: three points become two and the draft is
                    // redrawn; one point becomes zero and both the draft and the marker are
                    // disposed.
                    ShapeDrawTool.disposeShape(tool.drawing);
                    tool.drawing = null;
                    if (points.isEmpty())
                    {
                        ShapeDrawTool.disposeShape(tool.firstMarker);
                        tool.firstMarker = null;
                    }
                    else
                    {
                        tool.commitShape();
                    }
                }
                ((Consumer) m_host.messageSink).accept("已撤销上一点");
            }

            // Unlike the other drawing branches, this one leaves the mode and points to
            // finishShape and sends no message of its own.
            case 5 ->
                m_host.getShapeTool().finishShape();

            case 6 ->
            {
                // 停止绘制会丢弃未完成草稿，必须显式提醒
                ShapeDrawTool tool = m_host.getShapeTool();
                tool.checkAlive();
                tool.clearShapes();
                // Setting mode NONE after clearShapes leaves the tool with no draft and no active
                // drawing mode.
                tool.mode = AnnotationType.NONE;
                ((Consumer) m_host.messageSink).accept("绘制已停止，未完成草稿已移除");
            }

            case 7 ->
            {
                // 倾斜+旋转视角相机（倾斜 45°，旋转 35°）
                LatLng2 cameraTarget = (LatLng2) ((Supplier) m_host.cameraPoint).get();
                // Builds from the host's current target with zoom 17, tilt 45 and rotation 35, as
                // the branch comment states. It is applied through moveCamera, while the pan
                // branch uses animateCamera with a duration.
                PointAnchor tilted = new PointAnchor(cameraTarget, 17f, 45f, 35f);
                app.camera.ValueFormatter update = new app.camera.ValueFormatter(tilted, null);
                ((MapController) m_host.mapController).moveCamera(update);
                ((Consumer) m_host.messageSink).accept("视角：缩放 17，倾斜 45°，旋转 35°");
            }

            case 8 ->
            {
                // 恢复俯视：缩放 16，倾斜与旋转归零
                LatLng2 cameraTarget = (LatLng2) ((Supplier) m_host.cameraPoint).get();
                // Keeps the current target and resets only zoom to 16 and tilt and rotation to 0.
                PointAnchor reset = new PointAnchor(cameraTarget, 16f, 0f, 0f);
                app.camera.ValueFormatter update = new app.camera.ValueFormatter(reset, null);
                ((MapController) m_host.mapController).moveCamera(update);
                ((Consumer) m_host.messageSink).accept("已恢复俯视");
            }

            case 9 ->
            {
                // 动画平移：相机中心偏移 +100px
                if (Float.isInfinite(100.0F) || Float.isNaN(100.0F) || Float.isInfinite(0.0F) || Float.isNaN(0.0F))
                {
                    throw new IllegalArgumentException("Invalid pixel offset");
                }
                // No target camera is given; only a pixel offset of 100 on x and 0 on y is set,
                // and the update is animated with 350L as the duration argument and no callback.
                app.camera.ValueFormatter update = new app.camera.ValueFormatter(null, null);
                update.offsetX = 100.0F;
                update.offsetY = 0.0F;
                ((MapController) m_host.mapController).animateCamera(update, 350L, null);
                ((Consumer) m_host.messageSink).accept("已平移 100 像素");
            }

            case 10 ->
            {
                // 手势锁定 / 恢复：每次切换为当前状态的反面
                MapController mapController = (MapController) m_host.mapController;
                mapController.checkMainThread();
                MapControls controls = mapController.controls;
                ((MapController) controls.controllerRef).checkMainThread();
                UiSettings settings = (UiSettings) controls.settingsRef;
                // Example: scroll enabled gives enableGestures false, so
                // setAllGesturesEnabled(false) locks every gesture and the lock message is shown.
                boolean enableGestures = !settings.isScrollGesturesEnabled();

                mapController.checkMainThread();
                ((MapController) controls.controllerRef).checkMainThread();
                settings.setAllGesturesEnabled(enableGestures);
                ((Consumer) m_host.messageSink).accept(enableGestures ? "手势已恢复" : "手势已锁定，再次点击恢复");
            }

            case 11 ->
                m_host.showMenu(
                    "绘制：单击加点，可拖动地图",
                    new String[]{
                        "画点", "画折线", "画多边形",
                        "画圆（两点）", "画矩形（两点）",
                        "撤销上一点", "完成线 / 多边形", "停止绘制"
                    },
                    m_host.getDrawState());

            case 12 ->
            {
                // 显示 / 隐藏地图控件
                MapController mapController = (MapController) m_host.mapController;
                mapController.checkMainThread();
                MapControls controls = mapController.controls;
                ((MapController) controls.controllerRef).checkMainThread();
                // The text container's visibility decides the new state: anything other than
                // VISIBLE, including INVISIBLE, counts as hidden and leads to showing. Compass and
                // scale bar then follow the same flag.
                boolean showControls = ((View) controls.textContainer).getVisibility() != View.VISIBLE;

                // Controls, compass and scale bar are updated in that order, with a thread check
                // on the controls' controller before each of the last two.
                controls.apply(showControls);
                MapController controlsOwner = (MapController) controls.controllerRef;
                controlsOwner.checkMainThread();
                ((UiSettings) controls.settingsRef).setCompassEnabled(showControls);
                controlsOwner.checkMainThread();
                ((View) controls.scaleBar).setVisibility(showControls ? View.VISIBLE : View.GONE);
                ((Consumer) m_host.messageSink).accept(showControls ? "控件已显示" : "控件已隐藏");
            }

            case 13 ->
            {
                // 合成热力图：演示数据集 → 热力图需要的 WeightedLatLng，再叠加为可见瓦片图层
                ArrayList<LatLng2> mPoints = m_host.getPoints();
                ColorGradient gradient = HeatmapTileProvider.DEFAULT_GRADIENT;
                ArrayList<WeightedLatLng> weighted = new ArrayList<>();
                for (LatLng2 demoPoint : mPoints)
                {
                    weighted.add(new WeightedLatLng(demoPoint));
                }
                HeatmapTileProvider heatmap = new HeatmapTileProvider();
                // The provider receives an unmodifiable view of a fresh copy, so later changes to
                // weighted do not reach dataPoints.
                ArrayList<WeightedLatLng> data = new ArrayList<>(weighted);
                for (WeightedLatLng item : data)
                {
                    Objects.requireNonNull(item);
                }
                heatmap.dataPoints = Collections.unmodifiableList(data);
                heatmap.radius = 25;
                heatmap.opacity = 0.6;
                heatmap.gradient = gradient;
                MapController mapController = (MapController) m_host.mapController;
                // The heatmap reaches the map through a LocalRecordStore whose target is the
                // provider. The TileLoader is added to cameraTrackers before the first
                // updateTiles, and each press adds another loader.
                LocalRecordStore heatmapSource = new LocalRecordStore(21);
                heatmapSource.target = heatmap;
                mapController.checkMainThread();
                TileLoader layer = new TileLoader
                (
                    mapController, mapController.map, heatmapSource
                );
                mapController.cameraTrackers.add(layer);
                layer.updateTiles();
                ((Consumer) m_host.messageSink).accept("已添加合成热力图：200 点");
            }

            case 14 ->
            {
                // 添加 200 点聚合
                ArrayList<ItemHolder> holders = new ArrayList<>();
                ArrayList<LatLng2> mPoints = m_host.getPoints();
                for (LatLng2 demoPoint : mPoints)
                {
                    holders.add(new ItemHolder(demoPoint));
                }
                ClusterManager clusterManager = new ClusterManager
                (
                    (MapController) m_host.mapController, holders, (MainActivity) m_host.activity
                );
                // The listener is attached only after the thread check and the destroyed check. A
                // manager that is already destroyed makes the branch throw before it sets the
                // listener or sends a message.
                CallbackDispatcher listener = new CallbackDispatcher(2, m_host);
                clusterManager.map.checkMainThread();
                if (clusterManager.destroyed)
                {
                    throw new IllegalStateException("Cluster overlay destroyed");
                }
                clusterManager.listener = listener;
                ((Consumer) m_host.messageSink).accept("已添加 200 个聚合点，点击圆点查看数量");
            }

            case 15 ->
            {
                // 添加坐标网格瓦片：本地合成演示源
                LocalRecordStore gridSource = new LocalRecordStore(21);
                gridSource.target = new DataSetting(1);
                MapController mapController = (MapController) m_host.mapController;
                mapController.checkMainThread();
                TileLoader layer = new TileLoader
                (
                    mapController, mapController.map, gridSource
                );
                mapController.cameraTrackers.add(layer);
                layer.updateTiles();
                ((Consumer) m_host.messageSink).accept("TileProvider 已叠加离线合成网格，不代表卫星影像");
            }

            // Going by the labels in case 21, false creates an editable polyline and true an
            // editable polygon.
            case 16 ->
                m_host.startEditing(false);

            case 17 ->
                m_host.startEditing(true);

            case 18 ->
            {
                // 在第一条边的中点插入节点
                PointEditor editor = (PointEditor) m_host.editor;
                if (editor == null)
                {
                    throw new IllegalStateException("请先创建可编辑图形");
                }
                editor.checkAlive();
                ArrayList vertices = editor.points();
                // A polygon needs at least one vertex and a polyline at least two, since a
                // polyline has size minus one edges. For a one-vertex polygon, 1 % 1 is 0, so the
                // midpoint of vertex 0 with itself is inserted. Example: polyline A, B, C gets
                // midpoint(A, B) at index 1, giving A, M, B, C.
                if ((editor instanceof PolygonEditor ? vertices.size() : vertices.size() - 1) <= 0)
                {
                    throw new IndexOutOfBoundsException();
                }
                editor.insertPoint(PointEditor.midpoint(
                    (LatLng2) vertices.get(0),
                    (LatLng2) vertices.get(1 % vertices.size())), 1);
            }

            case 19 ->
            {
                // 删除节点，保留图形所需的最少节点数
                PointEditor editor = (PointEditor) m_host.editor;
                if (editor == null)
                {
                    throw new IllegalStateException("请先创建可编辑图形");
                }
                // The index comes from the host's vertexCount, not from the list size. It names
                // the last vertex only while the two agree, and an index outside the list, such as
                // -1 when vertexCount is 0, makes ArrayList.remove throw.
                int index = m_host.vertexCount - 1;
                editor.checkAlive();
                ArrayList vertices = editor.points();
                // A list with editor.kind or fewer entries is refused, so this branch can bring
                // the count down to editor.kind but no lower.
                if (vertices.size() <= editor.kind)
                {
                    throw new IllegalArgumentException("Cannot remove required vertices");
                }
                // The shortened list is written back through setPoints, and then the markers and
                // the count are refreshed.
                vertices.remove(index);
                editor.setPoints(vertices);
                editor.showMarkers();
                editor.updateCount();
            }

            case 20 ->
            {
                m_host.finishEditing();
                ((Consumer) m_host.messageSink).accept("编辑已结束，图形保留");
            }

            case 21 ->
                m_host.showMenu("节点编辑", new String[]{
                    "创建并编辑折线", "创建并编辑多边形",
                    "插入第一条边的中点", "删除末尾节点", "结束编辑"
                }, new Runnable[]{
                    new MenuAction(m_host, 16),
                    new MenuAction(m_host, 17),
                    new MenuAction(m_host, 18),
                    new MenuAction(m_host, 19),
                    new MenuAction(m_host, 20)
                });

            case 22 ->
                m_host.showMenu("数据图层（合成演示数据）", new String[]{
                    "添加热力图", "添加 200 点聚合", "添加坐标网格瓦片"
                }, m_host.getLayerState());

            case 23 ->
                m_host.resetView();

            case 24 ->
                m_host.toggleOverlay();

            case 25 ->
            {
                // 截取当前地图快照
                CallbackDispatcher callback = new CallbackDispatcher(2, m_host);
                MapController mapController = (MapController) m_host.mapController;
                mapController.checkMainThread();
                RequestHandler handler = new RequestHandler
                (
                    mapController,
                    2,
                    callback
                );
                mapController.map.snapshot(handler);
            }

            case 26 ->
            {
                // 绘制点
                m_host.finishEditing();
                ShapeDrawTool tool = m_host.getShapeTool();
                // Marker mode sets only the mode, so the tool's colours and width stay as they
                // already were.
                AnnotationType type = AnnotationType.MARKER;
                tool.checkAlive();
                tool.clearShapes();
                tool.mode = type;
                ((Consumer) m_host.messageSink).accept("点击地图添加点");
            }

            // Reached for any action number without its own case, negative ones included. It sets
            // up polyline drawing with width 3.0F and a stroke colour, and no fill colour.
            default ->
            {
                // 绘制折线
                m_host.finishEditing();
                ShapeDrawTool tool = m_host.getShapeTool();
                new ArrayList<>();
                if (Float.isNaN(3.0F) || Float.isInfinite(3.0F))
                {
                    throw new IllegalArgumentException("Width must be positive");
                }
                tool.checkAlive();
                AnnotationType type = AnnotationType.POLYLINE;
                tool.checkAlive();
                tool.clearShapes();
                tool.mode = type;
                tool.strokeColor = -14255890;
                tool.strokeWidth = 3.0F;
                ((Consumer) m_host.messageSink).accept("点击地图添加节点，然后在菜单选择完成");
            }
        }
    }
}
