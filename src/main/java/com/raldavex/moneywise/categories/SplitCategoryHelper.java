/*
 * Builds one line of text from a transaction's split parts. Each part is written as its category
 * name, a space and its formatted amount, and the parts are joined with the caller's separator.
 */
package com.raldavex.moneywise.categories;

import android.content.Context;

import com.raldavex.moneywise.transaction.SplitCategoryDO;
import com.raldavex.moneywise.util.CurrencyUtil;

import java.util.Currency;
import java.util.List;

/** Text forms of split categories. */
public class SplitCategoryHelper {

    /** E.g. "Food -$30.00, Rent -$20.00" with the separator ", " (signed amounts, as stored) */
    public static String prettyPrintSplitCategories(Context ctx, List<SplitCategoryDO> parts, Currency currency,
                                                    String separator) {
        StringBuilder buf = new StringBuilder();
        for (SplitCategoryDO part : parts) {
            // The separator goes before every part except the first, so an empty list gives "" and
            // a single part gives no separator.
            if (buf.length() > 0)
                buf.append(separator);
            // The names come from CategoryManager's cache, so the first call may read the
            // categories table.
            buf.append(CategoryManager.getCategoryName(ctx, part.getCategory())).append(' ')
                    .append(CurrencyUtil.formatAmount(ctx, part.getAmount(), currency));
        }
        return buf.toString();
    }
}
