package com.raldavex.moneywise.accounts;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.raldavex.moneywise.MoneyWise;
import com.raldavex.moneywise.db.AccountDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * This class is intended to be a central point for getting info about accounts.
 * A reason for that is that the list of accounts are used in several different views in the app.
 * At the same time the balance gets updated relatively often.
 * To make sure that the business logic handles the balance properly all updates of the balance should be done through this manager.
 * It will then update the cache that contains all the account data.
 */
public class AccountManager
{
	/** Cache of the accounts */
	private static List<AccountDO> accounts;
	
	/** Holds info about the last transaction date for an account */
	private static SparseArray<Date> lastTransactionDate;

	/**
	 * Clears the cache and loads from database
	 * @param ctx
	 */
	public static void refresh(Context ctx)
	{
		// A null context leaves the old cache in place, and the call simply does nothing.
		if (ctx == null)
		{
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: AccountManager.refresh");
			return;
		}
		
		AccountDB accountDB = new AccountDB(ctx);

		// Replaces the cache list; the last-transaction dates are refreshed per account with the
		// same DB connection before it is closed.
		accounts = accountDB.getAllAccounts();
		
		for (AccountDO acc : accounts)
		{
			refreshLastTransactionDate(accountDB, acc.getId());
		}
		
		accountDB.close();
	}

	/**
	 * Checks to see if any action has been taken that requires a refresh of data
	 * @param ctx
	 */
	private static void refreshIfNecessary(Context ctx)
	{
		// An empty list also triggers a reload, so with no accounts every call queries the
		// database again.
		if (accounts == null || accounts.isEmpty())
			refresh(ctx);
	}

	/**
	 * Queries the database for the last transaction date for this account.
	 * @param accountDB
	 * @param accountId
	 */
	private static void refreshLastTransactionDate(AccountDB accountDB, int accountId)
	{
		if (lastTransactionDate == null)
			lastTransactionDate = new SparseArray<Date>();
			
		Date lastDate = accountDB.getLastTransactionDate(accountId);
		lastTransactionDate.put(accountId, lastDate);
	}

	public static List<AccountDO> getAllAccounts(Context ctx)
	{
		refreshIfNecessary(ctx);
		// Returns the cached list itself; changes by the caller change the cache.
		return accounts;
	}

	public static Collection<Integer> getAllAccountIds(Context ctx)
	{
		refreshIfNecessary(ctx);
		Collection<Integer> ids = new HashSet<Integer>();
		
		for (AccountDO acc : accounts)
			ids.add(acc.getId());
		
		return ids;
	}

	public static List<String> getAccountNames(Context ctx)
	{
		refreshIfNecessary(ctx);
		List<String> namesList = new ArrayList<String>();
		
		for (AccountDO acc : accounts)
			namesList.add(acc.getName());
		
		return namesList;
	}

	public static AccountDO getAccountFromListIndex(Context ctx, int index)
	{
		refreshIfNecessary(ctx);
		// Index -1 maps to the first account; with no accounts get(0) throws
		// IndexOutOfBoundsException.
		if (index < 0) // May be -1 if the object does not exist (account may have been deleted)
			index = 0;
		
		return accounts.get(index);
	}

	/**
	 * Does not refresh, so the cache must already be loaded; a missing id maps to index 0.
	 */
	public static int getIndexFromAccountId(int accountId)
	{
		int index = 0;
		for (AccountDO acc : accounts)
		{
			if (acc.getId() == accountId)
				return index;
			
			index++;
		}
		
		return 0; // If account was not found, then probably it has been deleted.
	}

	public static AccountDO getAccount(Context ctx, int id)
	{
		refreshIfNecessary(ctx);
		for (AccountDO acc : accounts)
		{
			if (acc.getId() == id)
				return acc;
		}
		
		// Unlike the index lookups, an unknown id throws rather than falling back.
		throw new UnknownAccountException("No account with id=" + id + " found!");
	}

	public static boolean hasOnlyOneAccount(Context ctx)
	{
		refreshIfNecessary(ctx);
		return accounts.size() == 1;
	}

	/**
	 * Recalculates the balance of every account.
	 */
	public static void updateBalanceForAllAccounts(Context ctx)
	{
		for (AccountDO acc : getAllAccounts(ctx))
			updateBalance(ctx, acc.getId());
	}

	/**
	 * The balance and end-of-month balance are written before reading the account back, so the
	 * cache gets the new figures.
	 */
	public static void updateBalance(Context ctx, int accountId)
	{
		AccountDB accountDB = new AccountDB(ctx);
		accountDB.updateAccountBalance(accountId);
		accountDB.updateEndOfMonthBalance(accountId);
		refreshLastTransactionDate(accountDB, accountId);
		AccountDO account = accountDB.getAccount(accountId);
		accountDB.close();

		updateCache(ctx, account);
	}

	public static float getTotalBalance(Context ctx)
	{
		refreshIfNecessary(ctx);
		// Summed as double, cast to float only at the end.
		double totBal = 0;
		
		for (AccountDO acc : accounts)
		{
			if (acc.includeInTotalBalance())
				totBal += acc.getBalance();
		}
		
		return (float)totBal;
	}

	public static float getTotalPendingBalance(Context ctx)
	{
		refreshIfNecessary(ctx);
		double totBal = 0;
		
		for (AccountDO acc : accounts)
		{
			if (acc.includeInTotalBalance())
				totBal += acc.getPendingBalance();
		}

		return (float)totBal;
	}

	public static void updateIngoingBalanceWithLatestBalanceSetter(Context ctx, int accountId)
	{
		AccountDB accountDB = new AccountDB(ctx);
		accountDB.updateIngoingBalanceWithLatestBalanceSetter(accountId);
		accountDB.close();
		
		refresh(ctx);
	}

	/**
	 * Updates the cache with the value in accountToUpdate
	 * @param accountToUpdate The account to replace the matching id in the list.
	 */
	private static void updateCache(Context ctx, AccountDO accountToUpdate)
	{
		// A cache that was never loaded is filled from the database, which already holds the
		// update.
		if (accounts == null)
			refresh(ctx);
		else
		{
			// An id not in the cache is not added.
			for (int i = 0; i < accounts.size(); i++)
			{
				if (accounts.get(i).getId() == accountToUpdate.getId())
				{
					accounts.set(i, accountToUpdate);
					break;
				}
			}
		}
	}

	/**
	 * Gets the date and time of the last transaction for the account
	 * @param accountId Id of the account
	 * @return java.util.Date object set at the date and time when the last transaction for this account was completed.
	 */
	public static Date getLastTransactionDate(int accountId)
	{
		// Null if the account has no transactions or the dates were never loaded; throws
		// NullPointerException if no refresh has run yet.
		return lastTransactionDate.get(accountId);
	}
}
