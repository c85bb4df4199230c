/*
 * Checks the CSV and Excel exports reached from the main menu: each sends a chooser around an
 * ACTION_SEND intent whose stream URI comes from the app's FileProvider, and export() reads that
 * file back as text. Transactions are saved directly through TransactionManager and the database
 * classes, and each whole file is compared with an expected text in which "@" stands for today's
 * date. The @After method restores the JVM-wide default locale and an empty filter, because the
 * delimiter test changes both.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.currency.ExchangeRateManager;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.db.SplitCategoryDB;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.filter.FilterManager;
import com.raldavex.moneywise.transaction.EntryTypeEnum;
import com.raldavex.moneywise.transaction.SplitCategoryDO;
import com.raldavex.moneywise.transaction.TransactionDO;
import com.raldavex.moneywise.transaction.TransactionManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Locale at construction, put back after each test.
     */
    private final Locale locale = Locale.getDefault();
    private MoneyWise a;
    private Intent sent;

    @After
    public void restore() {
        Locale.setDefault(locale);
        FilterManager.setActiveFilter(a, new Filter());
    }

    /** One external folder for all: FileProvider keeps the first folder it sees for the JVM's life. */
    private void start() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("java.io.tmpdir"), "moneywise-sd"));
        a = TestApp.start();
        FilterManager.setActiveFilter(a, new Filter());
    }

    /**
     * Dated now; a negative amount also sets the boolean after currency, type indexes
     * EntryTypeEnum, and tags are tag ids.
     */
    private TransactionDO save(String description, float amount, String currency, int category, int type, Integer... tags) {
        TransactionDO t = new TransactionDO(a, new Date(), new CategoryKey(category), description, amount, currency,
                amount < 0, 1, true, EntryTypeEnum.values()[type], "");
        TransactionManager.saveTransaction(a, t, new HashSet<>(Arrays.asList(tags)));
        return t;
    }

    /** Picks the menu item, checks the chooser around the send intent, returns the file (xls cells joined by ","). */
    private String export(int item, String extension, String type) throws Exception {
        shadowOf(a).clickMenuItem(item);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // One comparison covers chooser action, send action, MIME type and FileProvider authority
        // together.
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + type + "com.raldavex.moneywise.files",
                chooser.getAction() + sent.getAction() + sent.getType() + uri.getAuthority());
        assertTrue(uri.getPath().endsWith(extension) && (sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // left open: closing a provider stream trips Robolectric on JDK 17
        byte[] bytes = a.getContentResolver().openInputStream(uri).readAllBytes();
        if (extension.equals(".csv"))
            return new String(bytes, "UTF-8");
        // Only the first sheet is read; every row is cut to the header row's cell count, and
        // DataFormatter gives each cell its displayed text, so empty cells become empty strings.
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(bytes)).getSheetAt(0);
        StringBuilder text = new StringBuilder();
        for (Row row : sheet) {
            for (int i = 0; i < sheet.getRow(0).getLastCellNum(); i++)
                text.append(i > 0 ? "," : "").append(new DataFormatter().formatCellValue(row.getCell(i)));
            text.append("\n");
        }
        return text.toString();
    }

    private String today(String text) {
        // Replaces each "@" in the expected text with today's date in the app's date format.
        return text.replace("@", Preferences.dateFormat(a).format(new Date()));
    }

    /** Three transactions (one split, EUR and USD, one tagged) go through the menu into a CSV and an .xls alike. */
    @Test
    public void exportsCsvAndExcelThroughTheMenu() throws Exception {
        start();
        // EUR at 1.5 turns the Trip's -40 EUR into -60.00 in USD.
        ExchangeRateManager.setRate(a, "EUR", 1.5f);
        DataBase db = new DataBase(a);
        // Inserted in this order, work gets id 1 and food id 2; Lunch gets both and the CSV lists
        // them sorted as "food, work".
        db.getWritableDatabase().execSQL("INSERT INTO tags (name) VALUES ('work'), ('food')");
        db.close();
        save("Lunch", -12.5f, "USD", 1, 0, 1, 2);
        save("Trip", -40, "EUR", 2, 0);
        // Category -2 shows as Split; its two parts are saved next, and the CSV joins them in the
        // last column.
        TransactionDO split = save("Shop", -50, "USD", -2, 0);
        SplitCategoryDB splits = new SplitCategoryDB(a);
        splits.saveOrUpdateSplitCategories(split, new LinkedHashSet<>(Arrays.asList(
                new SplitCategoryDO(new CategoryKey(4), -30), new SplitCategoryDO(new CategoryKey(9), -20))));
        splits.close();

        // Rows come newest first, and the balance adds up from the oldest: -12.50, then -12.50 -
        // 60 = -72.50, then -72.50 - 50 = -122.50.
        String csv = today("id,Date,Category,Description,Tags,Type,Amount,Currency,Account,Account balance (USD),"
                + "Cleared,Amount in USD,Note,Split category\n3,@,\"Split\",\"Shop\",\"\",Expense,-50.00,USD,\"Cash\","
                + "-122.50,Yes,-50.00,\"\",\"Entertainment -$30.00, Groceries -$20.00\"\n"
                + "2,@,\"Housing\",\"Trip\",\"\",Expense,-40.00,EUR,\"Cash\",-72.50,Yes,-60.00,\"\",\"\"\n"
                + "1,@,\"Food\",\"Lunch\",\"food, work\",Expense,-12.50,USD,\"Cash\",-12.50,Yes,-12.50,\"\",\"\"\n");
        assertEquals(csv, export(R.id.menu_export_csv, ".csv", "text/csv;charset=UTF-8"));
        // The .xls holds the same cells without the CSV quotes.
        assertEquals(csv.replace("\"", ""), export(R.id.menu_export_excel, ".xls", "application/vnd.ms-excel"));
        save("Say \"hi\"", -1, "USD", 3, 0);
        // A quote inside a text is doubled, and the whole field is quoted.
        assertTrue(export(R.id.menu_export_csv, ".csv", "text/csv;charset=UTF-8").contains(",\"Say \"\"hi\"\"\","));
    }

    /** "," quotes texts (and amounts with a decimal comma), ";" and tab nothing; balance rows keep the columns; the filter counts. */
    @Test
    public void delimiterQuotingBalanceRowsAndFilter() throws Exception {
        start();
        save("Pay", 1000, "USD", 7, 0);
        // A null description with type index 1 and category -1 exports as "Set account balance",
        // with empty category, tags, type, amount and cleared cells.
        save(null, 700, "USD", -1, 1);
        save("Bus", -2.5f, "USD", 3, 0);
        String csv = today("id,Date,Category,Description,Tags,Type,Amount,Currency,Account,Account balance,Cleared,"
                + "Amount in USD,Note\n3,@,\"Transport\",\"Bus\",\"\",Expense,-2.50,USD,\"Cash\",997.50,Yes,-2.50,\"\"\n"
                + "2,@,,\"Set account balance\",,,,USD,\"Cash\",700.00,,,\n"
                + "1,@,\"Salary\",\"Pay\",\"\",Income,1000.00,USD,\"Cash\",1000.00,Yes,1000.00,\"\"\n");
        String plain = csv.replace("\"", "");
        // Each case gives delimiter, locale and expected file.
        String[][] cases = {{",", "en-US", csv}, {";", "en-US", plain.replace(",", ";")},
                {",", "de-DE", csv.replaceAll("(-?\\d+)\\.(\\d\\d)", "\"$1,$2\"")},
                {";", "de-DE", plain.replace(",", ";").replace('.', ',')}, {"\t", "en-US", plain.replace(",", "\t")}};
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(a).edit().putString("csv_delimiter", c[0]).commit();
            Locale.setDefault(Locale.forLanguageTag(c[1]));
            assertEquals(c[2], export(R.id.menu_export_csv, ".csv", "text/csv;charset=UTF-8"));
        }
        // The last case was tab, and the send text names that delimiter.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("delimiter (Tab)"));

        Filter filter = new Filter();
        // With expenses off, the Bus row (id 3) drops out; the expected text is cut from the start
        // of "3," to the start of "2,".
        filter.expenses = false;
        FilterManager.setActiveFilter(a, filter);
        assertEquals(plain.substring(0, plain.indexOf("3,")) + plain.substring(plain.indexOf("2,")),
                export(R.id.menu_export_excel, ".xls", "application/vnd.ms-excel"));
        // The .xls export leaves the send text empty here.
        assertEquals("", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
