/*
 * Shows each received string in the collection page's status text after passing it through the
 * page's localize; both index values do the same thing.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.Consumer;

public final class TextConsumer implements Consumer {
    public final CollectionPageView owner;
    public final int index;

    public TextConsumer(CollectionPageView owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public void accept(Object object) {
        int kind = this.index;
        // The input must be a String, or this cast fails.
        String string = (String) object;
        switch (kind) {
            case 0: {
                this.owner.statusText.setText(this.owner.localize(string));
                break;
            }
            default: {
                this.owner.statusText.setText(this.owner.localize(string));
            }
        }
    }
}
