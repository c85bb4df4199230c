package com.raldavex.moneywise.accounts;

/**
 * Thrown by AccountManager.getAccount for an account id that is not stored.
 */
public class UnknownAccountException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public UnknownAccountException(String message) {
        super(message);
    }
}
