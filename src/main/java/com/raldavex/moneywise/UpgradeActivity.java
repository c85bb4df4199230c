/*
 * Shows upgrade text from an HTML asset above a single button with two modes. In upgrade mode, a
 * press makes a local backup, first requesting write-storage permission if needed. If the backup
 * succeeds, it opens the store listing and switches the button to close mode, where a press
 * finishes the activity. The mode lives in showUpgradeBtn and survives recreation through the
 * saved instance state.
 */
package com.raldavex.moneywise;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.raldavex.moneywise.backup.LocalBackupManager;
import com.raldavex.moneywise.util.HtmlUtil;

public class UpgradeActivity extends AppCompatActivity implements View.OnClickListener
{

	private static final String TAG = "UpgradeActivity";
	/**
	 * Request code checked in onRequestPermissionsResult to resume the upgrade once storage
	 * permission is granted.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_SAVE_BACKUP_BEFORE_UPGRADE = 1;
	private Button upgradeBtn;
	private static final String KEY_SHOW_UPGRADE_BTN = "showUpgradeBtn";

	/**
	 * true: the button reads "upgrade" and runs doUpgrade; false: it reads "close" and finishes.
	 */
	private boolean showUpgradeBtn = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_activity);
		setTitle(R.string.upgrade);

		// Restored before setupView so the button label matches the mode saved before rotation.
		if (savedInstanceState != null)
			showUpgradeBtn = savedInstanceState.getBoolean(KEY_SHOW_UPGRADE_BTN);

		setupView();
	}

	public static Intent buildRequestIntent(Context c)
	{
		return new Intent(c, UpgradeActivity.class);
	}

	private void setupView()
	{
		upgradeBtn = findViewById(R.id.upgrade_btn);
		upgradeBtn.setOnClickListener(this);

		injectHtml();

		setupUpgradeBtn();
	}

	private void setupUpgradeBtn()
	{
		upgradeBtn.setText(showUpgradeBtn ? R.string.upgrade : R.string.close);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_SHOW_UPGRADE_BTN, showUpgradeBtn);
	}

	private void injectHtml()
	{
		String html = HtmlUtil.getAsset(this, "upgrade.html");
		Spanned spanned = Html.fromHtml(html);
		TextView textView = findViewById(R.id.upgrade_html);
		textView.setText(spanned, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.upgrade_btn)
		{
			if (showUpgradeBtn)
				doUpgrade();
			else
				finish();
		}
	}

	private void doUpgrade()
	{
		if(PermissionsHelper.verifyHasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			doUpgradeWithPermission();
		}
		else
		{
			// Asynchronous; the answer arrives in onRequestPermissionsResult, which calls
			// doUpgradeWithPermission when granted.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE_SAVE_BACKUP_BEFORE_UPGRADE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is read, since exactly one permission is requested.
		if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			Log.i(TAG, "Permission: " + permissions[0] + " was granted");
			if(requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_SAVE_BACKUP_BEFORE_UPGRADE)
			{
				doUpgradeWithPermission();
			}
		}
		else
		{
			Log.i(TAG, "Permission: " + permissions[0] + " was denied!");
		}
	}

	private void doUpgradeWithPermission()
	{
		LocalBackupManager localBackupManager = new LocalBackupManager(this);
		// If the backup reports failure, the store is not opened and the button stays in upgrade
		// mode so the user can try again.
		boolean backedUp = localBackupManager.backupWithResponse(null);

		if (backedUp)
		{
			goToAppStore();
			showUpgradeBtn = false;
			setupUpgradeBtn();
		}
	}

	private void goToAppStore()
	{
		// If no app handles this URI, the exception is caught and logged, and the button still
		// switches to close mode.
		Uri uri = Uri.parse("market://details?id=com.raldavex.moneywise");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e)
		{
			Log.w(TAG, "No app opens " + uri, e);
		}
	}
}
