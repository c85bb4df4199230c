/*
 * Runs the main activity's startup checks from its lifecycle callbacks. On create, it records the
 * installed version code in the key-value store. On a first run with an empty database, while the
 * free edition is installed, it offers to restore that edition's most recent local backup. On each
 * resume it resets a register form opened for editing, posts due recurring transactions and
 * recalculates every account balance, and in the free edition warns when the paid edition is also
 * installed. All steps share the activity passed to the constructor.
 */
package com.raldavex.moneywise;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.backup.LocalBackupManager;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.db.KeyValueDB;
import com.raldavex.moneywise.recurring.RecurringManager;
import com.raldavex.moneywise.util.Util;

class StartupEventHandler
{
	/**
	 * Built once in the constructor, so every resume reuses the same manager.
	 */
	private RecurringManager recurringManager;

	private Activity ctx;
	
	/** Skips doing the "doingOnStart()" logic, should be reset after each "doingOnStart" call */
	public static boolean skipNextOnStartEvent;

	StartupEventHandler(Activity ctx)
	{
		this.ctx = ctx;
		this.recurringManager = new RecurringManager(ctx);
	}

	public void doingOnCreate()
	{
		handleNewVersionEvent();
	}

	public void doingOnStart()
	{
		// The flag is only cleared here; doingOnStart does no other work either way.
		if (skipNextOnStartEvent)
			skipNextOnStartEvent = false;
	}

	public void doingOnResume()
	{
		switchToCorrectTab();
		// Runs on every resume, so recurring items that fell due while the activity was away are
		// posted and balances recalculated each time it returns.
		checkForRecurringTransactions();

		if (AppType.isFree())
		{
			// If the paid edition's package is found, the warning is shown again on every resume
			// while both are installed.
			if (isProVersionInstalled())
				showStartingTheWrongAppAlert();
		}
	}

	private void handleNewVersionEvent()
	{
		boolean isNewVersion = true;
		String versionAsString = null;
		KeyValueDB db = new KeyValueDB(ctx);

		versionAsString = db.getKeyValue("last_updated_version");
		db.close();

		// A missing key means no version was ever recorded; isNewVersion stays true so the current
		// code is stored below.
		if (versionAsString == null)
		{
			// No version in the db, probably downloading for the first time
			// But if it's possible that the user has been using the free version
			// and has now installed the PRO version
			if (isPossibleUpgradeFromFreeToPaid())
				tryToRestoreBackupFromFreeToPaid();
		}
		else
		{
			int lastUpdatedVersion = Integer.parseInt(versionAsString);
			// Example: stored "41" with version code 42 gives 41 < 42, so "42" is written; stored
			// "42" leaves the store untouched.
			if (lastUpdatedVersion >= Util.getVersionCode(ctx))
				isNewVersion = false;
		}

		if (isNewVersion)
		{
			KeyValueDB db2 = new KeyValueDB(ctx);
			String version = String.valueOf(Util.getVersionCode(ctx));
			db2.addOrUpdateKeyValue("last_updated_version", version);
			db2.close();
		}
	}

	private boolean isPossibleUpgradeFromFreeToPaid()
	{
		// Returns false when the package name contains "free" after its first character, so only
		// the paid edition can offer the restore.
		if (MoneyWise.class.getPackage().getName().indexOf("free") > 0)
			return false;

		DataBase db = new DataBase(ctx);
		int numberOfTransactions = db.getNumberOfTransactions();
		db.close();

		// Any existing transaction means the paid edition is already in use, so no restore is
		// offered.
		if (numberOfTransactions > 0)
			return false;

		if (isFreeVersionInstalled() == false)
			return false;

		return true;
	}

	private void tryToRestoreBackupFromFreeToPaid()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		alertDialogBuilder.setTitle(R.string.upgrading_question_mark);
		alertDialogBuilder.setMessage(R.string.need_access_to_check_for_existing_database);
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Request code 104; when permission is not yet granted, a request is started and
				// no restore happens on this click.
				if(PermissionsHelper.verifyHasPermissionOrRequest(ctx, 104, Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					LocalBackupManager backupMngr = new LocalBackupManager(ctx);
					backupMngr.restoreTheMostRecentBackup();
				}
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void switchToCorrectTab()
	{
		// Only when a transaction was opened for editing (idToEdit above zero) and a register
		// fragment instance exists; clearing and re-running onResume redraws the form.
		if (RegisterFragment.idToEdit > 0 && RegisterFragment.hasActiveInstance())
		{
			RegisterFragment.instance.clearForm();
			RegisterFragment.instance.onResume();
		}
	}

	/**
	 * Checks to see if there is any recurring Transactions or Transfers to process.
	 */
	private void checkForRecurringTransactions()
	{
		final ProgressDialog dialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.please_wait));
		Log.d(MoneyWise.TAG, "Processing recurring transactions and recalculating balance.");
		// Recurring items are posted before balances are recalculated so the new transactions
		// count toward them.
		recurringManager.checkForRecurringTransactions();

		AccountManager.updateBalanceForAllAccounts(ctx);
		dialog.cancel();
	}

	private boolean isProVersionInstalled()
	{
		boolean installed = false;
		PackageManager pm = ctx.getPackageManager();
		try
		{
			// getApplicationInfo throws NameNotFoundException for a missing package, which leaves
			// installed false.
			pm.getApplicationInfo("com.raldavex.moneywise", 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e1)
		{
		}
		return installed;
	}

	private boolean isFreeVersionInstalled()
	{
		boolean installed = false;
		PackageManager pm = ctx.getPackageManager();
		try
		{
			pm.getApplicationInfo("com.raldavex.moneywise_free", 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e1)
		{
		}
		return installed;
	}

	private void showStartingTheWrongAppAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.starting_the_wrong_app_notifyer).setCancelable(true)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
			{
				// Empty listener; pressing the button only dismisses the dialog.
				public void onClick(DialogInterface dialog, int id) {}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
