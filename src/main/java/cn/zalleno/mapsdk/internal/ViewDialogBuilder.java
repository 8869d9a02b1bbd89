/*
 * Extends AlertDialog.Builder so a custom view is set again with zero spacing, the dialog is
 * styled as a wrap-content bottom dialog, and a show listener bound to the owner context runs when
 * it appears.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** AlertDialog builder that attaches its custom view without padding. */
public final class ViewDialogBuilder extends AlertDialog.Builder {
  public final Context ownerContext;
  public View customView;

  public ViewDialogBuilder(Context context, Context ownerContext) {
    super(context);
    this.ownerContext = ownerContext;
  }

  @Override
  public final AlertDialog.Builder setView(View view) {
    // Kept so create can set the view again with zero spacing.
    customView = view;
    super.setView(view);
    return this;
  }

  @Override
  public final AlertDialog create() {
    AlertDialog dialog = super.create();
    View view = customView;
    if (view != null) {
      dialog.setView(view, 0, 0, 0, 0);
    }
    MapUtils.setupBottomDialog(dialog, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.setOnShowListener(
        new app.navigation2.DialogShowListener(dialog, ownerContext));
    return dialog;
  }
}
