// Stand-in for androidx.emoji2.viewsintegration.EmojiTextViewHelper (renamed widget.TextViewHelper):
// the emoji support of one TextView. Without the emoji font the text view keeps its own handling.
package widget;

import android.widget.TextView;

public final class TextViewHelper {
    public final TextView textView;

    public TextViewHelper(TextView textView) {
        this.textView = textView;
    }
}
