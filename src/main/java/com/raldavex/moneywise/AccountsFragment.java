/*
 * Shows the list of accounts with the total balance and, when the end-of-month balance preference
 * is on, the total pending balance. It opens dialogs to add an account, edit one, or transfer
 * between accounts. onCreateView binds views and click listeners, and onActivityCreated prepares
 * the optional ad request. Each onResume refreshes stale balances, reloads the adapter from the
 * database and redraws the totals. The static instance is set on attach and cleared on detach for
 * hasActiveInstance(), and retaining the instance keeps lastBalanceRefresh and adRequest across
 * rotation.
 */
package com.raldavex.moneywise;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.accounts.AccountsAdapter;
import com.raldavex.moneywise.accounts.ManageAccountDialog;
import com.raldavex.moneywise.transfer.TransferDialog;
import com.raldavex.moneywise.util.AdUtil;
import com.raldavex.moneywise.util.CurrencyUtil;

public class AccountsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * The most recently attached fragment, or null after detach; read through hasActiveInstance.
	 */
	public static AccountsFragment instance;

	// Refresh account balances if more than 1 hour has elapsed
	private final static long REFRESH_BALANCE_INTERVAL_MILLIS = DateUtils.HOUR_IN_MILLIS;
	/**
	 * Wall-clock millis of the last full balance update. It starts at 0, so the first onResume
	 * always recalculates.
	 */
	private long lastBalanceRefresh;

	private TextView totalBalanceLabel;
	private TextView totalPendingBalanceLabel;
	private LinearLayout totalPendingBalanceRow;
	private ListView accountListView;
	private Button newAccountBtn;
	private Button transferBtn;
	/**
	 * Null unless ads are enabled both globally and for this view; handed unchanged to the
	 * adapter.
	 */
	private AdRequest adRequest;

	public static boolean hasActiveInstance()
	{
		return instance != null && instance.isAdded(); // isAdded: Return true if the fragment is currently added to its activity.
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		instance = this;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// retain instance across screen rotation
		setRetainInstance(true);

		final View rootView = inflater.inflate(R.layout.accounts_fragment, container, false);

		accountListView = rootView.findViewById(R.id.balance_account_list);
		totalBalanceLabel = rootView.findViewById(R.id.total_balance);
		totalPendingBalanceLabel = rootView.findViewById(R.id.total_pending_balance);
		totalPendingBalanceRow = rootView.findViewById(R.id.total_pending_balance_row);
		newAccountBtn = rootView.findViewById(R.id.add_account_btn);
		transferBtn = rootView.findViewById(R.id.transfer_between_accounts_btn);

		accountListView.setOnItemClickListener(this);

		newAccountBtn.setOnClickListener(this);
		transferBtn.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// get ad request (to propagate to all adapters)
		if(AdUtil.showAd(getActivity()) && AdUtil.showAdInAccountsView())
		{
            adRequest = AdUtil.getAdRequest(getActivity());

		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(getListAdapter() != null)
		{
			// The returned view is not used.
			getListAdapter().getAdView();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		recalculateAccountBalancesIfNecessary();
		
		// if the user has only one account, hide "transfer" button
		transferBtn.setVisibility(AccountManager.hasOnlyOneAccount(getActivity()) ? View.GONE : View.VISIBLE);

		// The adapter is created once, with the ad request. Later resumes reload that same adapter
		// from the database and notify it, so the list redraws.
		if(getListAdapter() == null)
		{
			accountListView.setAdapter(new AccountsAdapter(getActivity(), adRequest));
		}
		else
		{
			AccountsAdapter adapter = getListAdapter();
			adapter.loadDataFromDB(getActivity());
			adapter.notifyDataSetChanged();
		}
		getListAdapter().getAdView();
		
		float totalBalance = AccountManager.getTotalBalance(getActivity());
		totalBalanceLabel.setText(CurrencyUtil.formatAmount(getActivity(), totalBalance, Preferences.getCurrency(getActivity())));

		// Negative totals use the expense text colour, and zero or positive totals use black; for
		// example, -12.5 is coloured and 0 is black.
		totalBalanceLabel.setTextColor(getResources().getColor(totalBalance < 0 ? R.color.expense_btn_text : android.R.color.black));

		if(Preferences.isEndOfMonthBalanceEnabled(getActivity()))
		{
			totalPendingBalanceRow.setVisibility(View.VISIBLE);
			
			float totalPendingBalance = AccountManager.getTotalPendingBalance(getActivity());
			totalPendingBalanceLabel.setText(CurrencyUtil.formatAmount(getActivity(), totalPendingBalance, Preferences.getCurrency(getActivity())));
			totalPendingBalanceLabel.setTextColor(getResources().getColor(totalPendingBalance < 0 ? R.color.expense_btn_text : android.R.color.black));
		}
		else
		{
			totalPendingBalanceRow.setVisibility(View.GONE);
		}

		RegisterFragment.hideSoftKeyboardIfOpen();
	}

	private AccountsAdapter getListAdapter()
	{
		// Returns null before onCreateView has bound the list. Otherwise the cast assumes the
		// adapter is the AccountsAdapter that onResume installs.
		return accountListView == null ? null : (AccountsAdapter) accountListView.getAdapter();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		instance = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(getListAdapter() != null)
		{
			getListAdapter().getAdView();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.add_account_btn:
				// In the free version, reaching the account limit shows the limitation dialog and
				// breaks out before the create dialog opens. For example, 2 existing accounts
				// against a limit of 2 blocks creation.
				if(AppType.isFree())
				{
					if(AccountManager.getAllAccounts(getActivity()).size() >= AppType.MAX_ACCOUNTS_IN_FREE)
					{
						String msg = getString(R.string.limitations_accounts).replace("NUMBER", Integer.toString(AppType.MAX_ACCOUNTS_IN_FREE));
						AppType.showLimitationsDialog(getActivity(), msg);
						break;
					}
				}
				// create new account input box
				new ManageAccountDialog(getActivity()).show();
				break;

			case R.id.transfer_between_accounts_btn:
				// Transfers open only in the paid version; otherwise a limitation dialog is shown.
				if(AppType.isPayd())
				{
					new TransferDialog(getActivity(), -1).show();
				}
				else
				{
					AppType.showLimitationsDialog(getActivity(), getString(R.string.transfer_limitation));
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			// Maps the clicked row position back to an account through AccountManager. A position
			// that no longer matches the stored accounts throws and is handled below.
			int accountId = AccountManager.getAccountFromListIndex(getActivity(), position).getId();
			new ManageAccountDialog(getActivity(), accountId).show();
		}
		catch(IndexOutOfBoundsException e)
		{
			Log.w(MoneyWise.TAG, e.getMessage(), e);
			// Logs the failure and requests a redraw of the list instead of opening a dialog.
			accountListView.invalidate();
		}
	}

	private void recalculateAccountBalancesIfNecessary()
	{
		// time to update?
		if(System.currentTimeMillis() - lastBalanceRefresh > REFRESH_BALANCE_INTERVAL_MILLIS)
		{
			AccountManager.updateBalanceForAllAccounts(getActivity());
			lastBalanceRefresh = System.currentTimeMillis();
		}
	}
}
