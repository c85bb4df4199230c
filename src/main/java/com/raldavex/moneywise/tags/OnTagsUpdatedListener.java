package com.raldavex.moneywise.tags;

import java.util.Set;

/** Told the ids of the tags checked in a TagSelectionDialog. */
public interface OnTagsUpdatedListener {

    /**
     * Receives the dialog's own copy of the selection, not the set the dialog was given.
     */
    void onUpdate(Set<Integer> selectedTags);
}
