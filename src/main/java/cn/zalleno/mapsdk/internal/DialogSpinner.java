/*
 * Replaces the spinner's dropdown with a single-choice dialog built in the owner context.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.widget.Spinner;

public final class DialogSpinner extends Spinner {
  public final Context ownerContext;

  public DialogSpinner(Context context, Context ownerContext) {
    super(context);
    this.ownerContext = ownerContext;
  }

  @Override
  public final boolean performClick() {
    // Returns false and shows nothing when disabled or without an adapter. Items are listed as
    // their String.valueOf text, the current selection is prechecked, and picks go to
    // DialogClickHandler code 7 bound to this spinner.
    if (!isEnabled() || getAdapter() == null) {
      return false;
    }
    int count = getAdapter().getCount();
    String[] options = new String[count];
    for (int i = 0; i < count; i++) {
      options[i] = String.valueOf(getAdapter().getItem(i));
    }
    new ViewDialogBuilder(ownerContext, ownerContext)
        .setTitle(getContentDescription())
        .setSingleChoiceItems(
            options,
            getSelectedItemPosition(),
            new app.examples.menu.DialogClickHandler(
                7, this))
        .setNegativeButton(MapRouteUtils.localize(ownerContext, "取消"), null)
        .show();
    return true;
  }
}
