/*
 * Reports camera zoom to the host. Each onShapeAdded call sends a text line with the anchor's zoom
 * to the host's message sink, and onShapeRemoved does nothing.
 */
package app.examples.menu;

import app.map.PolygonListener;
import app.geo2.PointAnchor;
import app.offline.ClusterLog;

import java.util.function.Consumer;

public final class CameraListener implements PolygonListener
{
    public final ClusterLog m_host;

    public CameraListener
    (
       	final ClusterLog host
    )
    {
        m_host = host;
    }
    @Override
    public void onShapeAdded
    (
        final PointAnchor anchor
    )
    {
        ((Consumer) m_host.messageSink).accept("视角改变：zoom=" + anchor.zoom);
    }
    @Override
    public void onShapeRemoved
    (
        final PointAnchor anchor
    )
    {
    }
}
