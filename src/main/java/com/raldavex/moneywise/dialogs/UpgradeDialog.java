/*
 * Builds a cancelable dialog whose body is the HTML asset upgrade.html and whose three buttons run
 * a local backup, open the market listing, or close. onCreate must inflate the layout before
 * finding the views, and injectHtml relies on htmlField being set there. onClick routes by view
 * id, and the market case falls into the close case, so the dialog is dismissed even when no app
 * handles the link.
 */
package com.raldavex.moneywise.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raldavex.moneywise.MoneyWise;
import com.raldavex.moneywise.PermissionsHelper;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.backup.LocalBackupManager;
import com.raldavex.moneywise.util.HtmlUtil;

/**
 * Shows upgrade options.
 */
public class UpgradeDialog extends Dialog implements View.OnClickListener {
	private Context ctx;
	private TextView htmlField;
	private Button backupBtn, marketBtn, closeBtn;
	
	public UpgradeDialog(Context context) {
		super(context);
		ctx = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The left-icon feature must be requested before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.upgrade);
		setTitle(R.string.upgrade);
		setFeatureDrawableResource(
				Window.FEATURE_LEFT_ICON, R.drawable.icon);
		setCancelable(true);

		// init views
		htmlField = findViewById(R.id.upgrade_html);
		backupBtn = findViewById(R.id.upgrade_backup_btn);
		marketBtn = findViewById(R.id.upgrade_market_btn);
		closeBtn = findViewById(R.id.upgrade_close_btn);
		
		// listen for clicks 
		backupBtn.setOnClickListener(this);
		marketBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		
		//inject HTML content
		injectHtml();
		
		// prepend numbers to button text
		backupBtn.setText("1. " + backupBtn.getText());
		marketBtn.setText("2. " + marketBtn.getText());
	}
	
	private void injectHtml() {
        htmlField.setText(Html.fromHtml(
        		HtmlUtil.getAsset(ctx, "upgrade.html")), TextView.BufferType.SPANNABLE);
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.upgrade_backup_btn:
				backupClicked();
				break;
			case R.id.upgrade_market_btn:
				// Opens the market app's page for this package, where an app handles the market scheme
				Uri uri = Uri.parse(
						"market://details?id=com.raldavex.moneywise");
				try {
					ctx.startActivity(new Intent(
							android.content.Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					// A missing handler is logged rather than thrown, so the dialog still closes.
					Log.w(MoneyWise.TAG, "No app opens " + uri, e);
				}
				// falls through to close the dialog
			case R.id.upgrade_close_btn:
				dismiss();
				break;
		}
	}
	
	/**
	 * When the check returns false, no backup starts here; 102 is the request code passed along
	 * with WRITE_EXTERNAL_STORAGE.
	 */
	private void backupClicked() {
		if(new PermissionsHelper(ctx).verifyHasPermissionOrRequest(
				102,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
		new LocalBackupManager(ctx).backup(null);
	}
}
