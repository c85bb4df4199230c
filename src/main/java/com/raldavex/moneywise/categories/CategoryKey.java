/*
 * Value type for a category id: equality and hash use only the id, so separate instances with the
 * same id match in indexOf and in hash collections, and the two constants are compared by id.
 */
package com.raldavex.moneywise.categories;

/** Identifies a category by its database id; -1 is uncategorized and -2 a split category. */
public class CategoryKey {

    public static final CategoryKey UNCATEGORIZED = new CategoryKey(-1);
    public static final CategoryKey SPLIT_CATEGORY = new CategoryKey(-2);

    private final int id;

    public CategoryKey(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isUncategorized() {
        return id == UNCATEGORIZED.id;
    }

    public boolean isSplitCategory() {
        return id == SPLIT_CATEGORY.id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CategoryKey && ((CategoryKey) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
