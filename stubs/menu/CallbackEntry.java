// Stand-in for androidx.appcompat.view.menu.CascadingMenuPopup.CascadingMenuInfo (renamed
// menu.CallbackEntry): one menu shown by a cascading popup.
package menu;

public final class CallbackEntry {
    public MenuHandler menu;
}
