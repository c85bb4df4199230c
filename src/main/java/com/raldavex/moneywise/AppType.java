package com.raldavex.moneywise;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Holds the free/paid switch and the limits that apply only to the free build.
 */
public class AppType
{
	// true = paid version, false = free
	private static final boolean IS_PAYD_APP = true;

	// max accounts that free version can use
	public static final int MAX_ACCOUNTS_IN_FREE = 2;

	// max filters that the free version can use
	public static final int MAX_FILTERS_IN_FREE = 3;

	// max tags that the free version can use
	public static final int MAX_TAGS_IN_FREE = 5;

	// max budget items that free version includes
	public static final int MAX_BUDGET_ITEMS_IN_FREE = 4;

	// max lines in HTML export
	public static final int MAX_LINES_IN_HTML_EXPORT = 10;


	public static boolean isFree()
	{
		// Always the opposite of isPayd, so exactly one of the two is true.
		return !isPayd();
	}

	public static boolean isPayd()
	{
		return IS_PAYD_APP;
	}

	/**
	 * The negative button opens the upgrade screen. The positive button only closes the dialog,
	 * which can also be dismissed with back.
	 */
	public static void showLimitationsDialog(Context ctx, String msg)
	{
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
                .setTitle(R.string.limitations_dialog_title)
                .setCancelable(true)
                .setNegativeButton(R.string.more_info, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ctx.startActivity(UpgradeActivity.buildRequestIntent(ctx));
                    }
                })
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // do nothing
                    }
                });
        builder.create().show();
	}

	public static void showLimitationsDialogFunction(Context ctx, int functionNameResId)
	{
		String functionName = ctx.getString(functionNameResId);
		// The resource string must contain the literal placeholder FUNCTIONNAME; if it is missing,
		// the message is shown unchanged.
		String msg = ctx.getString(R.string.limitation_function_blocked).replace("FUNCTIONNAME", functionName);
		showLimitationsDialog(ctx, msg);
	}
}
