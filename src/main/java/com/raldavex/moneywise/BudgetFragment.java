/*
 * Shows budget items for one week or one month, lets the user step back and forward through
 * periods, and displays total spent and total left in the default currency. The state is
 * budgetViewPeriod, loaded from sticky preferences, and budgetViewDate, saved in the instance
 * bundle. Every change to either is followed by updatePeriodBrowser, which relabels the period
 * button, rebuilds the list adapter and recomputes the totals. onResume repeats the list and total
 * refresh, and the add-budget dialog triggers onResume again through its listener. The static
 * instance is set on attach and cleared on detach for hasActiveInstance().
 */
package com.raldavex.moneywise;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.raldavex.moneywise.budget.BudgetItem;
import com.raldavex.moneywise.budget.BudgetListAdapter;
import com.raldavex.moneywise.budget.BudgetSettingsDialog;
import com.raldavex.moneywise.budget.OnBudgetModifiedListener;
import com.raldavex.moneywise.currency.ExchangeRateManager;
import com.raldavex.moneywise.db.SharedPreferencesManager;
import com.raldavex.moneywise.util.AdUtil;
import com.raldavex.moneywise.util.CurrencyUtil;
import com.raldavex.moneywise.util.DateUtil;

import java.util.Calendar;
import java.util.Currency;
import java.util.List;

public class BudgetFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * The last attached fragment, or null after detach.
	 */
	public static BudgetFragment instance;

	// view period of this screen
	private int budgetViewPeriod;

	// views
	private Button budgetViewPeriodBtn;
	private ImageView previousPeriodImg;
	private ImageView nextPeriodImg;
	private ListView budgetList;
	private TextView totalSpentLabel;
	private TextView totalLeftLabel;
	private Button addBudgetBtn;

	// the budget items
	private BudgetListAdapter budgetListAdapter;

	// the selected graph interval
	private Calendar budgetViewDate = Calendar.getInstance();

	// ads
	private AdRequest adRequest;

	/**
	 * Bundle key under which the viewed Calendar is saved and restored.
	 */
	private static final String BUDGET_DATE_KEY = "budgetDate";

	/**
	 * These values double as indices into the budget_view_period string array, because the period
	 * dialog uses the current period as its checked index and stores the chosen index.
	 */
	private static final int VIEW_PERIOD_WEEK = 0;
	private static final int VIEW_PERIOD_MONTH = 1;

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// retain instance across screen rotation
		setRetainInstance(true);

		final View rootView = inflater.inflate(R.layout.budget_fragment, container, false);
		budgetViewPeriodBtn = rootView.findViewById(R.id.budget_view_period);
		previousPeriodImg = rootView.findViewById(R.id.graph_previous);
		nextPeriodImg = rootView.findViewById(R.id.graph_next);
		budgetList = rootView.findViewById(R.id.budget_list);
		totalSpentLabel = rootView.findViewById(R.id.total_spent);
		totalLeftLabel = rootView.findViewById(R.id.total_left);
		addBudgetBtn = rootView.findViewById(R.id.add_budget_btn);
		addBudgetBtn.setOnClickListener(addBtnClickListener());

		// add event listeners to buttons and images
		previousPeriodImg.setOnClickListener(this);
		nextPeriodImg.setOnClickListener(this);
		budgetViewPeriodBtn.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// restore original calendar date
		if(savedInstanceState != null && savedInstanceState.containsKey(BUDGET_DATE_KEY))
		{
			// Replaces the default of the current time with the saved date. A bundle without the
			// key keeps the current time.
			budgetViewDate = (Calendar) savedInstanceState.getSerializable(BUDGET_DATE_KEY);
		}

		// get ad request (to propagate to all adapters)
		if(AdUtil.showAd(getActivity()) && AdUtil.showAdInBudgetView())
		{
			adRequest = AdUtil.getAdRequest(getActivity());
		}
		else
		{
			// Null is what the adapters receive when ads are off for this view.
			adRequest = null;
		}

		// load selected budget view period
		budgetViewPeriod = SharedPreferencesManager.getStickyBudgetViewPeriod(getActivity());

		// Builds the initial label, list and totals for the restored date and period.
		updatePeriodBrowser();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// getAdView is called on pause, resume and destroy whenever an adapter exists; its result
		// is not used here.
		if(budgetListAdapter != null)
		{
			budgetListAdapter.getAdView();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Recomputes the list and totals each time the screen returns to the foreground, in
		// addition to the refresh done in onActivityCreated.
		updateBudgetList();
		updateBudgetTotal();

		RegisterFragment.hideSoftKeyboardIfOpen();

		if(budgetListAdapter != null)
		{
			budgetListAdapter.getAdView();
		}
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

		if(budgetListAdapter != null)
		{
			budgetListAdapter.getAdView();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.budget_view_period:
				showSelectBudgetViewPeriodDialog();
				break;
			case R.id.graph_previous:
				if(budgetViewPeriod == VIEW_PERIOD_WEEK)
				{
					// Moves by a whole week or month. Calendar.add keeps the day in range, so
					// stepping from day 31 into a 30-day month lands on day 30.
					budgetViewDate.add(Calendar.WEEK_OF_YEAR, -1);
				}
				else
				{
					budgetViewDate.add(Calendar.MONTH, -1);
				}
				break;

			case R.id.graph_next:
				if(budgetViewPeriod == VIEW_PERIOD_WEEK)
				{
					budgetViewDate.add(Calendar.WEEK_OF_YEAR, 1);
				}
				else
				{
					budgetViewDate.add(Calendar.MONTH, 1);
				}
				break;
			// Unknown click sources only log; the period browser below still refreshes.
			default:
				Log.w(MoneyWise.TAG, "Illegal graph click source: " + v);
		}
		updatePeriodBrowser();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that onActivityCreated can restore the viewed period after the fragment is
		// recreated.
		savedInstanceState.putSerializable(BUDGET_DATE_KEY, budgetViewDate);
	}

	public void updateBudgetList()
	{
		if(getActivity() == null)
		{
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: updateBudgetList");
			return;
		}

		// A new adapter is built on every refresh from the current date and ad request, instead of
		// updating the old one.
		budgetListAdapter = new BudgetListAdapter(getActivity(), budgetViewDate, adRequest);
		budgetList.setAdapter(budgetListAdapter);
	}

	protected void updatePeriodBrowser()
	{
		if(getActivity() == null)
		{
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: updatePeriodBrowser");
			return;
		}

		// update the main browser button
		switch(budgetViewPeriod)
		{
			// The week label runs from the first to the last day of budgetViewDate's week, as
			// DateUtil computes them, formatted with the user's date format.
			case VIEW_PERIOD_WEEK:
				String from = Preferences.dateFormat(getActivity()).format(DateUtil.getFirstDayOfWeek(getActivity(), budgetViewDate));
				String to = Preferences.dateFormat(getActivity()).format(DateUtil.getLastDayOfWeek(getActivity(), budgetViewDate));
				budgetViewPeriodBtn.setText(from + " " + getString(R.string.to) + " " + to);
				break;
			case VIEW_PERIOD_MONTH:
				// The month label is the month name followed by the year.
				String month = DateUtil.getMonthName(getActivity(), budgetViewDate.get(Calendar.MONTH));
				int year = budgetViewDate.get(Calendar.YEAR);
				budgetViewPeriodBtn.setText(month + " " + year);
				break;
			default:
				Log.w(MoneyWise.TAG, "Illegal budgetViewPeriod: " + budgetViewPeriod);
		}

		// filter budget list given new date
		updateBudgetList();

		// update totals
		updateBudgetTotal();
	}

	private void updateBudgetTotal()
	{
		// get total spent / total left
		List<BudgetItem> budgetItems = ((BudgetListAdapter) budgetList.getAdapter()).getAllItems();
		// Depends on budgetList already holding a BudgetListAdapter, which both callers set by
		// calling updateBudgetList first.
		float totalSpent = 0;
		float totalLeft = 0;

		Currency defaultCurrency = Preferences.getCurrency(getActivity());
		for(BudgetItem bi : budgetItems)
		{
			// Both amounts are converted to the default currency for every item, but only items
			// flagged for the total are summed. For example, items with 40 and 10 left, where only
			// the first is flagged, give a total left of 40.
			float spentAmount = ExchangeRateManager.convert(getActivity(), bi.getLoggedAmount(), bi.getCurrencyCode(), defaultCurrency.getCurrencyCode());
			float leftAmount = ExchangeRateManager.convert(getActivity(), bi.calculateAmountLeft(), bi.getCurrencyCode(), defaultCurrency.getCurrencyCode());
			if(bi.isIncludeInBudgetTotal())
			{
				totalSpent += spentAmount;
				totalLeft += leftAmount;

			}
		}

		// Spent is shown as an absolute value, so a sum of -55 appears as 55. Left keeps its sign.
		totalSpentLabel.setText(getString(R.string.total_spent).replace("AMOUNT", CurrencyUtil.formatAmount(getActivity(), Math.abs(totalSpent), defaultCurrency)));
		totalLeftLabel.setText(getString(R.string.total_left).replace("AMOUNT", CurrencyUtil.formatAmount(getActivity(), totalLeft, defaultCurrency)));
	}

	private View.OnClickListener addBtnClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// check the free limitation
				int totalBudgetItems = budgetList.getChildCount() - 1;
				// The count is the list's child views minus one; for example, 5 children give 4.
				// Exactly reaching the free maximum shows the normal limit message, and going
				// beyond it shows the second message.
				if(AppType.isFree() && totalBudgetItems == AppType.MAX_BUDGET_ITEMS_IN_FREE)
				{
					AppType.showLimitationsDialog(getActivity(), getString(R.string.limitations_budget).replace("NUMBER", String.valueOf(AppType.MAX_BUDGET_ITEMS_IN_FREE)));
					return;
				}
				else if(AppType.isFree() && totalBudgetItems > AppType.MAX_BUDGET_ITEMS_IN_FREE)
				{
					// more budget items than the free version allows
					AppType.showLimitationsDialog(getActivity(), getString(R.string.limitations_budget_bug).replaceAll("NUMBER", String.valueOf(AppType.MAX_BUDGET_ITEMS_IN_FREE)));
					return;
				}

				// set listener so that list changes when budget item is modified
				OnBudgetModifiedListener l = new OnBudgetModifiedListener()
				{
					@Override
					public void onDeleted()
					{
						// Reusing onResume rebuilds the list and totals after the dialog deletes
						// or changes an item.
						BudgetFragment.this.onResume();

					}

					@Override
					public void onChanged()
					{
						BudgetFragment.this.onResume();
					}
				};

				// The listener is handed to the dialog so that it can trigger the refresh above.
				new BudgetSettingsDialog(getActivity(), l).show();
			}
		};
	}
	private void showSelectBudgetViewPeriodDialog()
	{
		// The order of options in this array must match VIEW_PERIOD_WEEK and VIEW_PERIOD_MONTH,
		// because indices pass straight between the array and the period field.
		String[] values = getResources().getStringArray(R.array.budget_view_period);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_view_period);

		builder.setSingleChoiceItems(values, budgetViewPeriod, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// store view period
				SharedPreferencesManager.setStickyBudgetViewPeriod(getActivity(), which);
				// Any choice other than week is treated as month.
				if(which == VIEW_PERIOD_WEEK)
				{
					budgetViewPeriod = VIEW_PERIOD_WEEK;
				}
				else
				{
					// For example, if today is day 31 and a 28-day month is being viewed, day 28
					// is selected.
					budgetViewPeriod = VIEW_PERIOD_MONTH;
					// Sets the day of month to today's day, or the month's last day in a shorter month.
					budgetViewDate.set(Calendar.DAY_OF_MONTH, Math.min(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
							budgetViewDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
				}

				updatePeriodBrowser();
				dialog.dismiss();
			}
		});

		// The reset button is set as the dialog's custom view.
		Button resetDateBtn = new Button(getActivity());
		resetDateBtn.setText(R.string.reset_date);
		builder.setView(resetDateBtn);
		// The dialog is created before the button listener is attached, so that the listener can
		// capture it and close it.
		final AlertDialog dialog = builder.create();
		resetDateBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Jumps back to the current time while keeping the chosen period.
				budgetViewDate = Calendar.getInstance();
				updatePeriodBrowser();
				dialog.cancel();
			}
		});

		dialog.show();

	}
}
