/*
 * Callback interface whose single method receives one file name as a string.
 */
package com.raldavex.moneywise.backup;

public interface OnFileSelectedListener {
    public void onFileSelected(String fileName);
}
