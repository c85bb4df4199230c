package com.raldavex.moneywise.util;

import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise.MoneyWise;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads the HTML pages shipped in the assets.
 */
public class HtmlUtil {

    /** @return the asset's text (UTF-8), or "" if it cannot be read */
    public static String getAsset(Context ctx, String name) {
        try (InputStream in = ctx.getAssets().open(name)) {
            // "\A" matches only at the start of input, so next() returns the whole stream as one
            // token. An empty asset has no token, which is why hasNext() is checked.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            Log.e(MoneyWise.TAG, "Could not read the asset " + name, e);
            return "";
        }
    }
}
