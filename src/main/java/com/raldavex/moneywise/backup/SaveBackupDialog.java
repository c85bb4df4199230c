package com.raldavex.moneywise.backup;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;

/**
 * A dialog to save a backup to the device SD Card or to the external storage (DropBox)
 */
public class SaveBackupDialog extends AppCompatDialog implements View.OnClickListener, TabHost.OnTabChangeListener {

  private TabHost tabHost;
  private Context ctx;
  private TextView saveExternalBackupMessage;
  private Button cancelBtn;
  private Button saveBtn;
  private BackupManager localBackupManager;
  private BackupManager externalStorageBackupManager;
  private BackupManager selectedBackupManager;
  private boolean hasExternalStorageConfigured;
  private String externalStorageButtonText;
  private String externalStorageTabCaption;


  /**
   * Wraps the given context with the dialog theme; the wrapped context is used to access resources.
   * @param _ctx the context the dialog is shown in
   */
  public SaveBackupDialog(Context _ctx) {
    // The themed wrapper is used both as the dialog context and for string lookups.
    super(new ContextThemeWrapper(_ctx,  R.style.DialogTheme));
    this.ctx = super.getContext();

    // for the localBackupManager
    this.localBackupManager = new LocalBackupManager(ctx);
    // Defaults to the SD card, matching tab 0 being selected first in setupTabs.
    this.selectedBackupManager = localBackupManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.save_backup_dialog);
    setTitle(R.string.save_backup_title);
    setCancelable(true);

    tabHost = findViewById(R.id.save_backup_tabhost);
    saveExternalBackupMessage = findViewById(R.id.save_external_backup_msg);
    cancelBtn = findViewById(R.id.cancel_btn);
    saveBtn = findViewById(R.id.save_btn);

    cancelBtn.setOnClickListener(this);
    saveBtn.setOnClickListener(this);

    setupTabs();
    // Set explicitly because onTabChanged does not fire for the initial setCurrentTab(0).
    saveBtn.setText( ctx.getString(R.string.save_backup_to) + " " + ctx.getString(R.string.sd_card) );
  }

  /**
   * Android lifecycle handler to control the dialog after the Dropbox activity disappears.
   * This method is called by the Android system when the state of the focus in the dialog changes:
   * focus appears or disappears.
   * @param hasFocus <code>true</code> = got the focus; <code>false</code> = lost the focus
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasFocus) {
      // nothing to do when the focus is lost
      return;
    }
    // a condition to minimize useless visits to this place
    if (selectedBackupManager instanceof DropBoxBackupManager) {
      DropBoxBackupManager dropboxManager = (DropBoxBackupManager) selectedBackupManager;
      // `hasFocus`:
      // a necessary (but not sufficient) condition indicating that the user came back from
      // the Dropbox activity;
      // the focus also changes when the status panel is pulled down;
      // `isDropboxLoginInProgress`:
      // - true = the user came back from the Dropbox activity
      // - false = pulling the status panel
      if (dropboxManager.isDropboxLoginInProgress()) {
        dropboxManager.finishAuthentication();
      }// else user is just playing with the status panel
    }
  }

  /**
   * Helper method
   */
  private void setupTabs() {
    tabHost.setup();

    // Must run before tab 2's indicator is set, because it fills in externalStorageTabCaption.
    prepareExternalStorageTab();

    TabHost.TabSpec spec1 = tabHost.newTabSpec("localStorage");
    spec1.setIndicator(ctx.getString(R.string.sd_card));
    spec1.setContent(R.id.ScrollView01);
    tabHost.addTab(spec1);

    TabHost.TabSpec spec2 = tabHost.newTabSpec("externalStorage");
    spec2.setIndicator(externalStorageTabCaption);
    spec2.setContent(R.id.ScrollView02);
    tabHost.addTab(spec2);

    tabHost.setCurrentTab(0);

    // listener
    tabHost.setOnTabChangedListener(this);
  }

  /**
   * ------------- View.OnClickListener implementation ----------------------
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.cancel_btn) {
      this.cancel();
    } else if (id == R.id.save_btn) {
      // A new controller per click binds to whichever manager the current tab selected.
      BackupController backupController = new BackupController(ctx, selectedBackupManager);
      backupController.backup(SaveBackupDialog.this);
    }
  }

  /**
   * Sets the correct last line of the "external storage" tab depending on the configuration.
   * Loads the manager.
   */
  private void prepareExternalStorageTab() {
    switch (Preferences.getExternalStorage(ctx)) {
      case DROPBOX: {
        saveExternalBackupMessage.setText(R.string.save_external_backup_msg);
        hasExternalStorageConfigured = true;
        // This button label is hard-coded rather than taken from the dropbox string resource.
        externalStorageButtonText = ctx.getString(R.string.save_backup_to) + " DropBox";
        externalStorageTabCaption = ctx.getString(R.string.dropbox);
        externalStorageBackupManager = new DropBoxBackupManager(ctx);
        // button enablement is done in the onTabChanged handler
        break;
      }
      case NONE: {
        saveExternalBackupMessage.setText(R.string.no_external_storage_configured);
        hasExternalStorageConfigured = false;
        // The label is still set with NONE, but the button is disabled on tab 1 in that case.
        externalStorageButtonText = ctx.getString(R.string.save);
        externalStorageTabCaption = ctx.getString(R.string.external_storage);
        break;
      }
    }
  }

  /**
   * --------------- OnTabChangeListener implementation ----------------------
   * When the user switches to a different tab, we set the text of the button.
   * @param tabId the tag of the selected tab
   */
  @Override
  public void onTabChanged(String tabId) {
    switch (tabHost.getCurrentTab()) {
      case 0: {
        // SD Card tab
        saveBtn.setText(ctx.getString(R.string.save_backup_to)  + " " + ctx.getString(R.string.sd_card));
        saveBtn.setEnabled(true);
        selectedBackupManager = localBackupManager;
        break;
      }
      case 1: {
        // External storage (Dropbox or others) tab
        saveBtn.setText(externalStorageButtonText);
        // Disabled when nothing is configured, which also keeps the null manager from being used.
        saveBtn.setEnabled(hasExternalStorageConfigured);
        // prepare to work with another BackupManager
        selectedBackupManager = externalStorageBackupManager;
        break;
      }
    }
  }

}
