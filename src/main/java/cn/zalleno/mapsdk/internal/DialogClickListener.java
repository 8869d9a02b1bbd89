/*
 * Handles the two buttons of a POI edit dialog. Code 0 drops the loaded data and conflict flag and
 * then reloads the POI. Any other code calls saveOrDelete with true.
 */
package cn.zalleno.mapsdk.internal;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int action;
  public final PoiEditDialog owner;

  public DialogClickListener(PoiEditDialog owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface d, int which) {
    switch (action) {
      case 0:
        owner.poiData = null;
        owner.hasConflict = false;
        owner.loadPoi();
        return;
      default:
        owner.saveOrDelete(true);
        return;
    }
  }
}
