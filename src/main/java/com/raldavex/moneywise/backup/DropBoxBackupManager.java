/*
 * Backs up, lists and restores the app's database file in a fixed Dropbox folder, with an
 * authentication step first. Each public operation stores which operation is pending, plus its
 * dialog, callback or file name, in fields and then calls authenticate(). authenticate() either
 * resumes at once through continueOperation() or starts the Dropbox login, after which
 * finishAuthentication() must be called to resume. continueOperation() starts one AsyncTask:
 * upload and pruning, listing of .mdb/.db names newest first, or download of a named file for the
 * base class to restore. The pending state lives in single fields, so a new request made before
 * authentication ends replaces the earlier one.
 */
package com.raldavex.moneywise.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.raldavex.moneywise.MoneyWise;
import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.categories.CategoryManager;
import com.raldavex.moneywise.db.SharedPreferencesManager;
import com.raldavex.moneywise.util.FileUtil;
import com.raldavex.moneywise.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DropBoxBackupManager extends BackupManager {

    /**
     * Every upload, listing, download and deletion uses this folder; verifyExistsBackupFolder
     * creates it when any level of the path is missing.
     */
    private static final String BACKUPS_FOLDER = "/Apps/MoneyWise/backups";

    /**
     * True only between starting the OAuth flow in authenticate() and the end of
     * finishAuthentication(); isDropboxLoginInProgress exposes it so the owner can tell when to
     * call finishAuthentication().
     */
    private boolean dropboxLoginInProgress;
    private RestoreBackupDialog restoreBackupDialog;
    private SaveBackupDialog saveBackupDialog;
    private OnReceivedFileNamesToShowListener listFilesWhenAuthenticatedCallback;
    /**
     * Chooses the task continueOperation() starts; each public entry point sets it, and only a
     * successful upload resets it to NONE.
     */
    private OperationEnum operationInProgress;
    /**
     * Held until a client exists, because the restore may resume only after the login flow
     * returns.
     */
    private String fileToRestoreWhenAuthenticated;
    private Context ctx;

    public DropBoxBackupManager( Context ctx ) {
        this.ctx = ctx;
    }

    @Override
    public void backup( SaveBackupDialog saveBackupDialog ) {
        //save for later when we've connected
        this.operationInProgress = OperationEnum.BACKUP;
        this.saveBackupDialog = saveBackupDialog;
        // May resume at once or only after the login flow, so the dialog must already be stored.
        authenticate();
    }

    @Override
    public void findBackupsSortedByLastModified( OnReceivedFileNamesToShowListener callback ) {
        //save for later when we've connected
        this.operationInProgress = OperationEnum.LIST_FILES;
        this.listFilesWhenAuthenticatedCallback = callback;
        authenticate();
    }

    @Override
    public void restoreBackup( String fileNameSelected, RestoreBackupDialog restoreBackupDialog ) {
        //save for later when we've connected
        this.operationInProgress = OperationEnum.RESTORE_BACKUP;
        this.fileToRestoreWhenAuthenticated = fileNameSelected;
        this.restoreBackupDialog = restoreBackupDialog;
        authenticate();
    }

    /**
     * Revokes the DropBox access token if the client has been initialized.
     */
    public void unlinkDropbox() {
        // Revoking is a network call, so it runs on a background task rather than on the calling
        // thread.
        if ( DropboxClientFactory.hasClientBeenInitialized() ) new UnlinkDropboxTask().execute( null, null, null );
    }

    /**
     * Checks in order: network, an already built client, a saved token, a token from a
     * just-finished Dropbox login, and finally an interactive login. Each branch that ends with a
     * client calls continueOperation() directly; the login branch returns and relies on
     * finishAuthentication() to resume.
     */
    private void authenticate() {

        //first make sure online
        if ( !Util.isOnline( ctx ) ) {
            Util.showDialog( ctx, "ERROR: " + ctx.getString( R.string.no_internet ), R.string.backup_title );
            // Aborts before any Dropbox call; the pending operation stays recorded in the fields.
            return;
        }

        if ( DropboxClientFactory.hasClientBeenInitialized() ) {
            //client already set up, continue directly
            this.dropboxLoginInProgress = false;
            continueOperation();
            return;
        }

        String access_token = SharedPreferencesManager.getDropBoxAccessToken( this.ctx );

        //are they authenticated in DropBox already?
        if ( access_token == null ) {
            // After the user completes a Dropbox login, Auth holds the resulting token; saving it
            // lets later calls skip the login.
            access_token = Auth.getOAuth2Token();
            if ( access_token != null ) SharedPreferencesManager.setDropBoxAccessToken( this.ctx, access_token );
        }

        //go ahead and initialize the client if authenticated
        if ( access_token != null ) {

            //authenticated
            DropboxClientFactory.init( access_token );

            //update the user id associated with the saved access_token
            String uid = Auth.getUid();
            String savedUid = SharedPreferencesManager.getDropBoxUserId( this.ctx );
            // Writes the user id only when it differs from the stored one; a null uid leaves the
            // stored value as it was.
            if ( uid != null && !uid.equals( savedUid ) ) SharedPreferencesManager.setDropBoxUserId( this.ctx, uid );

            continueOperation();
        } else {
            // The login flow needs an activity to launch from, and MoneyWise.instance is the one
            // used; without it the request is dropped with no message.
            if ( MoneyWise.instance == null ) {
                //not authenticated and no activity to start the login flow from, so nothing is done

            } else {
                Log.d( MoneyWise.TAG, "---Starting login to dropbox flow" );

                //start the authentication flow
                this.dropboxLoginInProgress = true;
                // Returns immediately; the login result arrives only after the user comes back,
                // which is why the pending operation was stored first.
                Auth.startOAuth2Authentication( MoneyWise.instance, this.ctx.getString( R.string.DROPBOX_APP_KEY ) );
            }
        }
    }

    public boolean isDropboxLoginInProgress() {
        return this.dropboxLoginInProgress;
    }

    /**
     * Resumes the stored operation after the login flow: a token means save it, build the client
     * and continue; no token shows a failure dialog. The flag is cleared on both paths.
     */
    public void finishAuthentication() {
        String access_token = Auth.getOAuth2Token();

        if ( access_token != null ) {
            //save access_token in shared prefs
            SharedPreferencesManager.setDropBoxAccessToken( this.ctx, access_token );

            //init dropbox client
            DropboxClientFactory.init( access_token );

            //now continue with whatever was going to happen before we initiated the dropbox login flow
            continueOperation();
        } else {
            Util.showDialog( this.ctx, "DropBox authentication failed", R.string.restore_backup_title );
        }

        //reset the flag
        dropboxLoginInProgress = false;
    }

    /**
     * NONE has no case, so after a completed backup a repeated call starts nothing.
     */
    private void continueOperation() {
        switch ( this.operationInProgress ) {
            case BACKUP:
                new SaveBackupTask().execute();
                break;
            case LIST_FILES:
                new FindBackupsSortedByLastModifiedTask( this.listFilesWhenAuthenticatedCallback ).execute();
                break;
            case RESTORE_BACKUP:
                new RestoreBackupTask().execute( this.fileToRestoreWhenAuthenticated );
                break;
        }
    }

    /**
     * Walks down from the top one level at a time; && short-circuits, so once a level is missing
     * the deeper listings are skipped and the full path is created with one call.
     */
    private void verifyExistsBackupFolder() throws DbxException {
        //start at /Apps/
        boolean existsBackupsFolder = existsFolderHelper( "/Apps", "" );

        //make sure /Apps/MoneyWise exists
        existsBackupsFolder = existsBackupsFolder && existsFolderHelper( "/MoneyWise", "/Apps" );

        //make sure /Apps/MoneyWise/backups exists
        existsBackupsFolder = existsBackupsFolder && existsFolderHelper( "/backups", "/Apps/MoneyWise" );

        if ( !existsBackupsFolder ) {
            //create /Apps/MoneyWise/backups folder
            Log.d( "HN", "---creating folder: " + BACKUPS_FOLDER );
            DropboxClientFactory.getClient().files().createFolderV2( BACKUPS_FOLDER );
        }
    }

    /**
     * Lists the parent and compares each entry's lowercase path with parent plus folderName,
     * ignoring case. For example, parent "/Apps" with folderName "/MoneyWise" matches an entry
     * whose path is "/apps/moneywise".
     */
    private boolean existsFolderHelper( String folderName, String pathFromRootToSubFolder ) throws DbxException {
        boolean exists = false;
        ListFolderResult result = DropboxClientFactory.getClient().files().listFolder( pathFromRootToSubFolder );

        for ( Metadata metadata : result.getEntries() ) {
            if ( metadata.getPathLower().equalsIgnoreCase( pathFromRootToSubFolder + folderName ) ) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * NONE marks that no backup is pending once an upload has succeeded.
     */
    private enum OperationEnum {NONE, BACKUP, LIST_FILES, RESTORE_BACKUP}

    ;

    /**
     * Carries the outcome from doInBackground to onPostExecute; a null errorMessage means success.
     */
    private static class RestoreBackupResult {
        String fileName;
        String errorMessage;
    }

    /**
     * Revokes the DropBox access token
     */
    private class UnlinkDropboxTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground( Void... params ) {
            DbxUserAuthRequests authRequests = DropboxClientFactory.getClient().auth();
            if ( authRequests != null ) {
                try {
                    authRequests.tokenRevoke();
                    Log.i( MoneyWise.TAG, "Access token has been revoked" );
                } catch ( DbxException ex ) {
                    Log.w( MoneyWise.TAG, "Error revoking access token: " + ex.getMessage(), ex );
                }
            }
            // Runs even when revocation failed, so the next authenticate() no longer takes the
            // already-built-client shortcut.
            DropboxClientFactory.clear();
            return null;
        }
    }

    /**
     * Download a backup file and restore from it
     */
    private class RestoreBackupTask extends AsyncTask<String, Integer, RestoreBackupResult> {
        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            // The loading text holds a NAME placeholder that is swapped for the Dropbox label.
            progressDialog = ProgressDialog.show( ctx, ctx.getString( R.string.restore_backup_title ), ctx.getString( R.string.loading_from ).replaceAll( "NAME", ctx.getString( R.string.dropbox ) ) );
        }

        @Override
        protected RestoreBackupResult doInBackground( String... params ) {
            RestoreBackupResult result = new RestoreBackupResult();
            result.fileName = params[0];

            //find the metadata associated with the file we want to download.
            // This gives us the path to the file in the DropBox account
            Metadata metadata = null;

            try {
                ListFolderResult listFolderResult = DropboxClientFactory.getClient().files().listFolder( BACKUPS_FOLDER );
                // Names are compared exactly and case-sensitively; with no break, the last
                // matching entry wins.
                for ( Metadata md : listFolderResult.getEntries() ) {
                    if ( md.getName().equals( params[0] ) ) {
                        metadata = md;
                    }
                }
            } catch ( DbxException e ) {
                Log.e( MoneyWise.TAG, "Error listing files in DropBox", e );
                result.errorMessage = "ERROR: " + e.getMessage();
                return result;
            }

            // The chosen name is not among the entries listed in the backups folder, so there is
            // nothing to download.
            if ( metadata == null ) {
                Log.e( MoneyWise.TAG, "Error retrieving metadata for file in DropBox. metedata=null" );
                result.errorMessage = "Error retrieving metadata for file in DropBox. Can't restore backup";
                return result;
            }

            //now download from the backups folder in the DropBox account
            File destinationFile = null;

            try {
                // Downloads into the temp path under the same name, replacing any earlier file
                // there.
                destinationFile = new File( FileUtil.sdTempPath() + params[0] );

                // try-with-resources closes the file before the base restore reads it.
                try ( FileOutputStream outputStream = new FileOutputStream( destinationFile ) ) {
                    DropboxClientFactory.getClient()
                            .files()
                            .download( metadata.getPathLower() )
                            .download( outputStream );
                }

            } catch ( IOException ex ) {
                Log.e( MoneyWise.TAG, "Error restoring file from DropBox: " + ex.getMessage(), ex );
                result.errorMessage = "Internal error: " + ex.getMessage();
            } catch ( DbxException ex ) {
                Log.e( MoneyWise.TAG, "Error restoring file from DropBox: " + ex.getMessage(), ex );
                result.errorMessage = "Internal error: " + ex.getMessage();
            }

            //now do the restoring
            if ( result.errorMessage == null ) {
                //restore
                String errorMsg = DropBoxBackupManager.super.restoreBackup( ctx, destinationFile );
                if ( errorMsg != null ) result.errorMessage = errorMsg;
            }

            return result;
        }

        protected void onPostExecute( RestoreBackupResult result ) {
            // onPostExecute runs on the UI thread, so dialogs are handled here rather than in
            // doInBackground.
            if ( progressDialog.isShowing() ) progressDialog.dismiss();

            //remove the search for files prompt
            if ( restoreBackupDialog != null && restoreBackupDialog.isShowing() ) restoreBackupDialog.dismiss();

            if ( result.errorMessage != null ) {
                Util.showDialog( ctx, result.errorMessage, R.string.restore_backup_title );
            } else {
                // The database file has been replaced, so the account and category caches are
                // reloaded before the change is announced.
                AccountManager.refresh( ctx );
                CategoryManager.refresh( ctx );
                DropBoxBackupManager.super.propagateChange( ctx );

                Util.showDialog( ctx, ctx.getString( R.string.backup_restored_alert ).replace( "NAME", result.fileName ), R.string.restore_backup_title );
            }
        }
    }

    private static class FindBackupsResult {
        String errorMessage;
        List<String> fileNames;
    }

    /**
     * Get list of files to be displayed to user so they can pick
     * which file to download and restore from
     */
    private class FindBackupsSortedByLastModifiedTask extends AsyncTask<String, Integer, FindBackupsResult> {
        private OnReceivedFileNamesToShowListener callback;

        public FindBackupsSortedByLastModifiedTask( OnReceivedFileNamesToShowListener callback ) {
            this.callback = callback;
        }

        /** When the file was modified on the client; a folder has no such time and sorts first */
        private Date clientModified( Metadata metadata ) {
            return metadata instanceof FileMetadata ? ( (FileMetadata) metadata ).getClientModified() : new Date( 0 );
        }

        @Override
        protected FindBackupsResult doInBackground( String... params ) {

            FindBackupsResult ret = new FindBackupsResult();
            List<String> fileNames = new LinkedList<String>();

            try {

                verifyExistsBackupFolder();

                //now list the contents in the backups folder in the DropBox account
                ListFolderResult result = DropboxClientFactory.getClient().files().listFolder( BACKUPS_FOLDER );
                // Oldest first by client-modified time, so that adding each name at the top leaves
                // the most recent first
                List<Metadata> entries = new ArrayList<Metadata>( result.getEntries() );
                Collections.sort( entries, new Comparator<Metadata>() {
                    @Override
                    public int compare( Metadata metadata1, Metadata metadata2 ) {
                        return clientModified( metadata1 ).compareTo( clientModified( metadata2 ) );
                    }
                } );

                // Only names ending in ".mdb" or ".db" (case-sensitive) are offered; other files
                // and folders are skipped.
                for ( Metadata metadata : entries ) {

                    final String fullName = metadata.getName();

                    if ( fullName.endsWith( ".mdb" ) || fullName.endsWith( ".db" ) ) {

                        // Entries arrive oldest first, so inserting each at index 0 reverses them:
                        // times t1<t2<t3 for A, B, C give [C, B, A].
                        fileNames.add( 0, metadata.getName() );
                    }

                }

            } catch ( DbxException e ) {
                Log.e( MoneyWise.TAG, "Error listing files from DropBox", e );
                // Names gathered before the failure are still returned and shown after the error
                // dialog.
                ret.errorMessage = "ERROR: " + e.getMessage();
            }

            ret.fileNames = fileNames;
            return ret;
        }

        protected void onPostExecute( FindBackupsResult result ) {

            if ( result.errorMessage != null ) {
                //show error
                Util.showDialog( ctx, result.errorMessage, R.string.restore_backup_title );
            }

            //now show the file name prompt
            this.callback.showFileNames( result.fileNames );
        }

    }

    private static class SaveBackupResult {
        String errorMessage;
        boolean deletedAnOldFile;
    }

    /**
     * Uploads backup file
     */
    private class SaveBackupTask extends AsyncTask<Integer, Integer, SaveBackupResult> {
        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show( ctx, ctx.getString( R.string.backup_title ), ctx.getString( R.string.saving_to ).replaceAll( "NAME", ctx.getString( R.string.dropbox ) ) );
        }

        @Override
        protected SaveBackupResult doInBackground( Integer... params ) {
            SaveBackupResult result = new SaveBackupResult();

            // dbPath() from the base class is resolved against the device data directory.
            File dbFile = new File( Environment.getDataDirectory(), dbPath() );

            if ( !dbFile.exists() ) {
                result.errorMessage = "ERROR: Unable to find existing database!";
                return result;
            }

            FileInputStream in = null;

            try {
                verifyExistsBackupFolder();

                in = new FileInputStream( dbFile );

                // createBackupName() comes from the base class; with OVERWRITE, an upload under an
                // existing name replaces that file.
                String backupFilenameWithPath = BACKUPS_FOLDER + "/" + createBackupName();

                DropboxClientFactory.getClient()
                        .files()
                        .uploadBuilder( backupFilenameWithPath )
                        .withMode( WriteMode.OVERWRITE )
                        .uploadAndFinish( in );

                Log.i( MoneyWise.TAG, "File uploaded to DropBox: " + backupFilenameWithPath );

                //mark that we no longer have a backup-in-progress
                operationInProgress = OperationEnum.NONE;

            } catch ( DbxException ex ) {
                Log.e( MoneyWise.TAG, "Something went wrong while uploading to DropBox.", ex );
                result.errorMessage = "ERROR: Something went wrong while uploading to DropBox: " + ex.getMessage();
            } catch ( IOException ex ) {
                Log.e( MoneyWise.TAG, ex.getMessage(), ex );
                result.errorMessage = "ERROR: Something went wrong while uploading to DropBox: " + ex.getMessage();
            } finally {
                if ( in != null ) {
                    try {
                        in.close();
                    } catch ( IOException ex ) {
                    }
                }
            }

            // Pruning runs whether or not the upload succeeded.
            result.deletedAnOldFile = deleteOldBackups();

            return result;
        }

        /**
         * Keeps the newest numToKeep files and deletes the rest, oldest first; a negative setting
         * keeps everything and zero deletes every file, including the one just uploaded.
         */
        private boolean deleteOldBackups() {

            int numToKeep = Preferences.getNumberOfBackupsToKeep( ctx );
            boolean deletedAnyFiles = false;

            if ( numToKeep < 0 ) return deletedAnyFiles;

            try {

                ListFolderResult result = DropboxClientFactory.getClient().files().listFolder( BACKUPS_FOLDER );

                // The size check counts folders too, but only file entries go into the set below.
                if ( result.getEntries().size() > numToKeep ) {

                    // Sorts newest first by client-modified time, so last() is the oldest file.
                    // Equal timestamps are told apart by path, so the TreeSet keeps both.
                    Comparator<Metadata> comparator = new Comparator<Metadata>() {
                        @Override
                        public int compare( Metadata metadata1, Metadata metadata2 ) {
                            // The casts hold because only FileMetadata entries are added to the
                            // set.
                            Date date = ( (FileMetadata) metadata1 ).getClientModified();
                            int byDate = ( (FileMetadata) metadata2 ).getClientModified().compareTo( date );
                            return byDate != 0 ? byDate : metadata1.getPathLower().compareTo( metadata2.getPathLower() );
                        }
                    };

                    SortedSet<Metadata> set = new TreeSet<Metadata>( comparator );

                    for ( Metadata metadata : result.getEntries() ) {

                        if ( metadata instanceof FileMetadata ) {
                            set.add( metadata );
                        } else {
                            Log.e( MoneyWise.TAG, "Error deleting backups: not instanceof FileMetadata!!!!" );
                        }

                    }

                    // Example: numToKeep 3 with 5 files deletes the two oldest, taken from the end
                    // of the set each time.
                    while ( set.size() > numToKeep ) {

                        Metadata metadata = set.last();
                        // A failed delete jumps to the catch; files already deleted stay deleted
                        // and the method still returns true.
                        DropboxClientFactory.getClient().files().deleteV2( metadata.getPathLower() );
                        set.remove( metadata );
                        Log.d( MoneyWise.TAG, "Deleted file from DropBox: " + metadata.getPathLower() );
                        deletedAnyFiles = true;
                    }
                }

            } catch ( DbxException e ) {
                Log.e( MoneyWise.TAG, "Unable to delete file from DropBox", e );
            }

            return deletedAnyFiles;
        }


        protected void onPostExecute( SaveBackupResult result ) {
            if ( progressDialog.isShowing() ) progressDialog.dismiss();

            //let's make sure our prompt for a file name is hidden
            if ( saveBackupDialog != null && saveBackupDialog.isShowing() ) saveBackupDialog.dismiss();

            if ( result.errorMessage == null ) {
                // The leading space joins the deletion note onto the end of the completion
                // message.
                String oneFileDeletedMsg = ( result.deletedAnOldFile ) ? " " + ctx.getString( R.string.one_file_deleted ) : "";
                String fileCreatedMsg = ctx.getString( R.string.backup_done_external ).replace( "NAME", "DropBox" ) + oneFileDeletedMsg;
                Util.showDialog( ctx, fileCreatedMsg, R.string.backup_title );
            } else {
                Util.showDialog( ctx, result.errorMessage, R.string.backup_title );
            }
        }

    }

}
