package com.raldavex.moneywise.export;

import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An export format: writes the transactions of a filter into a file in the temporary folder,
 * to be sent with the MIME type and text the generator gives.
 */
public abstract class OutputGenerator {

    /** e.g. ".csv" */
    public abstract String fileExtension();

    public abstract void write(Writer writer, Filter filter);

    /** Text to send along with the file. */
    public abstract String getAdditionalInfo();

    /** The MIME type of the file. */
    public abstract String getType();

    /** Writes the filter's transactions into a new UTF-8 file named by fileName(fileExtension()). */
    public File createFile(Filter filter) {
        // The name is appended directly, so sdTempPath() has to end with a separator.
        File file = new File(FileUtil.sdTempPath() + fileName(fileExtension()));
        // Always UTF-8, whatever the platform default. The writer is closed even when write
        // throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            write(writer, filter);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /** A dated file name with the extension, e.g. moneywise_2024-05-31_18-02.csv */
    protected String fileName(String extension) {
        // Minute resolution: a second export in the same minute with the same extension overwrites
        // the first. Locale.US keeps the digits ASCII.
        return "moneywise_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date()) + extension;
    }
}
