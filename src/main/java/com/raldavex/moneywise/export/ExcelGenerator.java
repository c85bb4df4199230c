/*
 * Builds an .xls workbook of the filtered transactions with Apache POI HSSF, using the same
 * columns and header rules as the CSV export. Only createFile works here; fileExtension and write
 * throw. createFile shows a non-cancelable progress dialog and reads tag mappings and records. It
 * fills one sheet through createHeader, createRow and createSetBalanceRow, which share the rownum
 * counter, then writes the workbook to a temporary file and returns it. Amounts and balances land
 * in text cells, while the id is stored as a number.
 */
package com.raldavex.moneywise.export;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise.MoneyWise;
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
import com.raldavex.moneywise.util.FileUtil;
import com.raldavex.moneywise.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelGenerator extends OutputGenerator {

    private Context ctx;
    /**
     * Next sheet row to create. createFile resets it to 0 before the header, and each row method
     * takes and advances it, so rows must be added in order through these methods.
     */
    private int rownum;

    //////////////////////////////////////////////////////////

    public ExcelGenerator(Context ctx) {
        this.ctx = ctx;
    }

    //////////////////////////////////////////////////////////

    @Override
    public String fileExtension() {
        // Output goes only through createFile, which names its own file with ".xls", so the
        // generic extension and writer path are not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(Writer writer, Filter filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File createFile(Filter filter) {
        // Shown before the database work and dismissed before the method returns or rethrows.
        ProgressDialog progressDialog = createProgressDialog();
        progressDialog.show();
        DataBase db = new DataBase(ctx);
        Map<Long, List<Tag>> tagMappings = db.getAllTagMappings();
        List<TransactionDO> transactions = db.getRecords(filter, -1, false);
        // Closed before the workbook is built, since everything needed is now held in tagMappings
        // and transactions.
        db.close();

        TransactionListMetadata metadata = new TransactionListMetadata(ctx, transactions);

        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();

        // Without this reset, a second call on the same instance would start the new sheet at the
        // old row count, leaving empty rows above the header.
        rownum = 0;
        createHeader(sheet, metadata);
        for (TransactionDO transaction : transactions) {
            if (transaction.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
                createSetBalanceRow(sheet, transaction, metadata);
            } else {
                createRow(sheet, transaction, tagMappings, metadata);
            }
        }

        FileOutputStream fileOutputStream = null;
        // Holds a write failure until the stream is closed and the dialog dismissed, so both
        // happen before the exception leaves the method.
        RuntimeException exception = null;
        // Temporary directory plus the name fileName builds with the .xls extension; the returned
        // File points at this path.
        String path = FileUtil.sdTempPath() + fileName(".xls");

        try {
            fileOutputStream = new FileOutputStream(path);
            wb.write(fileOutputStream);
        } catch (IOException e) {
            exception = new RuntimeException(e);
            Log.e(MoneyWise.TAG, e.getMessage(), e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Can be safely ignored
                }
            }
        }

        progressDialog.dismiss();

        // Rethrown only here, after cleanup; it wraps the IOException, which has already been
        // logged.
        if (exception != null)
            throw exception;

        return new File(path);
    }

    //////////////////////////////////////////////////////////

    private void createHeader(Sheet sheet, TransactionListMetadata metadata) {
        String balanceHeader = "Account balance";
        if (metadata.hasMultipleCurrencies())
            balanceHeader += " (" + Preferences.getCurrency(ctx).getCurrencyCode() + ")";

        // Row 0, because createFile reset rownum just before calling this method.
        Row row = sheet.createRow(rownum++);

        short cellnum = 0;
        createCell(row, cellnum++, "id");
        createCell(row, cellnum++, "Date");
        createCell(row, cellnum++, "Category");
        createCell(row, cellnum++, "Description");
        createCell(row, cellnum++, "Tags");
        createCell(row, cellnum++, "Type");
        createCell(row, cellnum++, "Amount");
        createCell(row, cellnum++, "Currency");
        createCell(row, cellnum++, "Account");
        createCell(row, cellnum++, balanceHeader);
        createCell(row, cellnum++, "Cleared");
        createCell(row, cellnum++, "Amount in " + Preferences.getCurrency(ctx).getCurrencyCode());
        createCell(row, cellnum++, "Note");

        // Same condition as in createRow, so the extra header cell exists only when rows fill that
        // column.
        if (metadata.hasSplitCategories())
            createCell(row, cellnum++, "Split category");
    }

    //////////////////////////////////////////////////////////

    private void createRow(Sheet sheet, TransactionDO transaction, Map<Long, List<Tag>> allTagMappings, TransactionListMetadata metadata) {
        Row row = sheet.createRow(rownum++);
        short cellnum = 0;

        // The id uses the long overload and becomes a numeric cell. Every other value, amounts
        // included, is a string: formatted by Util.format as in the CSV export, but never quoted.
        createCell(row, cellnum++, transaction.getId());
        createCell(row, cellnum++, transaction.getFormattedDate(ctx));
        createCell(row, cellnum++, CategoryManager.getCategoryName(ctx, transaction.getCategory()));
        createCell(row, cellnum++, transaction.getDescription());
        createCell(row, cellnum++, tags(transaction.getId(), allTagMappings));
        createCell(row, cellnum++, ctx.getString(transaction.isExpense() ? R.string.expense : R.string.income));
        createCell(row, cellnum++, Util.format(transaction.getAmount()));
        createCell(row, cellnum++, transaction.getCurrencyCode());
        createCell(row, cellnum++, AccountManager.getAccount(ctx, transaction.getAccountId()).getName());
        createCell(row, cellnum++, Util.format(transaction.getAccountBalance()));
        createCell(row, cellnum++, transaction.isCleared() ? ctx.getString(R.string.yes) : ctx.getString(R.string.no));
        createCell(row, cellnum++, Util.format(transaction.getAmountInDefaultCurrency()));
        createCell(row, cellnum++, transaction.getNote());

        if (metadata.hasSplitCategories()) {
            // Joined with ", " and trimmed, as in the CSV export.
            String splitCategories = SplitCategoryHelper.prettyPrintSplitCategories(ctx,
                    metadata.getSplitCategories(transaction.getId()),
                    transaction.getCurrency(), ", ").trim();
            createCell(row, cellnum++, splitCategories);
        }
    }

    //////////////////////////////////////////////////////////

    private void createSetBalanceRow(Sheet sheet, TransactionDO transaction, TransactionListMetadata metadata) {
        // Only id, date, label, currency, account and balance are filled. Category, tags, type and
        // amount are skipped by advancing cellnum, and nothing is created after the balance, so
        // those cells stay absent rather than empty strings.
        Row row = sheet.createRow(rownum++);
        short cellnum = 0;
        createCell(row, cellnum++, transaction.getId());
        createCell(row, cellnum++, transaction.getFormattedDate(ctx));
        cellnum++; // Category
        createCell(row, cellnum++, ctx.getString(R.string.set_account_balance));
        cellnum++; // Tags
        cellnum++; // Type
        cellnum++; // Amount
        createCell(row, cellnum++, transaction.getCurrencyCode());
        createCell(row, cellnum++, AccountManager.getAccount(ctx, transaction.getAccountId()).getName());
        createCell(row, cellnum++, Util.format(transaction.getAccountBalance()));
    }

    //////////////////////////////////////////////////////////

    private Cell createCell(Row row, int cellnum, String value) {
        Cell cell = row.createCell(cellnum);
        cell.setCellValue(value);
        return cell;
    }

    //////////////////////////////////////////////////////////

    private Cell createCell(Row row, int cellnum, long value) {
        // The long widens to a double for setCellValue, so the cell holds a number rather than
        // text.
        Cell cell = row.createCell(cellnum);
        cell.setCellValue(value);
        return cell;
    }

    //////////////////////////////////////////////////////////

    private String tags(long transactionId, Map<Long, List<Tag>> allTagMappings) {
        // Same joining as in the CSV export: empty when the transaction has no mapping, otherwise
        // names separated by ", " in list order.
        if (!allTagMappings.containsKey(transactionId))
            return "";

        String result = "";
        for (Tag tag : allTagMappings.get(transactionId)) {
            if (result.length() > 0)
                result += ", ";
            result += tag.getName();
        }
        return result;
    }

    //////////////////////////////////////////////////////////

    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setMessage(ctx.getString(R.string.please_wait));
        // The user cannot dismiss it; createFile dismisses it once the file is written or the
        // write has failed.
        dialog.setCancelable(false);
        return dialog;
    }

    //////////////////////////////////////////////////////////

    @Override
    public String getAdditionalInfo() {
        // The spreadsheet format gets no extra note for the user.
        return "";
    }

    @Override
    public String getType() {
        // MIME type of the binary .xls format that HSSFWorkbook writes.
        return "application/vnd.ms-excel";
    }
}
