package com.raldavex.moneywise.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.raldavex.moneywise.MoneyWise;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's one SQLite database (assets/schema.sql). The other DB classes extend this one; an
 * instance opens the database again on its next query after close().
 */
public class DataBase extends SQLiteOpenHelper {

    public static final String DB_NAME = "moneywise.db";

    protected final Context ctx;

    public DataBase(Context ctx) {
        super(ctx, DB_NAME, null, 1);
        this.ctx = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = ctx.getAssets().open("schema.sql")) {
            String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("--[^\n]*", "");
            for (String statement : sql.split(";")) {
                if (statement.trim().length() > 0)
                    db.execSQL(statement);
            }
        } catch (IOException e) {
            Log.e(MoneyWise.TAG, "Could not read the schema", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    protected SQLiteDatabase db() {
        return getWritableDatabase();
    }
}
