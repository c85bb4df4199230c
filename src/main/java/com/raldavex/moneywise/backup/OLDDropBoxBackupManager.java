/*
 * Declares an empty deprecated class with no fields or methods.
 */
package com.raldavex.moneywise.backup;

@Deprecated
public class OLDDropBoxBackupManager {
}
