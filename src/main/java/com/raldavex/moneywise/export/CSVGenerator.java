/*
 * Exports the filtered transactions as delimited text: one header line, then one line per
 * transaction. The constructor reads the delimiter from preferences and decides once whether text
 * and number fields get quoted. write loads tag mappings and records from the database and builds
 * TransactionListMetadata from that list. The metadata decides on the currency-suffixed balance
 * header and the optional split-category column. Each row then comes from csv or csvForSetBalance.
 * The header and both row builders emit the same thirteen fields in the same order, plus a
 * fourteenth when split categories exist, so columns stay aligned.
 */
package com.raldavex.moneywise.export;

import android.content.Context;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.categories.CategoryManager;
import com.raldavex.moneywise.categories.SplitCategoryHelper;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.tags.Tag;
import com.raldavex.moneywise.transaction.EntryTypeEnum;
import com.raldavex.moneywise.transaction.TransactionDO;
import com.raldavex.moneywise.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class CSVGenerator extends OutputGenerator {

    private Context ctx;
    /**
     * Separator read from preferences at construction and used for every row; getAdditionalInfo
     * reads the preference again instead of using this field.
     */
    private String delimiter;
    private boolean quoteStrings;
    /**
     * Set only from the sample formatting in isCommaUsedAsDecimalSeparator, whatever the
     * delimiter; a number flagged this way still goes through quote, which adds quotes only when
     * quoteStrings is set or the text holds the delimiter or a line break.
     */
    private boolean quoteFloats;
    /**
     * Separator between tag names and between split-category entries within one field; with a
     * comma delimiter those fields are quoted anyway, since quoteStrings is then true.
     */
    private static final String COMMA = ", ";

    //////////////////////////////////////////////////////////

    public CSVGenerator(Context ctx) {
        this.ctx = ctx;
        // Must be read before the quoteStrings test below, which compares against it; a tab or any
        // other non-comma value leaves quoteStrings false.
        this.delimiter = Preferences.getCSVDelimiter(ctx);

        // if delimiter is , then string fields must be quoted
        quoteStrings = delimiter.equals(",");
        // if , is used as decimal separator, floats are quoted whenever strings are
        quoteFloats = isCommaUsedAsDecimalSeparator();
    }

    //////////////////////////////////////////////////////////

    @Override
    public String fileExtension() {
        return ".csv";
    }

    //////////////////////////////////////////////////////////

    @Override
    public void write(Writer writer, Filter filter) {
        DataBase db = null;
        try {
            // Opened inside the try so the finally block closes it after the rows are written,
            // also when a write throws.
            db = new DataBase(ctx);
            Map<Long, List<Tag>> tagMappings = db.getAllTagMappings();

            // Rows appear in the file in the order getRecords returns them.
            List<TransactionDO> transactions = db.getRecords(filter, -1, false);
            // Built from the same list that is written, so the header and every row agree on
            // whether the split-category column exists.
            TransactionListMetadata metadata = new TransactionListMetadata(ctx, transactions);
            writer.write(csvHeader(metadata));
            writer.write("\n");

            for (TransactionDO transaction : transactions) {
                // Set-balance entries carry no category, tags, type or amount, so they get a row
                // with those fields left empty.
                if (transaction.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE)
                    writer.write(csvForSetBalance(transaction, metadata));
                else
                    writer.write(csv(transaction, tagMappings, metadata));
                // A bare \n follows the header and every row, the last included, so the file ends
                // with a line break.
                writer.write("\n");
            }
        } catch (IOException e) {
            // An IOException ends the export, and reaches the caller as the Excel export's does
            throw new RuntimeException(e);
        } finally {
            db.close();
        }
    }

    //////////////////////////////////////////////////////////

    private String csvHeader(TransactionListMetadata metadata) {
        // The default currency code is appended only when the list mixes currencies, e.g. "Account
        // balance (EUR)".
        String balanceHeader = "Account balance";
        if (metadata.hasMultipleCurrencies())
            balanceHeader += " (" + Preferences.getCurrency(ctx).getCurrencyCode() + ")";

        StringBuilder buf = new StringBuilder();
        buf.append("id").append(delimiter);
        buf.append("Date").append(delimiter);
        buf.append("Category").append(delimiter);
        buf.append("Description").append(delimiter);
        buf.append("Tags").append(delimiter);
        buf.append("Type").append(delimiter);
        buf.append("Amount").append(delimiter);
        buf.append("Currency").append(delimiter);
        buf.append("Account").append(delimiter);
        buf.append(balanceHeader).append(delimiter);
        buf.append("Cleared").append(delimiter);
        buf.append("Amount in " + Preferences.getCurrency(ctx).getCurrencyCode()).append(delimiter);
        buf.append("Note");
        // Added under the same test that csv and csvForSetBalance use for their trailing field,
        // keeping the column count equal.
        if (metadata.hasSplitCategories())
            buf.append(delimiter).append("Split category");

        return buf.toString();
    }

    //////////////////////////////////////////////////////////

    private String csv(TransactionDO transaction, Map<Long, List<Tag>> allTagMappings, TransactionListMetadata metadata) {
        StringBuilder buf = new StringBuilder();
        // Twelve delimiters separate the thirteen header fields. Text goes through quote and
        // numbers through format, while id, date, type, currency code and the yes/no text are
        // written as they are.
        buf.append(transaction.getId()).append(delimiter);
        buf.append(transaction.getFormattedDate(ctx)).append(delimiter);
        buf.append(quote(CategoryManager.getCategoryName(ctx, transaction.getCategory()))).append(delimiter);
        buf.append(quote(transaction.getDescription())).append(delimiter);
        buf.append(quote(tags(transaction.getId(), allTagMappings))).append(delimiter);
        buf.append(ctx.getString(transaction.isExpense() ? R.string.expense : R.string.income)).append(delimiter);
        buf.append(format(transaction.getAmount())).append(delimiter);
        buf.append(transaction.getCurrencyCode()).append(delimiter);
        buf.append(quote(AccountManager.getAccount(ctx, transaction.getAccountId()).getName())).append(delimiter);
        buf.append(format(transaction.getAccountBalance())).append(delimiter);
        buf.append(transaction.isCleared() ? ctx.getString(R.string.yes) : ctx.getString(R.string.no)).append(delimiter);
        buf.append(format(transaction.getAmountInDefaultCurrency())).append(delimiter);
        buf.append(quote(transaction.getNote()));

        if (metadata.hasSplitCategories()) {
            // Entries are joined with COMMA and trimmed, then quoted like any other text field.
            String splitCategories = SplitCategoryHelper.prettyPrintSplitCategories(ctx,
                    metadata.getSplitCategories(transaction.getId()),
                    transaction.getCurrency(), COMMA).trim();
            buf.append(delimiter).append(quote(splitCategories));
        }

        return buf.toString();
    }

    //////////////////////////////////////////////////////////

    private String csvForSetBalance(TransactionDO transaction, TransactionListMetadata metadata) {
        // Twelve delimiters give the header's thirteen fields. The localized set-balance label
        // takes the Description column. Currency, account and balance carry data, and every other
        // field is empty.
        StringBuilder buf = new StringBuilder();
        buf.append(transaction.getId()).append(delimiter);
        buf.append(transaction.getFormattedDate(ctx)).append(delimiter);
        buf.append(delimiter);
        buf.append(quote(ctx.getString(R.string.set_account_balance))).append(delimiter);
        buf.append(delimiter);
        buf.append(delimiter);
        buf.append(delimiter);
        buf.append(transaction.getCurrencyCode()).append(delimiter);
        buf.append(quote(AccountManager.getAccount(ctx, transaction.getAccountId()).getName())).append(delimiter);
        buf.append(format(transaction.getAccountBalance())).append(delimiter);
        buf.append(delimiter); // Amount in Default Currency
        buf.append(delimiter); // Note
        // Keeps an empty trailing field so this row has as many columns as the header.
        if (metadata.hasSplitCategories())
            buf.append(delimiter);

        return buf.toString();
    }

    //////////////////////////////////////////////////////////

    private String tags(long transactionId, Map<Long, List<Tag>> allTagMappings) {
        // A transaction with no tag mapping gets an empty field.
        if (!allTagMappings.containsKey(transactionId))
            return "";

        String result = "";
        // Names are joined in list order, e.g. tags food and trip give "food, trip".
        for (Tag tag : allTagMappings.get(transactionId)) {
            if (result.length() > 0)
                result += COMMA;
            result += tag.getName();
        }
        return result;
    }

    //////////////////////////////////////////////////////////

    private String quote(String field) {
        // With another delimiter, a text that holds it or a line break is quoted too; quote
        // characters inside the field are doubled.
        if (!quoteStrings && (field == null || !field.contains(delimiter) && !field.contains("\n")))
            return field;

        // Example with delimiter ";": the text a;b "c" becomes "a;b ""c""". With the comma
        // delimiter every text field takes this path.
        return "\"" + String.valueOf(field).replace("\"", "\"\"") + "\"";
    }

    //////////////////////////////////////////////////////////

    private String format(float amount) {
        // With comma decimals and delimiter ",", 1.23 becomes 1,23 and is written as "1,23". With
        // delimiter ";" the same text holds no delimiter and stays bare.
        String result = Util.format(amount);
        if (!quoteFloats)
            return result;

        return quote(result);
    }

    //////////////////////////////////////////////////////////

    private static boolean isCommaUsedAsDecimalSeparator() {
        // This is a bit of a lousy, but effective, way to do this test.
        String formattedSample = Util.format(1.23f);
        // 1.23 has no thousands part, so any comma in the result can only be the decimal
        // separator.
        return formattedSample.contains(",");
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public String getAdditionalInfo() {
        // A tab is swapped for its localized name so the message shows something readable instead
        // of whitespace.
        String delimiter = Preferences.getCSVDelimiter(ctx);
        if (delimiter.equals("\t"))
            delimiter = ctx.getString(R.string.tab);

        String additionalInfo = "\n\n";
        additionalInfo += "Note: If you are trying to view the csv file in a spreadsheet application (such as Excel) and your data looks strange, please try the following: ";
        additionalInfo += "Instead of opening the file by double-clicking it in a file browser, first start the spreadsheet application and then import the file using the import wizard (usually found in the Data menu or File menu). ";
        additionalInfo += "This allows you to select delimiter (" + delimiter + ") and character encoding (Unicode UTF-8).";
        return additionalInfo;
    }

    //////////////////////////////////////////////////////////

    @Override
    public String getType() {
        // The charset named here matches the UTF-8 encoding the note in getAdditionalInfo tells
        // the user to pick.
        return "text/csv;charset=UTF-8";
    }

}
