/*
 * Wraps one LatLng2 point; the cluster menu action builds one for each demo point.
 */
package app.examples.menu;

import app.geo2.LatLng2;

public final class ItemHolder
{
    public final LatLng2 item;

    public ItemHolder
    (
        LatLng2 clusterItem
    )
    {
        item = clusterItem;
    }
}
