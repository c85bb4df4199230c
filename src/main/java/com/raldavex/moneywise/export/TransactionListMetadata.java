package com.raldavex.moneywise.export;

import android.content.Context;

import com.raldavex.moneywise.db.SplitCategoryDB;
import com.raldavex.moneywise.transaction.SplitCategoryDO;
import com.raldavex.moneywise.transaction.TransactionDO;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What an export needs to know about the whole list before writing it: whether it mixes
 * currencies, and the parts of its split transactions.
 */
public class TransactionListMetadata {

    private final boolean multipleCurrencies;
    private final Map<Long, List<SplitCategoryDO>> splitCategories = new HashMap<>();

    /**
     * Runs one split-parts query per split transaction in the list.
     */
    public TransactionListMetadata(Context ctx, List<TransactionDO> transactions) {
        Set<String> currencies = new HashSet<>();
        SplitCategoryDB db = new SplitCategoryDB(ctx);
        for (TransactionDO transaction : transactions) {
            currencies.add(transaction.getCurrencyCode());
            if (transaction.getCategory().isSplitCategory())
                splitCategories.put(transaction.getId(), db.getSplitCategoriesForTransaction(transaction.getId()));
        }
        db.close();
        // An empty list has no currencies, so it counts as single-currency.
        multipleCurrencies = currencies.size() > 1;
    }

    public boolean hasMultipleCurrencies() {
        return multipleCurrencies;
    }

    public boolean hasSplitCategories() {
        return !splitCategories.isEmpty();
    }

    /** @return the parts of the split transaction, empty for any other */
    public List<SplitCategoryDO> getSplitCategories(long transactionId) {
        List<SplitCategoryDO> parts = splitCategories.get(transactionId);
        // The empty list is immutable, so callers must not add to it.
        return parts != null ? parts : Collections.<SplitCategoryDO>emptyList();
    }
}
