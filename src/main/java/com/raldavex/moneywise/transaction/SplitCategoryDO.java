package com.raldavex.moneywise.transaction;

import com.raldavex.moneywise.categories.CategoryKey;

/**
 * One part of a split transaction: a category and its signed amount. Identity equality on
 * purpose, so two equal parts in one Set stay two parts.
 */
public class SplitCategoryDO {

    private final CategoryKey category;
    private final float amount;

    public SplitCategoryDO(CategoryKey category, float amount) {
        this.category = category;
        // The amount is not checked: zero and either sign are kept as given.
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    public CategoryKey getCategory() {
        return category;
    }
}
