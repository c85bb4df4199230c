/*
 * Supplies the accounts list view with one row per account from AccountManager's cache, plus one
 * ad row after the last account when an ad request is given. Each account row shows the name, the
 * balance (coloured when negative), the last transaction date, and the pending balance when
 * end-of-month balance is enabled.
 */
package com.raldavex.moneywise.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.util.CurrencyUtil;

import java.util.Date;
import java.util.List;

public class AccountsAdapter extends BaseAdapter
{
	private Context ctx;
	private List<AccountDO> accounts;
	private AdRequest adRequest;
	private TextView adView;

	public AccountsAdapter(Context ctx, AdRequest adRequest)
	{
		this.ctx = ctx;
		this.adRequest = adRequest;
		loadDataFromDB(ctx);
	}

	public void loadDataFromDB(Context ctx)
	{
		// May trigger a database load inside AccountManager when its cache is null or empty.
		accounts = AccountManager.getAllAccounts(ctx);
	}

	public TextView getAdView()
	{
		return adView;
	}

	@Override
	public int getCount()
	{
		// Example: three accounts with an ad request give a count of 4, and position 3 is the ad
		// row.
		if (adRequest == null)
			return accounts.size();
		else
			return accounts.size() + 1;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports the same id, -1.
		return -1;
	}

	@Override
	public AccountDO getItem(int position)
	{
		// The index just past the last account is the ad row; without an ad request getCount never
		// reaches it.
		if (position == accounts.size()) // This is the position where the ad will be placed
			return null;
		
		return accounts.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AccountDO accountDO = getItem(position);

		if (accountDO == null) // Add the Ad
		{
			LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The latest ad view inflated is kept so getAdView can hand it out.
			adView = (TextView)inflater.inflate(R.layout.ad_space_in_accounts_list, parent, false);
			
			return adView;
		}
		else
		{
			LayoutInflater rowInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = rowInflater.inflate(R.layout.accounts_list_row, parent, false);
	
			TextView nameView = rowView.findViewById(R.id.balance_account_name);
			TextView balanceView = rowView.findViewById(R.id.balance_account_balance);
			TextView lastTransactionView = rowView.findViewById(R.id.balance_account_last_updated);
			TextView pendingBalanceView = rowView.findViewById(R.id.balance_account_pending_balance);
	
			nameView.setText(accountDO.getName());
			
			balanceView.setText(CurrencyUtil.formatAmount(ctx, accountDO.getBalance(), Preferences.getCurrency(ctx)));
			// Only negative balances change colour; each row is freshly inflated, so other rows
			// keep the layout's colour.
			if (accountDO.getBalance() < 0)
				balanceView.setTextColor(ctx.getResources().getColor(R.color.expense_btn_text));
			
			// Read from the date map AccountManager fills during refresh and updateBalance; null
			// means the account has no transactions.
			Date lastAccountTransactionDate = AccountManager.getLastTransactionDate(accountDO.getId());
			
			if (lastAccountTransactionDate == null)
				lastTransactionView.setText(ctx.getString(R.string.no_transactions));
			else
				lastTransactionView.setText(ctx.getString(R.string.last_transaction) + " " + Preferences.dateFormat(ctx).format(lastAccountTransactionDate.getTime()));
			
			// When disabled, the pending view keeps whatever text the row layout gives it.
			if (Preferences.isEndOfMonthBalanceEnabled(ctx))
				pendingBalanceView.setText(CurrencyUtil.formatAmount(ctx, accountDO.getPendingBalance(), Preferences.getCurrency(ctx)));
	
			return rowView;
		}
	}
}
