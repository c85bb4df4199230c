/*
 * Builds the main screen: a ViewPager of five fragments with a tab strip, plus an options menu for
 * backup, restore, export and settings. onCreate applies the theme chosen in settings, refreshes
 * the account cache and resets the active filter on a fresh start. It then wires the pager, the
 * tab strip and a page listener that refreshes the accounts, graph and budget tabs when they are
 * selected. onCreate, onStart and onResume each forward to the StartupEventHandler. onResume
 * recreates the activity instead when the theme setting has changed. Permission answers continue a
 * backup or restore through LocalBackupManager.
 */
package com.raldavex.moneywise;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.android.common.view.SlidingTabColorizer;
import com.example.android.common.view.SlidingTabLayout;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.backup.LocalBackupManager;
import com.raldavex.moneywise.backup.RestoreBackupDialog;
import com.raldavex.moneywise.backup.SaveBackupDialog;
import com.raldavex.moneywise.export.CSVGenerator;
import com.raldavex.moneywise.export.ExcelGenerator;
import com.raldavex.moneywise.export.OutputGenerator;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.filter.FilterManager;

import java.io.File;

/**
 * The main window: the five tabs (register, list, accounts, graph, budget) in a pager with a
 * sliding tab strip, the options menu, and the start-up events.
 */
public class MoneyWise extends AppCompatActivity {

    public static final String TAG = "MoneyWise";

    /**
     * Set in onCreate and again in onResume, so it points at the activity most recently created or
     * resumed.
     */
    public static MoneyWise instance;

    private static final int[] TAB_TITLES = {R.string.tab_register, R.string.tab_list, R.string.tab_accounts,
            R.string.tab_graph, R.string.tab_budget};

    private StartupEventHandler startupEventHandler;
    private ViewPager pager;
    /**
     * The theme in use, which onResume compares with the current setting.
     */
    private boolean lightTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        lightTheme = Preferences.useLightTheme(this);
        // The theme must be set before super.onCreate and setContentView, so the views are
        // inflated with it.
        setTheme(lightTheme ? R.style.AppTheme : R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        instance = this;
        // the account cache starts from the database, as the balance recalculation on resume walks it
        AccountManager.refresh(this);
        // A fresh start shows all transactions; a recreated window keeps the active filter
        if (savedInstanceState == null)
            FilterManager.setActiveFilter(this, new Filter());
        setContentView(R.layout.main);

        pager = findViewById(R.id.pager);
        // With a limit of four, all five tab fragments stay created while the pager lives, so
        // their static instances stay reachable from the other tabs.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The position order matches TAB_TITLES; any position past 3 yields the budget
                // tab.
                switch (position) {
                    case 0: return new RegisterFragment();
                    case 1: return new ListFragment();
                    case 2: return new AccountsFragment();
                    case 3: return new GraphFragment();
                    default: return new BudgetFragment();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        SlidingTabLayout tabs = findViewById(R.id.sliding_tabs);
        // The colorizer is set before setViewPager builds the tabs; the strip draws nothing until
        // both exist.
        tabs.setCustomTabColorizer(new SlidingTabColorizer(this));
        tabs.setViewPager(pager);
        // The accounts, graph and budget tabs are drawn anew when shown, with transactions
        // entered meanwhile
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions follow TAB_TITLES: 2 is accounts, 3 is graph, 4 is budget.
                if (position == 2 && AccountsFragment.hasActiveInstance())
                    AccountsFragment.instance.onResume();
                if (position == 3 && GraphFragment.hasActiveInstance())
                    GraphFragment.instance.updateGraph();
                if (position == 4 && BudgetFragment.hasActiveInstance())
                    BudgetFragment.instance.onResume();
            }
        });

        startupEventHandler = new StartupEventHandler(this);
        startupEventHandler.doingOnCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startupEventHandler.doingOnStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        // Returning after recreate skips the startup resume step, which runs again in the
        // recreated activity.
        if (lightTheme != Preferences.useLightTheme(this)) {
            recreate();
            return;
        }
        startupEventHandler.doingOnResume();
    }

    public void switchTab(int position) {
        pager.setCurrentItem(position);
    }

    /** The next start event is not to run the start checks (an ad is shown over the app). */
    public void skipNextPINCheck() {
        StartupEventHandler.skipNextOnStartEvent = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_backup:
                new SaveBackupDialog(this).show();
                return true;
            case R.id.menu_restore:
                new RestoreBackupDialog(this).show();
                return true;
            case R.id.menu_export_csv:
                export(new CSVGenerator(this));
                return true;
            case R.id.menu_export_excel:
                export(new ExcelGenerator(this));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Writes the active filter's transactions with the generator and hands the file to a send intent. */
    private void export(OutputGenerator generator) {
        File file = generator.createFile(FilterManager.getActiveFilter(this));
        // The authority, the package name plus ".files", must match a FileProvider declared in the
        // manifest, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(generator.getType());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, generator.getAdditionalInfo());
        // Lets the app picked in the chooser read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, file.getName()));
    }

    /** Continues what asked for a permission: 102 the upgrade backup, 104 the free-to-paid restore. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, as each request asks for one permission; a denied or
        // cancelled request does nothing.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;
        if (requestCode == 102)
            new LocalBackupManager(this).backup(null);
        else if (requestCode == 104)
            new LocalBackupManager(this).restoreTheMostRecentBackup();
    }
}
