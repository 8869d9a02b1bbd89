// Stand-in for androidx.appcompat.view.SupportMenuInflater (R8 name i.i_2): a menu inflater for the
// given context.
package i;

import android.content.Context;
import android.view.MenuInflater;

public class i_2 extends MenuInflater {
    public i_2(Context context) {
        super(context);
    }
}
