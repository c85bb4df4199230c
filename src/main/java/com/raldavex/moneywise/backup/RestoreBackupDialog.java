package com.raldavex.moneywise.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.util.Util;

import java.util.List;

/**
 * Two-tab dialog for choosing a backup to restore: tab 0 is the SD card, tab 1 the configured
 * external storage.
 */
public class RestoreBackupDialog extends AppCompatDialog implements
                                View.OnClickListener,
                                TabHost.OnTabChangeListener,
                                AdapterView.OnItemClickListener {

    private TabHost tabHost;
    private Context ctx;
    private TextView restoreBackupMsg_01;
    private ListView backupsListView_01;
    private TextView restoreBackupMsg_02;
    private ListView backupsListView_02;
    private Button cancelBtn;
    private Button helpBtn;
    private Button okBtn;
    private BackupController backupController;
    private List<String> fileNamesInTheList;
    /**
     * -1 means no row is selected; the OK button stays disabled until a row is clicked.
     */
    private int selectedFilePos = AdapterView.INVALID_POSITION;
    private String externalStorageTabCaption;
    private BackupManager localBackupManager;
    private BackupManager externalStorageBackupManager;
    private boolean hasInternetAccess;
    private boolean hasExternalStorageConfigured;


    // A technique to postpone the action till the moment the displayed list is ready
    private OnReceivedFileNamesToShowListener fileNamesToShowListener = new OnReceivedFileNamesToShowListener() {

        @Override
        public void showFileNames(List<String> names) {
            // An empty list keeps the previous fileNamesInTheList, but no row can be picked
            // because the list view is hidden.
            if (names.isEmpty()) {
                // Targets the current tab; a remote listing reaches it only while its tab is shown.
                getCurrentMessageTextView().setVisibility(View.VISIBLE);
                getCurrentMessageTextView().setText(R.string.no_backups);
                getCurrentListView().setVisibility(View.GONE);
            } else {
                fileNamesInTheList = names;

                getCurrentMessageTextView().setVisibility(View.GONE);
                getCurrentListView().setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx,
                                                                  android.R.layout.simple_list_item_single_choice,
                                                                  names);
                getCurrentListView().setAdapter(adapter);
                getCurrentListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
        }
    };

    /**
     * Wraps the given context with the dialog theme; the wrapped context is used to access resources.
     * @param _ctx the context the dialog is shown in
     */
    public RestoreBackupDialog(Context _ctx) {
        // The themed wrapper becomes the dialog's context and is used for every resource lookup.
        super(new ContextThemeWrapper(_ctx,  R.style.DialogTheme));
        this.ctx = super.getContext();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restore_backup_dialog);
        setTitle(R.string.restore_backup_title);
        setCancelable(true);

        tabHost = findViewById(R.id.save_backup_tabhost);
        restoreBackupMsg_01 = findViewById(R.id.restore_backup_msg_01);
        backupsListView_01 = super.findViewById(R.id.backups_list_01);
        restoreBackupMsg_02 = findViewById(R.id.restore_backup_msg_02);
        backupsListView_02 = super.findViewById(R.id.backups_list_02);
        cancelBtn = super.findViewById(R.id.cancel_btn);
        helpBtn = super.findViewById(R.id.help_btn);
        okBtn = super.findViewById(R.id.ok_btn);

        backupsListView_01.setOnItemClickListener(this);
        backupsListView_02.setOnItemClickListener(this);
        cancelBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        // start with the local (SD card) storage
        localBackupManager = new LocalBackupManager(ctx);
        this.backupController = new BackupController(ctx, localBackupManager);
        // Requested before the tabs are set up; getCurrentMessageTextView falls back to tab 0's
        // views, so the first listing lands on the SD card tab.
        backupController.findBackupsSortedByLastModified(fileNamesToShowListener);
        setupTabs();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            this.cancel();
        } else if (id == R.id.help_btn) {
            new HelpRestoreBackupDialog(ctx).show();
        } else if (id == R.id.ok_btn) {
            // May pass null when nothing is selected; the OK button is disabled until a row is
            // clicked.
            confirmRestoreBackup(getSelectedBackup());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {
        selectedFilePos = position;
        okBtn.setEnabled(true);
    }


    /**
     * Helper method
     */
    private void setupTabs() {
        tabHost.setup();

        prepareExternalStorageTab();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("localStorage");
        spec1.setIndicator( ctx.getString(R.string.sd_card) );
        spec1.setContent(R.id.Tab_Content_01);
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("externalStorage");
        spec2.setIndicator(externalStorageTabCaption);
        spec2.setContent(R.id.Tab_Content_02);
        tabHost.addTab(spec2);

        tabHost.setCurrentTab(0);

        // listener
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Helper method
     */
    private void prepareExternalStorageTab() {
        // Only DROPBOX creates a manager; with NONE, externalStorageBackupManager stays null and
        // tab 1 never uses it.
        switch (Preferences.getExternalStorage(ctx)) {
            case DROPBOX: {
                hasExternalStorageConfigured = true;
                // Connectivity is sampled once when the tabs are built; it is not rechecked on tab
                // switches.
                hasInternetAccess = Util.isOnline(ctx);
                externalStorageTabCaption = ctx.getString(R.string.dropbox);
                externalStorageBackupManager = new DropBoxBackupManager(ctx);
                break;
            }
            case NONE: {
                hasExternalStorageConfigured = false;
                externalStorageTabCaption = ctx.getString(R.string.external_storage);
                break;
            }
        }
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
        if (backupController != null && backupController.getBackupManager() instanceof DropBoxBackupManager) {
            DropBoxBackupManager dropboxManager = (DropBoxBackupManager) backupController.getBackupManager();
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
     * --------------- OnTabChangeListener implementation ----------------------
     * Helper method
     */
    @Override
    public void onTabChanged(String tabId) {
        final int selectedTab = tabHost.getCurrentTab();
        // Reset runs first so the stale list and selection are cleared before a new listing
        // arrives.
        resetDialog(selectedTab);
        switch (selectedTab) {
            case 0: {
                // SD Card tab
                backupController = new BackupController(ctx, localBackupManager);
                backupController.findBackupsSortedByLastModified(fileNamesToShowListener);
                helpBtn.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                // External storage (Dropbox or others) tab
                if (hasExternalStorageConfigured && hasInternetAccess) {
                    // prepare to work with another BackupManager
                    final BackupController externalStorageController = new BackupController(ctx, externalStorageBackupManager);
                    backupController = externalStorageController;
                    // Posted to the UI queue so the listing request runs after the tab switch is
                    // complete.
                    tabHost.post(new Runnable() {
                        @Override
                        public void run() {
                            // fetches the remote file list; names that come after another tab
                            // switch are not this visit's, and are dropped
                            externalStorageController.findBackupsSortedByLastModified(new OnReceivedFileNamesToShowListener() {
                                @Override
                                public void showFileNames(List<String> names) {
                                    if (backupController == externalStorageController)
                                        fileNamesToShowListener.showFileNames(names);
                                }
                            });
                        }
                    });
                }
                helpBtn.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Resets the dialog to its initial state, adjusting the texts for the tab that is about to be displayed.
     * Helper method
     * @param selectedTab the index of the selected tab
     */
    private void resetDialog(int selectedTab) {
        // Also disables OK on tab 0, forcing a new selection after every tab switch.
        okBtn.setEnabled(false);
        selectedFilePos = AdapterView.INVALID_POSITION;
        // cleanup the list (text and data)
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) getCurrentListView().getAdapter();
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }

        // Tab 1 shows its configuration or connectivity reason in place of the loading text.
        if (selectedTab == 1 && !hasExternalStorageConfigured) {
            restoreBackupMsg_02.setText( ctx.getString(R.string.no_external_storage_configured) );
        } else if (selectedTab == 1 && !hasInternetAccess) {
            restoreBackupMsg_02.setText( ctx.getString(R.string.no_internet) );
        } else {
            getCurrentMessageTextView().setText( ctx.getString(R.string.loading_file_list) );
        }
        getCurrentMessageTextView().setVisibility(View.VISIBLE);
    }

    /**
     * Helper method
     */
    private TextView getCurrentMessageTextView() {
        return (tabHost.getCurrentTab() == 1 ? restoreBackupMsg_02 : restoreBackupMsg_01);
    }

    /**
     * Helper method
     */
    private ListView getCurrentListView() {
        return (tabHost.getCurrentTab() == 1 ? backupsListView_02 : backupsListView_01);
    }

    /**
     * Helper method
     * @return the selected backup file name, or null if none is selected
     */
    private String getSelectedBackup() {
        // Indexes the last non-empty list received, so it must match what is displayed.
        return (selectedFilePos == AdapterView.INVALID_POSITION ? null : fileNamesInTheList.get(selectedFilePos));
    }

    /**
     * Asks user to confirm the operation of restoring the database from the backup
     */
    public void confirmRestoreBackup(final String fileName) {

        DataBase db = new DataBase(ctx);
        // Confirmation is needed only when the current database holds transactions that the
        // restore would overwrite.
        int numTransactions = db.getNumberOfTransactions();
        db.close();

        if (numTransactions > 0) {
            //show dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.restore_backup_title)
                    .setMessage(ctx.getString(R.string.backup_confirm_restore).replace("NAME", fileName))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
            /* Do nothing */
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
              /* restore, regardless of source */
                            backupController.restoreBackup(fileName, RestoreBackupDialog.this);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            //just restore
            backupController.restoreBackup(fileName, this);
        }
    }

}
