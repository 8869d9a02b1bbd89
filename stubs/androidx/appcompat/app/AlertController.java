// Stand-in for androidx.appcompat.app.AlertController (AndroidX AppCompat); only its list view
// class is used: the list that an alert dialog inflates for its items.
package androidx.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AlertController {
    public static class RecycleListView extends ListView {
        public RecycleListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
