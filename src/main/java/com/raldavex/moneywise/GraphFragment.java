/*
 * Draws the stored transactions as charts, picked by the position of graphTypeSpinner: 0 and 3 are
 * daily bars for one month (expenses, income), 1 and 4 are monthly bars across one year (expenses,
 * income), and 2 is a pie of one month's expense totals split into labelled slices. The spinner,
 * the period arrows and label, both filter dialogs and the labels-outside checkbox all end in
 * updateGraph, which shows one chart and fills it from DataBase queries built from the graph
 * filter plus the year and month of graphDate. graphDate is the shared period cursor and survives
 * recreation through the saved-state bundle. The spinner choice and the checkbox state are kept in
 * SharedPreferencesManager.
 */
package com.raldavex.moneywise;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.raldavex.moneywise.data.SumByDay;
import com.raldavex.moneywise.data.SumByMonth;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.db.SharedPreferencesManager;
import com.raldavex.moneywise.diagram.PieItem;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.filter.FilterDialog;
import com.raldavex.moneywise.filter.FilterManager;
import com.raldavex.moneywise.filter.FilterMode;
import com.raldavex.moneywise.filter.FilterQuickSelectDialog;
import com.raldavex.moneywise.filter.OnFilterUpdatedListener;
import com.raldavex.moneywise.util.AdUtil;
import com.raldavex.moneywise.util.CurrencyUtil;
import com.raldavex.moneywise.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class GraphFragment extends BaseFragment	implements AdapterView.OnItemSelectedListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Bundle key under which onSaveInstanceState stores graphDate and onActivityCreated reads it
	 * back.
	 */
	private static final String GRAPH_DATE_KEY = "graphDate";

	/**
	 * Set in onAttach and cleared in onDetach, so other screens can reach this fragment while it
	 * is attached; hasActiveInstance is the guard to check first.
	 */
	public static GraphFragment instance;
	/**
	 * Any day inside the shown period. Only its year and month feed the queries, and
	 * goPrevious/goNext move it by a month or a year depending on the chart type.
	 */
	private Calendar graphDate = Calendar.getInstance();
	private DataBase db;
	/**
	 * Bar colours resolved once in onCreate. populateBarChart uses red when isExpense is true
	 * (positions 0 and 1) and green otherwise.
	 */
	private int redColor;
	private int greenColor;

	// UI
	protected Spinner graphTypeSpinner;
	private ImageButton filterBtn;
	private ImageButton filterQuickSelectBtn;
	private TextView filterSummaryLabel;
	protected TextView graphPeriod;
	protected ImageView previousPeriodImg;
	protected ImageView nextPeriodImg;
	protected BarChart barChartView;
	protected PieChart pieChartView;
	protected TextView pieChartTotalLabel;
	protected LinearLayout pieChartLegendContainer;
	private CheckBox pieChartDrawLabelsOutsideChb;
	protected TextView noDataFoundLabel;
	private TextView adView;

	/**
	 * True only when the static reference is set and that fragment is currently added to an
	 * activity.
	 */
	public static boolean hasActiveInstance() {
		return instance != null && instance.isAdded();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		instance = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		redColor = getResources().getColor(R.color.chili_red);
		greenColor = getResources().getColor(R.color.green);
		db = new DataBase(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retaining the instance keeps graphDate and the other fields across configuration
		// changes, but the view hierarchy is still inflated and bound again on each call.
		setRetainInstance(true);
		View rootView = inflater.inflate(R.layout.graph_fragment, container, false);
		setupView(rootView);
		return rootView;
	}

	/**
	 * Binds every widget and routes clicks to onClick, spinner changes to onItemSelected and the
	 * checkbox to onCheckedChanged. It then applies the fixed chart styling once per view; the
	 * data is set later by updateGraph.
	 */
	private void setupView(View rootView) {
		graphTypeSpinner =  rootView.findViewById(R.id.graph_type_spinner);
		filterBtn = rootView.findViewById(R.id.filter_btn);
		filterQuickSelectBtn = rootView.findViewById(R.id.filter_quick_select_btn);
		filterSummaryLabel = rootView.findViewById(R.id.filter_summary);
		graphPeriod = rootView.findViewById(R.id.graph_period);
		previousPeriodImg = rootView.findViewById(R.id.graph_previous);
		nextPeriodImg = rootView.findViewById(R.id.graph_next);
		barChartView = rootView.findViewById(R.id.bar_chart);
		pieChartView = rootView.findViewById(R.id.pie_chart);
		pieChartTotalLabel = rootView.findViewById(R.id.pie_chart_total);
		pieChartLegendContainer = rootView.findViewById(R.id.pie_chart_legend);
		pieChartDrawLabelsOutsideChb = rootView.findViewById(R.id.pie_chart_labels_outside_chb);
		noDataFoundLabel = rootView.findViewById(R.id.no_data_found);
		adView = rootView.findViewById(R.id.ad_graph);

		graphTypeSpinner.setOnItemSelectedListener(this);
		filterBtn.setOnClickListener(this);
		filterQuickSelectBtn.setOnClickListener(this);
		previousPeriodImg.setOnClickListener(this);
		graphPeriod.setOnClickListener(this);
		nextPeriodImg.setOnClickListener(this);
		pieChartDrawLabelsOutsideChb.setOnCheckedChangeListener(this);
		setupBarChart();
		setupPieChart();
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restore the previously shown period
		if (savedInstanceState != null && savedInstanceState.containsKey(GRAPH_DATE_KEY)) {
			graphDate = (Calendar) savedInstanceState.getSerializable(GRAPH_DATE_KEY);
		}
		// Passing true shows the banner whenever ads are enabled. updateGraph calls this again
		// with false for the pie chart, which hides it on small screens.
		setAdVisibility(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored chart type is restored before the redraw, so updateGraph, the period text and
		// the filter buttons all read the same spinner position.
		graphTypeSpinner.setSelection(SharedPreferencesManager.getStickyGraphTypeIndex(getActivity()));
		updateGraph();
		updateFilterButtonsVisibility();
		RegisterFragment.hideSoftKeyboardIfOpen();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The whole Calendar is stored, including its day, and it comes back as the same period.
		outState.putSerializable(GRAPH_DATE_KEY, graphDate);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		instance = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Every branch falls through to the redraw below, so any click refreshes the chart and the
		// period text. For the two filter buttons that redraw runs with the old filter;
		// filterSelectCallback redraws again once a filter is applied.
		switch (view.getId()) {
			case R.id.graph_previous:
				goPrevious();
				break;
			case R.id.graph_period:
				// Select today
				graphDate.setTime(new Date());
				break;
			case R.id.graph_next:
				goNext();
				break;
			case R.id.filter_btn:
				FilterDialog filterDialog = new FilterDialog(getActivity(), filterSelectCallback,
						FilterManager.getGraphFilter(getActivity()), FilterMode.GRAPH);
				filterDialog.show();
				break;
			case R.id.filter_quick_select_btn:
				FilterQuickSelectDialog filterQuickSelectDialog = new FilterQuickSelectDialog(getActivity(), filterSelectCallback);
				filterQuickSelectDialog.show();
				break;
			default:
				Log.w(MoneyWise.TAG, "Illegal graph click source: " + view);
		}
		updateGraph();
		updatePeriodBrowser();
	}

	/**
	 * Shared by both filter dialogs. It stores the chosen filter as active and reruns onResume to
	 * reapply the spinner, redraw and refresh the filter buttons. It then updates the list screen
	 * as well, if that screen is attached.
	 */
	private OnFilterUpdatedListener filterSelectCallback = new OnFilterUpdatedListener() {
		@Override
		public void onUpdate(Filter activeFilter) {
			FilterManager.setActiveFilter(getActivity(), activeFilter);
			onResume();
			// Ensure list screen is refreshed too
			if (ListFragment.hasActiveInstance()) {
				ListFragment.instance.updateFilterButtonsVisibility();
				ListFragment.instance.updateTransactionsList();
			}
		}
	};

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
		updatePeriodBrowser();
		updateGraph();
		updateFilterButtonsVisibility();

		// Save selection if from the UI
		if (adapterView.getId() == R.id.graph_type_spinner) {
			SharedPreferencesManager.setStickyGraphTypeIndex(getActivity(), graphTypeSpinner.getSelectedItemPosition());
		}
	}

	/**
	 * Returns early when the fragment has no activity, since every query and resource lookup below
	 * needs one. The bar branch hides the no-data label because only the pie uses it; the pie
	 * branch leaves that label to populatePieChart, which sets it from the number of slices.
	 */
	public void updateGraph() {
		if (this.getActivity() == null) {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: updateGraph");
			return;
		}
		switch (graphTypeSpinner.getSelectedItemPosition()) {
			// Bar charts
			case 0:
			case 1:
			case 3:
			case 4:
				setAdVisibility(true);
				barChartView.setVisibility(View.VISIBLE);
				pieChartView.setVisibility(View.GONE);
				pieChartTotalLabel.setVisibility(View.GONE);
				noDataFoundLabel.setVisibility(View.GONE);
				populateBarChart();
				break;
			// Pie chart
			case 2:
				// With false the banner shows only when the screen is at least 799 pixels high.
				setAdVisibility(false);
				barChartView.setVisibility(View.GONE);
				pieChartView.setVisibility(View.VISIBLE);
				pieChartTotalLabel.setVisibility(View.VISIBLE);
				populatePieChart();
				break;
			default:
				Log.w(MoneyWise.TAG, "Illegal graph type!");
		}
	}

	/**
	 * @return Returns true if analysis for whole year should be displayed
	 */
	private boolean isYearly() {
		return graphTypeSpinner.getSelectedItemPosition() == 1 ||
		graphTypeSpinner.getSelectedItemPosition() == 4;
	}

	/**
	 * @return Returns true if expenses should be displayed
	 */
	private boolean isExpense() {
		return graphTypeSpinner.getSelectedItemPosition() == 0 ||
				graphTypeSpinner.getSelectedItemPosition() == 1;
	}

	public void updateFilterButtonsVisibility() {
		if (hasGraphFilter()) {
			filterBtn.setImageResource(R.drawable.ic_filter_selected);
			filterSummaryLabel.setVisibility(View.VISIBLE);
			filterSummaryLabel.setText(FilterManager.getActiveFilter(getActivity()).getFilterSummary(getActivity()));
		}
		else {
			filterBtn.setImageResource(R.drawable.ic_filter_outline);
			filterSummaryLabel.setVisibility(View.GONE);
		}
		filterQuickSelectBtn.setVisibility(FilterManager.getAllFilterNames(getActivity()).isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Whether a filter exist that is relevant for this graph
	 */
	private boolean hasGraphFilter() {
		// Before setupView the spinner is null, and that case is treated as bar mode. In pie mode
		// only a category or tag filter counts as active.
		boolean isPieChartMode = graphTypeSpinner != null && graphTypeSpinner.getSelectedItemPosition() == 2;
		if (!isPieChartMode) {
			return FilterManager.hasFilterForGraphTab(getActivity());
		}
		// Check if we have a filter specific to pie chart mode
		return FilterManager.getActiveFilter(getActivity()).hasCategoryFilter() ||
				FilterManager.getActiveFilter(getActivity()).hasTagFilter();
	}

	/**
	 * Show/hide Banner Add
	 */
	private void setAdVisibility(boolean normalEvent) {
		// This reduces to showAd && (normalEvent || !isSmallScreen()).
		boolean showAd = AdUtil.showAd(getActivity());
		boolean showAdNow = showAd && (normalEvent || (!normalEvent && !isSmallScreen()));
		if (showAdNow) {
			adView.setVisibility(View.VISIBLE);
		}
		else {
			adView.setVisibility(View.GONE);
		}
		// 50 dp converted to pixels and rounded: a density of 2.0 gives 100.5, which the cast
		// truncates to 100 px. The bottom padding is added only while the banner is visible and is
		// reset to 0 otherwise.
		int bottomPadding = (showAdNow ? (int) (50 * getResources().getDisplayMetrics().density + 0.5f) : 0); // In pixels
		if (getView() != null) {
			LinearLayout linearLayout = getView().findViewById(R.id.graph_linearlayout);
			linearLayout.setPadding(linearLayout.getPaddingLeft(), linearLayout.getPaddingTop(), linearLayout.getPaddingRight(), bottomPadding);
		}
	}

	/**
	 * Returns true if the screen height is below 799 pixels
	 */
	private boolean isSmallScreen() {
		int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		return height < 799;
	}

	// TODO: Perform in a background thread
	private List<PieEntry> buildPieData() {
		// The period is not taken from the filter; the query gets graphDate's year and month as
		// separate arguments.
		Filter filter = FilterManager.getGraphFilter(getActivity());

		// Expenses only
		filter.expenses = true;
		filter.income = false;
		filter.includeTransfers = false;

		List<PieItem> data;

		// With a category or tag filter the query gets a clone of the whole filter with every
		// transaction type and state switched on. Otherwise only the accounts and the
		// pending/cleared flags are passed.
		if (hasGraphFilter()) {
			// Include all transaction types and states when filtering by category/tag
			Filter noDateFilter = filter.clone();
			noDateFilter.income = true;
			noDateFilter.expenses = true;
			noDateFilter.pending = true;
			noDateFilter.cleared = true;
			data = db.getSummaryCategoryMonth(graphDate.get(Calendar.YEAR), graphDate.get(Calendar.MONTH), noDateFilter);
		}
		else {
			data = db.getSummaryCategoryMonth(graphDate.get(Calendar.YEAR), graphDate.get(Calendar.MONTH),
					filter.accounts, filter.pending, filter.cleared);
		}
		// The connection is closed right after the single query this method needs.
		db.close();
		// Create entries
		List<PieEntry> pieEntries = new LinkedList<>();
		// Each PieItem becomes one slice valued in the default currency, kept in the order the
		// query returns them. populatePieChartLegend later pairs legend rows with these entries by
		// index.
		for (PieItem pieItem : data) {
			float sum = pieItem.amountInDefaultCurrency;
			if (sum == 1f) {
				sum = 1.0001f; // Avoid an exact value of 1
			}
			pieEntries.add(new PieEntry(sum, pieItem.label));
		}
		return pieEntries;
	}

	/**
	 * Updates the text showing the currently selected period, according to current graph mode.
	 */
	private void updatePeriodBrowser() {
		// Positions 1 and 4 show only the year; 0, 2 and 3 show the month name followed by the
		// year; an unknown position clears the text.
		switch (graphTypeSpinner.getSelectedItemPosition()) {
			case 1:
			case 4:
				int year = graphDate.get(Calendar.YEAR);
				graphPeriod.setText(String.valueOf(year));
				break;
			case 0:
			case 3:
			case 2:
				String monthName = DateUtil.getMonthName(getActivity(), graphDate.get(Calendar.MONTH));
				year = graphDate.get(Calendar.YEAR);
				graphPeriod.setText(monthName + " " + year);
				break;
			default:
				Log.w(MoneyWise.TAG, "Illegal graph type!");
				graphPeriod.setText(null);
		}
	}

	private List<BarEntry> buildBarData() {
		// Maps spinner positions to the two builders, where true selects expenses and false
		// income. An unknown position yields null.
		switch (graphTypeSpinner.getSelectedItemPosition()) {
			case 1:
				return buildBarDataYearly(true);
			case 4:
				return buildBarDataYearly(false);
			case 0:
				return buildBarDataMonthly(true);
			case 3:
				return buildBarDataMonthly(false);
			default:
				Log.w(MoneyWise.TAG, "Illegal graph type!");
				return null;
		}
	}

	/**
	 * Produces bars at x = 1..12, so the month formatter and the bar listener both subtract 1 to
	 * get Calendar's month index.
	 */
	private List<BarEntry> buildBarDataYearly(boolean expense) {
		List<BarEntry> entries = new LinkedList<>();
		List<SumByMonth> sumPerMonth = db.getSummaryMonthsInYear(graphDate.get(Calendar.YEAR), -1,
				manipulateFilter(FilterManager.getGraphFilter(getActivity()).clone(), expense));
		for (SumByMonth sumByMonth : sumPerMonth) {
			// Absolute values let bars rise from the zero baseline whatever the sign of the stored
			// sums; setupBarChart also fixes the axis minimum at 0.
			float sum = Math.abs(sumByMonth.getSum());
			int x = sumByMonth.getMonth() + 1; // Feed MPChart with numbers from 1 - 12, not 0 - 11
			// Only these first-pass entries carry their SumByMonth as entry data.
			entries.add(new BarEntry(x, sum, sumByMonth));
		}

		// Also add the sums without category/tag filter, if a filter is active
		if (FilterManager.getActiveFilter(getActivity()).hasFilterSettings()) {
			Filter filter = FilterManager.getGraphFilter(getActivity()).clone();
			filter.categories.clear();
			filter.tags.clear();
			sumPerMonth = db.getSummaryMonthsInYear(graphDate.get(Calendar.YEAR), -1, manipulateFilter(filter, expense));
			for (SumByMonth sumByMonth : sumPerMonth) {
				float sum = Math.abs(sumByMonth.getSum());
				int x = sumByMonth.getMonth() + 1; // Feed MPChart with numbers from 1 - 12, not 0 - 11
				entries.add(new BarEntry(x, sum));
			}
		}

		// Add 0-sum bar entries at beginning and end, to get the appearance the other scenarios produce
		if (entries.size() > 0) {
			if (entries.get(0).getX() != 1) {
				// Add 0-sum for January
				entries.add(0, new BarEntry(1, 0));
			}
			if (entries.get(entries.size() - 1).getX() != 12) {
				// Add 0-sum for December
				entries.add(new BarEntry(12, 0));
			}
		}
		return entries;
	}

	private List<BarEntry> buildBarDataMonthly(boolean expense) {
		List<BarEntry> entries = new LinkedList<>();
		int year = graphDate.get(Calendar.YEAR);
		int month = graphDate.get(Calendar.MONTH);
		List<SumByDay> sumByDays = db.getSummaryByDay(year, month,
				manipulateFilter(FilterManager.getGraphFilter(getActivity()).clone(), expense));
		Collections.reverse(sumByDays); // Get sumByDays sorted by daynumber when looping through them
		Calendar sumDate = Calendar.getInstance();
		for (SumByDay sumByDay : sumByDays) {
			sumDate.setTime(sumByDay.getDate());
			// x is the day of the month, 1 to 31, so it matches the default axis formatter and the
			// day lookup in the bar listener.
			int x = sumDate.get(Calendar.DAY_OF_MONTH);
			float sum = Math.abs(sumByDay.getSum());
			entries.add(new BarEntry(x, sum));
		}
		// Add 0-sum bar entries at beginning and end, to get the appearance the other scenarios produce
		if (entries.size() > 0) {
			int maxDayInMonth = graphDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			// For a 30-day month with data only on days 5 and 10, it pads to 1, 5, 10, 30.
			if (entries.get(entries.size() - 1).getX() != maxDayInMonth) {
				// Display 0-sum for possible last day in month
				entries.add(new BarEntry(maxDayInMonth, 0));
			}
			// This runs after the end pad, so index 0 still holds the earliest day with data.
			if (entries.get(0).getX() != 1) {
				// Add 0-sum for first day (starts at 1. Not 0 as Calendar)
				entries.add(0, new BarEntry(1, 0));

			}
		}
		return entries;
	}

	/**
	 * Changes the given filter and returns that same object, so callers pass a clone to leave the
	 * stored graph filter unchanged. Start and end dates are cleared because the period reaches
	 * the query as year and month arguments. Transfers and text search are always excluded.
	 */
	private static Filter manipulateFilter(Filter filter, boolean expense) {
		filter.expenses = expense;
		filter.income = !expense;
		filter.includeTransfers = false;
		filter.startDate = null;
		filter.endDate = null;
		filter.textsearch = ""; // No text search
		return filter;
	}

	/**
	 * Calendar.add carries into the year, so one month back from January lands in December of the
	 * previous year, and a day beyond the new month's length is clamped to its last day. An
	 * unknown position leaves graphDate unchanged.
	 */
	private void goPrevious() {
		switch (graphTypeSpinner.getSelectedItemPosition()) {
			case 1:
			case 4:
				graphDate.add(Calendar.YEAR, -1);
				break;
			case 0:
			case 3:
			case 2:
				graphDate.add(Calendar.MONTH, -1);
				break;
		}
	}

	/**
	 * This is the mirror of goPrevious. One month forward from December moves to January of the
	 * next year, and a day such as the 31st is clamped in shorter months.
	 */
	private void goNext() {
		switch (graphTypeSpinner.getSelectedItemPosition()) {
			case 1:
			case 4:
				graphDate.add(Calendar.YEAR, 1);
				break;
			case 0:
			case 3:
			case 2:
				graphDate.add(Calendar.MONTH, 1);
				break;
		}
	}

	/**
	 * A granularity of 1 keeps x labels on whole days or months. The left axis starts at 0 because
	 * every bar value is an absolute sum.
	 */
	private void setupBarChart() {
		// Axes
		barChartView.getAxisRight().setEnabled(false); // No right axis
		barChartView.setGridBackgroundColor(Color.WHITE);
		barChartView.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		barChartView.getXAxis().setTextColor(Color.GRAY);
		barChartView.getAxisLeft().setTextColor(Color.GRAY);
		barChartView.getXAxis().setAvoidFirstLastClipping(true);
		barChartView.getXAxis().setGranularity(1f);

		// Legend
		barChartView.getLegend().setEnabled(false);
		barChartView.getDescription().setEnabled(false);

		// Zoom
		barChartView.setScaleYEnabled(false);
		barChartView.getXAxis().setDrawGridLines(false);

		// Left axis
		barChartView.getAxisLeft().setAxisMinimum(0); // Start at zero
		barChartView.getAxisLeft().enableGridDashedLine(10f, 10f, 0f);
		barChartView.getAxisLeft().setSpaceBottom(0f); // Make zero-line bound to x-axis
		barChartView.getAxisLeft().setGranularity(1f);

		// Listeners
		barChartView.setOnChartValueSelectedListener(buildBarChartValueSelectedListener());
	}

	/**
	 * Shows the tapped bar's period and amount as a toast. In yearly mode x - 1 gives Calendar's
	 * month index, so x = 3 reads as the third month; in daily mode x is used as the day of
	 * graphDate's month.
	 */
	private OnChartValueSelectedListener buildBarChartValueSelectedListener() {
		return new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry entry, Highlight highlight) {
				// Determine date
				String date;
				if (isYearly()) {
					date = DateUtil.getMonthName(getContext(), (int) (entry.getX() - 1));
				}
				else {
					Calendar day = Calendar.getInstance();
					// The work is done on a copy, so setting the day here never moves graphDate
					// itself.
					day.setTime(graphDate.getTime());
					day.set(Calendar.DAY_OF_MONTH, (int) entry.getX()); // This way we also get correct year and month
					date = Preferences.dateFormat(getContext()).format(day.getTime());
				}

				// Format amount
				String amount = CurrencyUtil.formatAmount(getContext(), entry.getY(), Preferences.getCurrency(getContext()));

				// Show
				Toast.makeText(getActivity(), (date + ": " + amount), Toast.LENGTH_SHORT).show();

				// The Handler posts on the current thread's looper and removes the bar highlight
				// 1500 ms after the toast.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						barChartView.highlightValue(null); // Clear highlight
					}
				}, 1500);
			}
			@Override
			public void onNothingSelected() {}
		};
	}

	private void setupPieChart() {
		// General stuff
		pieChartView.setDescription(null);

		// Pie chart settings
		pieChartView.setUsePercentValues(true);
		// The library's own legend is not drawn. populatePieChartLegend reads its computed entries
		// to build custom rows instead.
		pieChartView.getLegend().setEnabled(false);
		pieChartView.setDrawHoleEnabled(false);
		pieChartView.setTouchEnabled(true);

		// Listeners
		pieChartView.setOnChartValueSelectedListener(buildOnPieChartValueSelectedListener());
	}

	private OnChartValueSelectedListener buildOnPieChartValueSelectedListener() {
		return new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry entry, Highlight highlight) {
				// Determine segment
				int segment = (int) highlight.getX();

				// Category label
				PieEntry pieEntry = pieChartView.getData().getDataSet().getEntryForIndex(segment);
				// The highlight's x is the slice index, so the label comes from the entry at that
				// position in the only data set.
				String label = pieEntry.getLabel();

				// Format amount
				String amount = CurrencyUtil.formatAmount(getContext(), highlight.getY(), Preferences.getCurrency(getContext()));

				// Format percentage
				float total = pieChartView.getData().getYValueSum();
				// This uses the raw amounts, not the drawn percentages. For example, a slice of 25
				// in a total of 200 gives 12.5, which Math.round turns into "13 %".
				float percentage = highlight.getY() / total * 100;
				int percentRounded = Math.round(percentage);
				String percent = percentRounded + " %";

				String msg = label + ": " + amount + " (" + percent + ")";

				// Show
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						pieChartView.highlightValue(null); // Clear highlight
					}
				}, 2000);
			}
			@Override
			public void onNothingSelected() {}
		};
	}

	/**
	 * Data is always replaced, even when the list is empty; the axis maximum below then keeps an
	 * empty chart from collapsing.
	 */
	private void populateBarChart() {
		Log.d(MoneyWise.TAG, "Populating bar chart");

		// Create content
		List<BarEntry> values = buildBarData();
		BarDataSet barDataSet = new BarDataSet(values, null);
		barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		barDataSet.setColor(isExpense() ? redColor : greenColor);
		barDataSet.setValueTextSize(10f);
		barDataSet.setValueTextColor(Color.GRAY);
		barDataSet.setValueFormatter(new MyZeroDecimalFormatter());
		barChartView.getXAxis().setValueFormatter(isYearly() ? new MyMonthNameFormatter() :
				new DefaultAxisValueFormatter(0)); // No decimals
		BarData data = new BarData(barDataSet);
		data.setBarWidth(0.9f); // Leave a gap between bars

		// Show a default range (max 100) when there is no data
		if (values.isEmpty()) {
			barChartView.getAxisLeft().setAxisMaximum(100);
		} else {
			// Resetting lets the chart compute its maximum from the data again; without it a 100
			// cap left by an empty period would stay.
			barChartView.getAxisLeft().resetAxisMaximum();
		}

		// The pie-only widgets are hidden here. noDataFoundLabel was already hidden by
		// updateGraph.
		pieChartLegendContainer.setVisibility(View.GONE);
		pieChartDrawLabelsOutsideChb.setVisibility(View.GONE);

		// Populate chart
		barChartView.setData(data);
		barChartView.invalidate();
	}

	private void populatePieChart() {
		Log.d(MoneyWise.TAG, "populatePieChart");

		// Create content
		final List<PieEntry> values = buildPieData();

		// No-data label
		noDataFoundLabel.setVisibility(values.size() > 0 ? View.GONE : View.VISIBLE);
		// These three visibilities depend only on whether the month produced any slices.
		pieChartTotalLabel.setVisibility(values.size() > 0 ? View.VISIBLE : View.GONE);
		pieChartDrawLabelsOutsideChb.setVisibility(values.size() > 0 ? View.VISIBLE : View.GONE);
		// The box is synced to the stored value. onCheckedChanged fires only if this changes the
		// state, and in that case it stores the value and redraws.
		pieChartDrawLabelsOutsideChb.setChecked(SharedPreferencesManager.getStickyPieChartLabelsOutside(getContext()));

		// DataSet
		PieDataSet pieDataSet = new PieDataSet(values, null);
		pieDataSet.setValueFormatter(new MyPercentFormatter());
		pieDataSet.setValueTextSize(15f);
		pieDataSet.setValueLineColor(Color.WHITE);
		pieDataSet.setValueTextColor(Color.WHITE);
		pieDataSet.setColors(getColors());
		// The checkbox decides whether slice labels sit outside or inside the slices. When they
		// sit outside on the light theme, the entry labels are drawn black so they stay visible
		// off the coloured slices.
		pieDataSet.setXValuePosition(pieChartDrawLabelsOutsideChb.isChecked() ? PieDataSet.ValuePosition.OUTSIDE_SLICE :
				PieDataSet.ValuePosition.INSIDE_SLICE);

		// Entry labels
		pieChartView.setEntryLabelColor(pieChartDrawLabelsOutsideChb.isChecked() && Preferences.useLightTheme(getContext()) ? Color.BLACK : Color.WHITE);

		PieData pieData = new PieData(pieDataSet);

		// Populate real chart
		pieChartView.setData(pieData);

		// This must follow setData, because setData is what recomputes the legend entries the rows
		// are built from.
		populatePieChartLegend(values);
		pieChartView.invalidate();
	}

	/**
	 * Material colours come first, then the colourful set. The data set starts over from the first
	 * colour when there are more slices than colours.
	 */
	private List<Integer> getColors() {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		for (int c : ColorTemplate.MATERIAL_COLORS) {
			colors.add(c);
		}
		for (int c : ColorTemplate.COLORFUL_COLORS) {
			colors.add(c);
		}
		return colors;
	}

	private void populatePieChartLegend(List<PieEntry> values) {
		pieChartLegendContainer.setVisibility(View.VISIBLE);
		pieChartLegendContainer.removeAllViews();
		LegendEntry[] legendEntries = pieChartView.getLegend().getEntries();
		for (int i = 0; i < legendEntries.length; i++) {
			LegendEntry entry = legendEntries[i];
			// Legend entry i is paired with slice value i; this relies on both lists following the
			// data-set order.
			pieChartLegendContainer.addView(buildLegendRow(entry, values.get(i)));
		}
		populatePieChartTotal();
	}

	private LinearLayout buildLegendRow(LegendEntry entry, PieEntry data) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pie_chart_legend_row, null);

		float value = data.getValue();
		String amountStr = CurrencyUtil.formatAmount(getContext(), value, Preferences.getCurrency(getContext()));
		String text = data.getLabel() + " " + amountStr;

		// Color the legend marker like the slice
		int color = entry.formColor;
		// formColor is the colour the chart assigned to that slice, so each row's marker matches
		// its slice.
		layout.findViewById(R.id.marker).setBackgroundColor(color);

		((TextView)layout.findViewById(R.id.text)).setText(text);

		return layout;
	}

	private void populatePieChartTotal() {
		// This sums the raw slice amounts in the default currency, not the percentages shown on
		// the chart.
		float total = pieChartView.getData().getYValueSum();
		String amountStr = CurrencyUtil.formatAmount(getContext(), total, Preferences.getCurrency(getContext()));
		pieChartTotalLabel.setText(getString(R.string.total_sum, amountStr));
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {}

	//////////////////////////////////////////////////////////////////////////////////
	// Value formatters
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Represents 0 as empty string.
	 * No decimal points.
	 */
	private static class MyZeroDecimalFormatter implements IValueFormatter, IAxisValueFormatter {
		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			return format(value);
		}

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			return format(value);
		}

		/**
		 * Returns a rounded whole number as text: 12.5 gives "13" and 0.4 gives "0". Only an exact
		 * 0 becomes an empty string, which keeps zero-height padding bars unlabeled.
		 */
		private String format(float value) {
			if (value == 0) {
				// Avoid "-0"
				return "";
			}
			return String.valueOf(Math.round(value));
		}
	}

	/**
	 * Represents value (1 - 12) as short month name.
	 */
	private static class MyMonthNameFormatter implements IValueFormatter, IAxisValueFormatter {
		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			return format(value);
		}

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			return format(value);
		}

		private String format(float value) {
			// Turns the 1-based x value back into Calendar's 0-based month index; the cast
			// truncates, so an x of 3.0 becomes index 2.
			int month = (int) (value - 1);
			return DateUtil.getShortMonthName(month);
		}
	}

	/**
	 * Adds percentage sign to value.
	 */
	private static class MyPercentFormatter implements IValueFormatter, IAxisValueFormatter {
		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			return format(value);
		}

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			return format(value);
		}

		/**
		 * Because the pie uses percent values, the incoming value is already a percentage: 33.4 is
		 * drawn as "33 %".
		 */
		private String format(float value) {
			return String.valueOf(Math.round(value)) + " %";
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// The new choice is saved before the redraw, so populatePieChart reads back the same value
		// when it resets the box.
		if (compoundButton.getId() == R.id.pie_chart_labels_outside_chb) {
			SharedPreferencesManager.setStickyPieChartLabelsOutside(getContext(), pieChartDrawLabelsOutsideChb.isChecked());
			updateGraph();
		}
	}
}
