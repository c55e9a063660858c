/*
 * Label filter whose action bar title is a localized template with the label's name put in place
 * of "${LABEL}".
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.util.JavaUtils;
import com.gallavio.util.StringUtil;

public class ViewLabelFilter extends AndroidViewFilter<Label> {

    public ViewLabelFilter(Label filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.LABEL;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        String title = localization.getLanguage("actionbar_items_filtered_with_label");
        String label = JavaUtils.supplyOrDefault(() -> filter.getName(), "");

        // A null or empty name, including the empty fallback from supplyOrDefault, gives an empty
        // title rather than a template with the placeholder left in.
        if (StringUtil.isNotNullNorEmpty(label)) {
            return StringUtil.replaceAll(title, "${LABEL}", label);
        } else {
            return "";
        }
    }
}
