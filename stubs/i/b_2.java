// Stand-in for androidx.appcompat.view.ActionMode (R8 name i.b_2); its members stand in
// app.actionmode.ModeSession, the name the rest of the code uses.
package i;

import app.actionmode.ModeSession;

public abstract class b_2 extends ModeSession {
}
