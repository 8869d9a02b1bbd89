// Stand-in for androidx.appcompat.widget.DropDownListView (R8 name k.t0_2): the list of a popup;
// setListSelectionHidden records whether the selection is hidden and redraws.
package k;

import android.content.Context;
import android.widget.ListView;

public class t0_2 extends ListView {
    public boolean listSelectionHidden;

    public t0_2(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        this.listSelectionHidden = hidden;
        invalidate();
    }
}
