// Stand-in for androidx.appcompat.widget.ActionMenuPresenter (R8 name k.l_2); l() is
// showOverflowMenu. This stand-in has no overflow items, so there is no menu to show.
package k;

public class l_2 {
    public boolean l() {
        return false;
    }
}
