package android.support.v7.widget;

import android.content.Context;

/**
 * Not a library class: appcompat's ActionMenuPresenter is package-private, so this public subclass
 * in its package lets the app build standalone action menus (setReserveOverflow, setWidthLimit,
 * setItemLimit, updateMenuView) and hand them to ActionMenuView.setPresenter.
 */
public class PublicActionMenuPresenter extends ActionMenuPresenter {

    public PublicActionMenuPresenter(Context context) {
        super(context);
    }
}
