// Stand-in for androidx.appcompat.widget.ListPopupWindow (R8 name offline.F0); d_3 is its drop-down
// list, null until the popup is shown.
package offline;

public class F0 {
    public k.t0_2 d_3;
}
