/*
 * Drives the backup and restore dialogs end to end against a DropboxStubServer that keeps its
 * files under a temp folder, so the tests can plant and read backups directly at
 * Apps/MoneyWise/backups. The server and folder are static and shared by every test in the class,
 * and stopServer stops them once at the end. Before each test, setUp wipes the Apps tree, selects
 * Dropbox storage, stores a token and starts the app. Helpers open a dialog from the menu on tab 1
 * (the Dropbox tab, backups_list_02) or tab 0 (SD card) and poll the main looper until the
 * background work shows its result.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.stub.DropboxStubServer;
import com.raldavex.moneywise.backup.DropboxClientFactory;
import com.raldavex.moneywise.db.SharedPreferencesManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    /**
     * Static, so that one server and one folder serve all tests; both are created on the first
     * setUp.
     */
    private static DropboxStubServer stub;
    private static File folder;
    private final Context app = RuntimeEnvironment.getApplication();
    private MoneyWise activity;

    @Before
    public void setUp() throws Exception {
        // One server for the class, started here (not @BeforeClass) under the TLS provider the app's connections use
        if (stub == null) {
            folder = Files.createTempDirectory("dropbox").toFile();
            stub = new DropboxStubServer(folder, 0, "token", "other");
            // Host and certificate path go into system properties, where the app's connection code
            // can read them; they are set once because the server lives for the whole class.
            System.setProperty("dropbox.host", stub.getHost());
            System.setProperty("dropbox.cert", stub.getCertificate().getPath());
        }
        // Deletes Apps and everything below it, deepest paths first because the reverse order puts
        // children before their parents, so each test starts with no backups;
        // offlineSaysNoInternet relies on Apps being absent.
        File apps = new File(folder, "Apps");
        if (apps.exists())
            Files.walk(apps.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        // Dropbox is chosen and a token stored before the activity starts, so the app comes up
        // already linked.
        setting("external_storage", "DROPBOX");
        signIn("token");
        activity = TestApp.start();
    }

    @AfterClass
    public static void stopServer() {
        stub.stop();
    }

    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** What an earlier sign-in leaves at a new start: the stored token, no client yet. */
    private void signIn(String token) {
        SharedPreferencesManager.setDropBoxAccessToken(app, token);
        DropboxClientFactory.clear();
    }

    /** Runs the main looper until done holds: the AsyncTasks work on threads of their own. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 100 ms, about 30 seconds; idle delivers posted results, and the
        // sleep gives the task threads time.
        for (int i = 0; i < 300; i++) {
            TestApp.idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(100);
        }
        fail("still waiting");
    }

    /** Opens the backup or restore dialog from the menu on the given tab. */
    private Dialog open(int menuItem, int tab) {
        shadowOf(activity).clickMenuItem(menuItem);
        TestApp.idle();
        // The dialog the menu item opened is the latest one shown; its TabHost then switches to
        // the requested tab.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TabHost) dialog.findViewById(R.id.save_backup_tabhost)).setCurrentTab(tab);
        TestApp.idle();
        return dialog;
    }

    /** The message the app shows at the end. */
    private static String message() throws InterruptedException {
        // The result message arrives as an AlertDialog, so this waits for one before reading its
        // standard message view.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String backup() throws InterruptedException {
        // Save button on the Dropbox tab of the backup dialog.
        open(R.id.menu_backup, 1).findViewById(R.id.save_btn).performClick();
        return message();
    }

    private ListView dropboxBackups() throws InterruptedException {
        ListView list = open(R.id.menu_restore, 1).findViewById(R.id.backups_list_02);
        // The Dropbox list fills in asynchronously, so this waits for its first entry; an empty
        // listing would end in fail after the timeout.
        await(() -> list.getCount() > 0);
        return list;
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            items.add(list.getItemAtPosition(i));
        return items;
    }

    private File backups() {
        // Where the server keeps the app's backups on disk.
        return new File(folder, "Apps/MoneyWise/backups");
    }

    @Test
    public void backupListAndRestore() throws Exception {
        TestApp.register(activity, "Coffee", "3", true);
        assertEquals("Backup saved to DropBox.", backup());
        // Names the server stored for the Coffee backup; Tea, registered afterwards, should be
        // undone by the restore.
        String[] saved = backups().list();
        TestApp.register(activity, "Tea", "4", true);
        ListView list = dropboxBackups();
        assertEquals(Arrays.asList(saved), items(list));
        // Picks the first backup, presses OK, then accepts the AlertDialog that follows.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Backup " + saved[0] + " restored.", message());
        activity.switchTab(1);
        TestApp.idle();
        // Only Coffee remains, since Tea came after the backup.
        assertEquals(1, ((ListView) activity.findViewById(R.id.transactions_list)).getCount());
    }

    @Test
    public void prunesOldestOnServerAndListsNewestFirst() throws Exception {
        setting("backups_to_keep", "2");
        // A folder among the backups, which pruning must leave alone and the list must not show.
        assertTrue(new File(backups(), "notes").mkdirs());
        // Modified times of 1, 2 and 3 days after the epoch (day * 86400000 ms), so old1.db is the
        // oldest.
        for (int day = 1; day <= 3; day++)
            assertTrue(new File(backups(), "old" + day + ".db").createNewFile()
                    && new File(backups(), "old" + day + ".db").setLastModified(day * 86400000L));
        // Three old backups plus the new one exceed the two to keep, so old1.db and old2.db go and
        // only notes, old3.db and the new file remain.
        assertEquals("Backup saved to DropBox. The oldest backup was deleted.", backup());
        List<String> left = new ArrayList<>(Arrays.asList(backups().list()));
        assertEquals(3, left.size());
        assertTrue(left.remove("notes") && left.remove("old3.db"));
        // Newest first: the new backup, then old3.db; the folder is left out.
        assertEquals(Arrays.asList(left.get(0), "old3.db"), items(dropboxBackups()));
    }

    /** A listing that comes back after the SD card tab is shown again stays out of its list. */
    @Test
    public void lateListingLeavesTheSdCardTab() throws Exception {
        // One backup on the server gives the Dropbox listing something to deliver.
        assertTrue(backups().mkdirs() && new File(backups(), "old1.db").createNewFile());
        // AsyncTasks now queue on a paused executor, so the listing started by opening tab 1 waits
        // until runAll, after the switch to tab 0.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Dialog restore = open(R.id.menu_restore, 1);
        ((TabHost) restore.findViewById(R.id.save_backup_tabhost)).setCurrentTab(0);
        tasks.runAll();
        TestApp.idle();
        assertEquals(0, ((ListView) restore.findViewById(R.id.backups_list_01)).getCount());
    }

    @Test
    public void offlineSaysNoInternet() throws Exception {
        // With no active network the app reports no connection on the restore tab and on backup.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Dialog restore = open(R.id.menu_restore, 1);
        assertEquals("No internet connection.", ((TextView) restore.findViewById(R.id.restore_backup_msg_02)).getText().toString());
        restore.dismiss();
        assertEquals("ERROR: No internet connection.", backup());
        // Nothing reached the server, so the Apps folder that setUp removed is still absent.
        assertFalse(new File(folder, "Apps").exists());
    }

    @Test
    public void noneUnlinksAndDropboxSignsInAgain() throws Exception {
        // Signs in with the second token, which is the one unlinked below.
        signIn("other");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference storage = (ListPreference) settings.findPreference("external_storage");
        storage.setValue("NONE");
        // The test waits for the factory to report no client, then checks that the stored token is
        // gone.
        await(() -> !DropboxClientFactory.hasClientBeenInitialized());
        assertNull(SharedPreferencesManager.getDropBoxAccessToken(app));
        storage.setValue("DROPBOX");
        // With Dropbox chosen again but no token, Save starts the Dropbox AuthActivity instead of
        // uploading.
        open(R.id.menu_backup, 1).findViewById(R.id.save_btn).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        DropboxClientFactory.init("other");
        // The server now refuses the unlinked token, so even listing the root throws
        // InvalidAccessTokenException.
        assertThrows(InvalidAccessTokenException.class, () -> DropboxClientFactory.getClient().files().listFolder(""));
    }
}
