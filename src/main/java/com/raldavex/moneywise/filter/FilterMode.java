package com.raldavex.moneywise.filter;

/** The tab a FilterDialog is opened from. */
public enum FilterMode {
    GRAPH,
    LIST
}
