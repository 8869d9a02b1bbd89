/*
 * Handles two buttons for the PoiEditDialog owner, chosen by kind. Kind 0 is the main action and
 * is routed by the owner's login, conflict and load state. Any other kind opens a delete
 * confirmation. Both confirmation dialogs are stored in owner.dialog, and their positive buttons
 * pass the owner to DialogClickListener with kind 0 or 1.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public final class DialogClickListener2 implements View.OnClickListener {
    public final int kind;
    public final PoiEditDialog owner;
    public final Context context;

    public DialogClickListener2(PoiEditDialog owner, Context context, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View ignored) {
        switch (kind) {
            case 0:
                // Order matters, as in the button label: a login request just closes, and a
                // pending conflict asks about reloading before anything is submitted. Only after
                // that does poiData choose between retrying the load and saving.
                if (owner.needsLogin) {
                    // 仅访问共享偏好，结果未使用。
                    SharedPreferences preferences = CollectionSession.loginPrefs;
                    // Closes editDialog without loading or saving anything.
                    owner.editDialog.dismiss();
                } else if (owner.hasConflict) {
                    // Nothing changes until the positive button runs DialogClickListener kind 0,
                    // and the negative button gets no listener.
                    owner.dialog = new ViewDialogBuilder(context, context)
                            .setMessage(MapRouteUtils.localize(owner.context, "重新读取最新资料？当前未保存的输入会被替换。"))
                            .setPositiveButton(MapRouteUtils.localize(owner.context, "重新读取"), new DialogClickListener(owner, 0))
                            .setNegativeButton(MapRouteUtils.localize(owner.context, "取消"), null).show();
                } else if (owner.poiData == null) {
                    owner.loadPoi();
                } else {
                    owner.saveOrDelete(false);
                }
                return;
            default:
                // When no data is loaded, the owner is busy or a conflict is pending, the click
                // does nothing and shows nothing.
                if (owner.poiData != null && !owner.busy && !owner.hasConflict) {
                    owner.dialog = new ViewDialogBuilder(context, context)
                            .setTitle(MapRouteUtils.localize(owner.context, "删除地点"))
                            .setMessage(MapRouteUtils.localize(owner.context, "确认删除地点：") + owner.poiData.optString("name")
                                    + "？\n" + MapRouteUtils.localize(owner.context, "删除后将随下一次地图发布同步。"))
                            .setPositiveButton(MapRouteUtils.localize(owner.context, "确认删除"), new DialogClickListener(owner, 1))
                            .setNegativeButton(MapRouteUtils.localize(owner.context, "取消"), null).show();
                }
                return;
        }
    }
}
