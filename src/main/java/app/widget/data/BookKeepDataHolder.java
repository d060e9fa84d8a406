/*
 * Immutable wrapper holding one IBookKeepData reference, set in the constructor and returned by
 * the getter.
 */
package app.widget.data;

import com.vivo.wallet.appwidget.bean.IBookKeepData;

public class BookKeepDataHolder {

    private final IBookKeepData bookKeepData;

    public BookKeepDataHolder(IBookKeepData bookKeepData) {
        this.bookKeepData = bookKeepData;
    }

    public IBookKeepData getBookKeepData() {
        return bookKeepData;
    }
}
