/*
 * Drives the form for entering a new transaction or editing a stored one. The fragment is the
 * single click, selection and editor-action listener for its widgets. saveBtnClicked validates the
 * input, builds a TransactionDO and hands it to TransactionManager, and split-category rows are
 * written separately through SplitCategoryDB. editTransaction loads a record and sets the static
 * idToEdit; any id above zero turns saving into an update, and clearForm sets it back to -1.
 * Category spinner positions are offset from CategoryAccessor positions by a placeholder and a
 * split entry, and a skip set hides spinner changes made by code so onItemSelected reacts only to
 * the user. onStart must run before the form is used, since it creates the handler and category
 * accessor that later calls read.
 */
package com.raldavex.moneywise;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.InterstitialAd;
import com.raldavex.moneywise.accounts.AccountDO;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.autocompletion.AutoCompletionManager;
import com.raldavex.moneywise.categories.CategoryAccessor;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.categories.OnSplitCategoriesListener;
import com.raldavex.moneywise.categories.SelectCategorySpinner;
import com.raldavex.moneywise.categories.SplitCategoryDialog;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.db.SharedPreferencesManager;
import com.raldavex.moneywise.db.SplitCategoryDB;
import com.raldavex.moneywise.dialogs.CalculatorDialog;
import com.raldavex.moneywise.dialogs.OnAmountSetListener;
import com.raldavex.moneywise.tags.OnTagsUpdatedListener;
import com.raldavex.moneywise.tags.Tag;
import com.raldavex.moneywise.tags.TagSelectionDialog;
import com.raldavex.moneywise.transaction.EntryTypeEnum;
import com.raldavex.moneywise.transaction.SplitCategoryDO;
import com.raldavex.moneywise.transaction.TransactionDO;
import com.raldavex.moneywise.transaction.TransactionManager;
import com.raldavex.moneywise.util.AdUtil;
import com.raldavex.moneywise.util.CurrencyUtil;
import com.raldavex.moneywise.util.DateUtil;
import com.raldavex.moneywise.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One object serves every widget as listener, and each callback switches on the view or spinner
 * id, so the ids it handles must be distinct in the layout.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

	/**
	 * Id of the transaction being edited, or -1 for a new entry; updatingTransaction treats any
	 * value above zero as edit mode. Being static, it is shared by every instance and outlives the
	 * fragment, so clearForm must reset it or the next save would update the old record.
	 */
	static long idToEdit = -1;

	/**
	 * Index of the split entry in the main category spinner; index 0 is the select-one
	 * placeholder, so real categories begin at 2 there.
	 */
	private static final int SPLIT_CATEGORY_POS = 1;

	/**
	 * Set in onAttach and cleared in onDetach; other screens and the static keyboard helper reach
	 * the fragment through it.
	 */
	public static RegisterFragment instance;

	private DateFormat dateFormat;

	private TextView dateField;

	private Button changeCurrencyBtn;

	private TextView currencyLabel;

	private ImageView calculator;

	private Button clearBtn;

	private Button saveBtn;

	private Button expenseIncomeBtn;

	private CheckBox clearedChb;

	private EditText amountField;

	private EditText noteField;

	private TextView enterNoteLabel;

	private SelectCategorySpinner categorySpinner;

	private Spinner accountSpinner;

	private AutoCompleteTextView descriptionField;

	/**
	 * Ids of tags chosen for the current entry; replaced when a record is loaded or the tag dialog
	 * reports a change, and drawn by updateTags.
	 */
	private Set<Integer> selectedTags = new HashSet<Integer>();

	private LinearLayout tags;

	private TextView tagsHint;

	private LinearLayout splitCategories;

	private LinearLayout split1Layout;

	private LinearLayout split2Layout;

	private LinearLayout split3Layout;

	private LinearLayout split4Layout;

	private SelectCategorySpinner split1CategorySpinner;

	private SelectCategorySpinner split2CategorySpinner;

	private SelectCategorySpinner split3CategorySpinner;

	private SelectCategorySpinner split4CategorySpinner;

	private EditText split1AmountField;

	private EditText split2AmountField;

	private EditText split3AmountField;

	private EditText split4AmountField;

	private TextView splitCategoriesHeader;

	private TextView adView;

	private InterstitialAd interstitialAd;

	/**
	 * Decided by AdUtil in loadAd. True means an interstitial is attempted in the delayed runnable
	 * after a save; false means showAd runs before a new entry is saved.
	 */
	private boolean showInterstitialAdNextTime;

	private CategoryAccessor categoryAccessor;

	/**
	 * Ids of spinners whose next onItemSelected callback is swallowed; filled before setAdapter or
	 * setSelection calls made by code, so only user choices open the split dialog or clear split
	 * rows. Being a set, adding an id twice still skips only one event.
	 */
	private Set<Integer> skipNextItemSelectedEventForSpinner = new HashSet<Integer>();

	/**
	 * When true, the date and chosen time survive clearing and resume instead of resetting to now;
	 * toggled from the date field's context menu and shown by a red date.
	 */
	private boolean lockDate;

	/**
	 * Sign of the entry: amounts are typed as positive numbers and negated on save while this is
	 * true.
	 */
	private boolean isExpense = true;

	private Handler handler;

	/**
	 * Record last loaded for editing, static like idToEdit. An update reads its recurring id,
	 * transfer id and previous category, so it must be set whenever idToEdit is.
	 */
	private static TransactionDO loadedTransactionDO;

	/**
	 * True from onSaveInstanceState until the next onResume; while set, resume keeps the shown
	 * date and cleared state instead of resetting them, and onStart redraws the tags.
	 */
	private boolean isRestoringSavedInstanceState;

	/**
	 * Only its time of day is used: getDateTime merges it with the date shown in dateField, and
	 * null means the current time at save.
	 */
	private Date timeFractionOfTransactionDate;

	/**
	 * Category re-selected by updateCategorySpinner after its adapter is rebuilt, so refreshing
	 * the list keeps the user's choice.
	 */
	private CategoryKey lastSelectedCategory;

	/**
	 * Focus target used by setCorrectFocus to take focus off the input fields.
	 */
	private View focusCatcher;

	private List<String> autoSuggestionKeys;

	/**
	 * False until the user confirms a nonzero amount; while false, updateSplitCategoryHeader
	 * overwrites the amount with the total of the split amounts.
	 */
	boolean isAmountFieldDirty;

	/**
	 * Other fragments check this before calling into instance.
	 */
	public static boolean hasActiveInstance() {
		return instance != null && instance.isAdded();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Published on attach so callers can reach the fragment as soon as it has an activity.
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps this object and its fields, such as selectedTags and lockDate, across
		// configuration changes; the views are still inflated anew below.
		setRetainInstance(true);
		View view = inflater.inflate(R.layout.register_fragment, container, false);

		dateField = view.findViewById(R.id.edit_date);
		accountSpinner = view.findViewById(R.id.accounts);
		descriptionField = view.findViewById(R.id.edit_description);
		categorySpinner = view.findViewById(R.id.category_spinner);
		focusCatcher = view.findViewById(R.id.focus_catcher);
		tags = view.findViewById(R.id.tags);
		tagsHint = view.findViewById(R.id.tags_hint);
		amountField = view.findViewById(R.id.edit_amount);
		currencyLabel = view.findViewById(R.id.currencyLabel);
		calculator = view.findViewById(R.id.calculator);
		changeCurrencyBtn = view.findViewById(R.id.change_currency_btn);
		expenseIncomeBtn = view.findViewById(R.id.expense_income_btn);
		clearedChb = view.findViewById(R.id.cleared_chb);
		enterNoteLabel = view.findViewById(R.id.enter_note);
		noteField = view.findViewById(R.id.note);
		saveBtn = view.findViewById(R.id.editSave);
		clearBtn = view.findViewById(R.id.editClear);
		adView = view.findViewById(R.id.editor_ad);

		splitCategories = view.findViewById(R.id.split_categories);
		splitCategoriesHeader = view.findViewById(R.id.split_categories_header);
		split1Layout = view.findViewById(R.id.split1_layout);
		split2Layout = view.findViewById(R.id.split2_layout);
		split3Layout = view.findViewById(R.id.split3_layout);
		split4Layout = view.findViewById(R.id.split4_layout);
		split1CategorySpinner = view.findViewById(R.id.split1_category);
		split2CategorySpinner = view.findViewById(R.id.split2_category);
		split3CategorySpinner = view.findViewById(R.id.split3_category);
		split4CategorySpinner = view.findViewById(R.id.split4_category);
		split1AmountField = view.findViewById(R.id.split1_amount);
		split2AmountField = view.findViewById(R.id.split2_amount);
		split3AmountField = view.findViewById(R.id.split3_amount);
		split4AmountField = view.findViewById(R.id.split4_amount);

		// Only the main spinner offers the split entry; the four split spinners list plain
		// categories, so their positions map straight to CategoryAccessor positions.
		categorySpinner.setIncludeSplitCategory(true);

		split1CategorySpinner.setIncludeSplitCategory(false);
		split2CategorySpinner.setIncludeSplitCategory(false);
		split3CategorySpinner.setIncludeSplitCategory(false);
		split4CategorySpinner.setIncludeSplitCategory(false);

		accountSpinner.setOnItemSelectedListener(this);
		categorySpinner.setOnItemSelectedListener(this);

		dateField.setOnClickListener(this);
		descriptionField.setOnEditorActionListener(this);
		descriptionField.setOnItemClickListener(this);
		descriptionField.setId(R.id.edit_description);
		tags.setOnClickListener(this);
		amountField.setOnEditorActionListener(this);
		calculator.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		changeCurrencyBtn.setOnClickListener(this);
		expenseIncomeBtn.setOnClickListener(this);
		enterNoteLabel.setOnClickListener(this);

		split1CategorySpinner.setOnItemSelectedListener(this);
		split2CategorySpinner.setOnItemSelectedListener(this);
		split3CategorySpinner.setOnItemSelectedListener(this);
		split4CategorySpinner.setOnItemSelectedListener(this);

		split1AmountField.setOnEditorActionListener(this);
		split2AmountField.setOnEditorActionListener(this);
		split3AmountField.setOnEditorActionListener(this);
		split4AmountField.setOnEditorActionListener(this);

		// Long-pressing the date opens the lock and set-time menu built in onCreateContextMenu.
		registerForContextMenu(dateField);

		updateExpenseIncomeBtn();
		loadAd();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Created here rather than in onCreateView: saveBtnClicked posts to the handler, and
		// categoryAccessor must exist before the spinner updates below call getAllCategories.
		handler = new Handler();
		categoryAccessor = new CategoryAccessor(getActivity());

		// The banner stays hidden until showAd decides to reveal it.
		adView.setVisibility(View.GONE);

		updateAccountSpinner();
		updateCategorySpinner();

		updateSplitCategoryHeader();
		updateSplitCategorySpinners();

		populateAutoSuggest();

		activateSpacersIfLargeScreen();

		// After a retained restore, the tag views are redrawn from selectedTags.
		if (isRestoringSavedInstanceState) {
			updateTags();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		clearBtn.setText(R.string.clear);
		saveBtn.setText(R.string.save);
		changeCurrencyBtn.setText(SharedPreferencesManager.getStickyCurrency(getActivity()));
		clearedChb.setVisibility(Preferences.isClearedEnabled(getActivity()) ? View.VISIBLE : View.GONE);
		// Runs while isRestoringSavedInstanceState is still set, so a restore keeps the shown
		// date; the flag is cleared only after this call and setDefaultIsCleared have read it.
		updateDateFormatAndCurrency();
		setDefaultIsCleared();
		setCorrectFocus();

		updateLockedDateMarker();

		isRestoringSavedInstanceState = false;

		hideSoftKeyboardIfOpen();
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
	public void onSaveInstanceState(Bundle outState) {
		// A non-null outState marks the next resume as a restore.
		isRestoringSavedInstanceState = (outState != null) ? true : false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.edit_date) {
			MoneyWise.instance.getMenuInflater().inflate(R.menu.date_menu, menu);
			if (lockDate) {
				menu.findItem(R.id.menu_lock_date).setTitle(R.string.unlock_date);
			}
			// The title shows the time the entry would be saved with, taken from getDateTime.
			String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(getDateTime());
			menu.findItem(R.id.menu_set_time).setTitle(getString(R.string.set_time) + " (" + time + ")");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_lock_date:
			// Toggling changes only the flag and the colour; the shown date stays until a clear or
			// resume that honours the lock.
			lockDate = !lockDate;
			updateLockedDateMarker();
			return true;
		case R.id.menu_set_time:
			showTimePicker();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Setting idToEdit first matters, because the later save reads it. The currency button is
	 * forced visible because getCurrencyCode reads the button text only while it is shown, and
	 * populateDataFromDatabase writes the record's currency into that text.
	 */
	public void editTransaction(long transactionId) {
		idToEdit = transactionId;
		boolean isTemplate = false;
		// Passing false also loads the date, time, amount and note, and stores the record in
		// loadedTransactionDO.
		populateDataFromDatabase(transactionId, isTemplate);
		updateTags();
		setCurrencyButtonVisible(true);
		refreshCurrency();
		clearBtn.setText(android.R.string.cancel);
		saveBtn.setText(R.string.update);
		lockDate = false;
		updateLockedDateMarker();
	}

	public void updateDateFormatAndCurrency() {
		// Java groups this as (not restoring and not locked) or empty. An empty field is filled
		// with today even when the date is locked, while a locked field that already holds a date
		// keeps it.
		if (!isRestoringSavedInstanceState && !lockDate || dateField.getText().length() == 0) {
			setDateField(new Date());
		}
		// Every amount field shows zero in the user's number format as its hint until something is
		// typed.
		String noCurrencyHint = CurrencyUtil.formatAmountWithNoCurrency(getActivity(), 0f);
		amountField.setHint(noCurrencyHint);
		split1AmountField.setHint(noCurrencyHint);
		split2AmountField.setHint(noCurrencyHint);
		split3AmountField.setHint(noCurrencyHint);
		split4AmountField.setHint(noCurrencyHint);

		// When the button is hidden, getCurrencyCode falls back to the preference currency.
		setCurrencyButtonVisible(Preferences.isEditorCurrencyBtnEnabled(getActivity()));
		refreshCurrency();
	}

	private void loadAd() {
		if (AppType.isFree()) {
			// AdUtil decides whether the coming ad is an interstitial; only then is one created
			// and requested, so it can load while the next entry is typed.
			showInterstitialAdNextTime = AdUtil.showInterstitialAd(getActivity());
			if (showInterstitialAdNextTime) {
				interstitialAd = new InterstitialAd(getActivity());
				interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

				interstitialAd.loadAd(AdUtil.getAdRequest(getActivity()));

			} else {
				interstitialAd = null;
			}
		}
	}

	private void showAd() {
		if (AppType.isFree()) {

			// isLoaded keeps a request that is still loading from being shown; the banner branch
			// covers that case.
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				adView.setVisibility(View.GONE);
				// Asks the activity to skip its next PIN check before the full-screen ad takes
				// over.
				MoneyWise.instance.skipNextPINCheck();
				AdUtil.notifyInterstitialAdShown(getActivity());
				interstitialAd.show();
			} else {
				// no interstitial ready, show the banner ad instead
				AdUtil.notifyBannerAdShown(getActivity());
				if (!isSmallScreen()) {
					adView.setVisibility(View.VISIBLE);
				}
			}
			// Reloads after every showing, so each save gets a fresh decision and a new request.
			loadAd();
		}
	}

	private boolean isSmallScreen() {
		// Height in pixels: at 800 or less the banner is not shown. Spacers need 820 or more, so
		// heights from 801 to 819 get the banner without spacers.
		return getActivity().getWindowManager().getDefaultDisplay().getHeight() <= 800;
	}

	private void activateSpacersIfLargeScreen() {
		if (getActivity().getWindowManager().getDefaultDisplay().getHeight() >= 820 && getView() != null) {
			getView().findViewById(R.id.spacer_editor_1).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.spacer_editor_2).setVisibility(View.VISIBLE);
		}
	}

	private void setCurrencyButtonVisible(boolean visible) {
		if (visible) {
			changeCurrencyBtn.setVisibility(View.VISIBLE);
			currencyLabel.setVisibility(View.GONE);
		} else {
			changeCurrencyBtn.setVisibility(View.GONE);
			currencyLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every amount field, including the hidden split fields, gets the same currency image, so
	 * switching to split mode needs no extra refresh.
	 */
	private void refreshCurrency() {
		String currencyCode = getCurrencyCode();
		Drawable currencyImage = CurrencyUtil.getCurrencyImage(getActivity(), currencyCode, false);

		amountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
		currencyLabel.setText(CurrencyUtil.getCurrencyLabel(currencyCode));
		split1AmountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
		split2AmountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
		split3AmountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
		split4AmountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);

	}

	private String getCurrencyCode() {
		// The button text is the per-entry choice only while the button is visible; otherwise the
		// preference currency is what gets saved.
		return changeCurrencyBtn.getVisibility() == View.VISIBLE ? changeCurrencyBtn.getText().toString() //
				: Preferences.getCurrency(getActivity()).getCurrencyCode();
	}

	public void updateAccountSpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				AccountManager.getAccountNames(getActivity()));

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(adapter);
		// Restores the account last picked, which onItemSelected stores.
		accountSpinner.setSelection(SharedPreferencesManager.getStickyRegisterAccountIndex(getActivity()));
		accountSpinner.setVisibility(AccountManager.hasOnlyOneAccount(getActivity()) ? View.GONE : View.VISIBLE);
	}

	public void updateCategorySpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				getAllCategories(true));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Setting a new adapter fires a selection callback; the skip keeps it from opening the
		// split dialog or clearing split rows.
		skipNextItemSelectedEventForSpinner.add(R.id.category_spinner);
		categorySpinner.setAdapter(adapter);

		// With no previous choice, the placeholder at 0 is selected.
		setCategorySpinnerSelection((lastSelectedCategory == null) ? 0 : getSpinnerPositionForCategory(lastSelectedCategory));
	}

	private void setCategorySpinnerSelection(int position) {
		boolean includeSplitCategory = true;
		// setSelection fires a callback only when the position changes, so the skip is added only
		// then; a skip left unused would swallow the user's next real choice.
		if (categorySpinner.getSelectedItemPosition() != position) {

			skipNextItemSelectedEventForSpinner.add(R.id.category_spinner);

			categorySpinner.setSelection(position);
		}
		// The adapter swap inside this call adds its own skip.
		trimCategoryListElement(categorySpinner, position, includeSplitCategory);
		// The skipped event does not remember it, so it is remembered here for updateCategorySpinner
		lastSelectedCategory = getSelectedCategory();
	}

	public void updateTags() {
		// Removes all children, including the hint view, which is added back when nothing is
		// selected or there is no activity.
		while (tags.getChildCount() > 0) {
			tags.removeViewAt(0);
		}

		FragmentActivity context = getActivity();

		if (selectedTags.isEmpty() || context == null) {
			tags.addView(tagsHint);
		} else {
			DataBase db = new DataBase(context);
			for (Tag tag : db.findTags(selectedTags)) {
				tags.addView(tag.createView(context));
				tags.addView(Tag.nbsp(context));
			}
			db.close();
		}
	}

	public void updateSplitCategorySpinners() {
		populateSplitCategorySpinner(split1CategorySpinner);
		populateSplitCategorySpinner(split2CategorySpinner);
		populateSplitCategorySpinner(split3CategorySpinner);
		populateSplitCategorySpinner(split4CategorySpinner);
	}

	private void populateSplitCategorySpinner(Spinner spinner) {
		// Each spinner gets its own adapter, so trimCategoryListElement can rewrite one spinner's
		// list without touching the others.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				getAllCategories(false));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	private List<String> getAllCategories(boolean insertSplitCategoryElement) {
		Context context = getActivity();
		// Copied, so the edits below leave the accessor's own list unchanged.
		List<String> allCategoriesFormatted = new ArrayList<String>(categoryAccessor.getAllCategoriesFormatted());
		// Index 0 becomes the select-one placeholder, so positions from 1 on match
		// CategoryAccessor list positions.
		allCategoriesFormatted.remove(0); // remove uncategorized
		allCategoriesFormatted.add(0, context.getString(R.string.cat_select_one));

		if (insertSplitCategoryElement) {
			String splitCategoryLabel = context.getString(R.string.split_category);
			// Inserting at SPLIT_CATEGORY_POS shifts every real category up by one; for example,
			// accessor position 3 shows at spinner position 4. getSpinnerPositionForCategory adds
			// this shift and getSelectedCategory removes it.
			allCategoriesFormatted.add(SPLIT_CATEGORY_POS, "[" + splitCategoryLabel + "]");
		}
		return allCategoriesFormatted;
	}

	/**
	 * keepCurrentDate true fills the form from a template picked in the description dropdown. The
	 * date, time, amount and split amounts stay as typed, the note field collapses back to its
	 * label, and loadedTransactionDO is left alone. Category, description, currency, type,
	 * account, cleared state and tags are copied. Nothing changes when there is no activity or no
	 * record with the id.
	 */
	private void populateDataFromDatabase(long id, boolean keepCurrentDate) {
		if (getActivity() == null) {
			Log.w(MoneyWise.TAG, "No context, unable to populate data.");
			return;
		}
		DataBase db = null;
		TransactionDO transaction = null;
		try {
			db = new DataBase(getActivity());

			transaction = db.getRecord(id);

			if (transaction == null) {
				// This return still runs the finally block, so the database is closed.
				return;
			}

			if (!keepCurrentDate) {
				loadedTransactionDO = transaction;
				setDateField(transaction.getDate());
				timeFractionOfTransactionDate = loadedTransactionDO.getDate();
				amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(getActivity(), Math.abs(transaction.getAmount())));
			}
			setCategorySpinnerSelection(getSpinnerPositionForCategory(transaction.getCategory()));
			descriptionField.setText(transaction.getDescription());
			// Loaded values count as untouched, so split changes may rewrite the amount.
			isAmountFieldDirty = false;
			// Written into the button text even while the button is hidden; getCurrencyCode reads
			// it only when the button is visible.
			changeCurrencyBtn.setText(transaction.getCurrencyCode());
			isExpense = transaction.isExpense();
			updateExpenseIncomeBtn();

			// When the index changes, the selection later fires onItemSelected for the accounts
			// spinner, which stores it as the sticky account.
			accountSpinner.setSelection(AccountManager.getIndexFromAccountId(transaction.getAccountId()));

			clearedChb.setChecked(transaction.isCleared());

			if (transaction.hasNote() && !keepCurrentDate) {
				enterNoteLabel.setVisibility(View.GONE);
				noteField.setVisibility(View.VISIBLE);
				noteField.setText(transaction.getNote());
			} else {
				enterNoteLabel.setVisibility(View.VISIBLE);
				noteField.setVisibility(View.GONE);
			}

			// Replaced with the record's tags, so using a template discards tags already picked.
			selectedTags = new HashSet<Integer>();
			for (Tag tag : db.getTags(id)) {
				selectedTags.add(tag.getId());
			}
			updateTags();
		} finally {
			db.close();
		}

		// Split rows are loaded through SplitCategoryDB after the main database is closed.
		if (transaction != null && transaction.getCategory().isSplitCategory()) {
			setSplitCategories(id, keepCurrentDate);
		}

	}

	/**
	 * Reads the first stored row unconditionally, so at least one row must exist; rows beyond the
	 * fourth are not shown.
	 */
	private void setSplitCategories(long id, boolean keepCurrentDate) {
		Context context = getActivity();
		SplitCategoryDB db = new SplitCategoryDB(context);
		List<SplitCategoryDO> splitCategories = db.getSplitCategoriesForTransaction(id);

		int size = splitCategories.size();

		// Called before filling, because setVisibleSplitCategories clears every split field and
		// spinner.
		setVisibleSplitCategories(size);

		setSplitCategory(context, splitCategories.get(0), split1CategorySpinner, split1AmountField, keepCurrentDate);

		if (size >= 2) {
			setSplitCategory(context, splitCategories.get(1), split2CategorySpinner, split2AmountField, keepCurrentDate);
		}
		if (size >= 3) {
			setSplitCategory(context, splitCategories.get(2), split3CategorySpinner, split3AmountField, keepCurrentDate);
		}
		if (size >= 4) {
			setSplitCategory(context, splitCategories.get(3), split4CategorySpinner, split4AmountField, keepCurrentDate);
		}
		// Recomputed once all rows are filled; while isAmountFieldDirty is false, this also copies
		// the split total into the amount.
		updateSplitCategoryHeader();

		db.close();
	}

	private void setSplitCategory(Context context, SplitCategoryDO splitCategoryDO, Spinner categorySpinner,
			EditText categoryAmountField, boolean keepCurrentDate) {

		if (!keepCurrentDate) {
			float splitAmount = splitCategoryDO.getAmount();
			float positiveSplitAmount = Math.abs(splitAmount);
			String splitAmountFormatted = CurrencyUtil.formatAmountWithNoCurrency(context, positiveSplitAmount);
			categoryAmountField.setText(splitAmountFormatted);
		}

		CategoryKey categoryKey = splitCategoryDO.getCategory();
		// No offset is applied here: the split spinners have no split entry, so their positions
		// equal accessor positions.
		int spinnerPosition = categoryAccessor.getListPosFromId(categoryKey);

		categorySpinner.setSelection(spinnerPosition);
		boolean includeSplitCategory = false;
		// Trims the chosen label and rebuilds the adapter, adding a skip for the resulting
		// callback.
		trimCategoryListElement(categorySpinner, spinnerPosition, includeSplitCategory);
	}

	/**
	 * Uncategorized maps to the placeholder, split to its fixed index, and any other category to
	 * its accessor position plus one; an unknown category (-1) falls back to the placeholder.
	 */
	private int getSpinnerPositionForCategory(CategoryKey category) {
		if (category.isUncategorized()) {
			return 0;
		}
		if (category.isSplitCategory()) {
			return SPLIT_CATEGORY_POS;
		}
		int spinnerPos = categoryAccessor.getListPosFromId(category);
		return (spinnerPos != -1) ? spinnerPos + 1 : 0;

	}

	/**
	 * Reverses getSpinnerPositionForCategory; the placeholder and positions the accessor cannot
	 * resolve both give UNCATEGORIZED.
	 */
	private CategoryKey getSelectedCategory() {
		int spinnerSelectedPos = categorySpinner.getSelectedItemPosition();
		if (spinnerSelectedPos == 0) {
			return CategoryKey.UNCATEGORIZED;
		}
		if (spinnerSelectedPos == SPLIT_CATEGORY_POS) {
			return CategoryKey.SPLIT_CATEGORY;
		}
		CategoryKey selectedCategory = categoryAccessor.getIdFromListPos(spinnerSelectedPos - 1);

		return (selectedCategory == null) ? CategoryKey.UNCATEGORIZED : selectedCategory;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.calculator:
			calculatorClicked();
			break;
		case R.id.change_currency_btn:
			showSelectCurrencyDialog();
			break;
		case R.id.editClear:
			clearBtnClicked();
			break;
		case R.id.editSave:
			saveBtnClicked();
			break;
		case R.id.edit_date:
			showDatePicker();
			break;
		case R.id.enter_note:
			noteField.setVisibility(View.VISIBLE);
			enterNoteLabel.setVisibility(View.GONE);
			break;
		case R.id.expense_income_btn:
			isExpense = !isExpense;
			updateExpenseIncomeBtn();
			break;
		case R.id.tags:
			selectTagsClicked();
			break;
		}
	}

	private void updateLockedDateMarker() {
		// A throwaway EditText supplies the theme's default text colour for the unlocked state.
		EditText dummy = new EditText(getActivity());
		dummy.setText("A");
		dateField.setTextColor(lockDate ? getResources().getColor(R.color.red) : dummy.getTextColors().getDefaultColor());
	}

	/**
	 * The dialog reports how many rows to show; a count of zero means no split, so the main
	 * spinner returns to the placeholder.
	 */
	private void showSplitCategoryDialog() {

		OnSplitCategoriesListener listener = new OnSplitCategoriesListener() {

			@Override
			public void onSplitCategories(int count) {
				setVisibleSplitCategories(count);
				updateSplitCategoryHeader();

				if (count == 0) {
					categorySpinner.setSelection(0);
				}
			}
		};

		SplitCategoryDialog dialog = new SplitCategoryDialog(getActivity(), listener);
		dialog.show();
	}

	/**
	 * Starts from a cleared state. Any count below two shows the section with no rows, 2 shows
	 * rows one and two, 3 adds row three, and only exactly 4 shows all four rows.
	 */
	private void setVisibleSplitCategories(int count) {
		clearSplitCategories();
		splitCategories.setVisibility(View.VISIBLE);

		if (count >= 2) {
			split1Layout.setVisibility(View.VISIBLE);
			split2Layout.setVisibility(View.VISIBLE);
		}
		if (count >= 3) {
			split3Layout.setVisibility(View.VISIBLE);
		}
		if (count == 4) {
			split4Layout.setVisibility(View.VISIBLE);
		}
	}

	private void clearSplitCategories() {
		splitCategories.setVisibility(View.GONE);
		split1Layout.setVisibility(View.GONE);
		split2Layout.setVisibility(View.GONE);
		split3Layout.setVisibility(View.GONE);
		split4Layout.setVisibility(View.GONE);

		split1AmountField.getText().clear();
		split2AmountField.getText().clear();
		split3AmountField.getText().clear();
		split4AmountField.getText().clear();

		split1CategorySpinner.setSelection(0);
		split2CategorySpinner.setSelection(0);
		split3CategorySpinner.setSelection(0);
		split4CategorySpinner.setSelection(0);
	}

	private void showDatePicker() {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picked date replaces only the text; the time of day stays in
				// timeFractionOfTransactionDate.
				Calendar c = DateUtil.getCalendar(year, monthOfYear, dayOfMonth);
				setDateField(c.getTime());
			}
		};
		Calendar cal = Calendar.getInstance();
		// The picker opens on the date parsed back from the field's text.
		Date date = DateUtil.getDateFromTextView(getActivity(), dateField);
		cal.setTime(date);
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), listener, cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	private void showTimePicker() {
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				// Built on today's date; only the hour and minute matter, because getDateTime
				// takes the date from dateField.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);

				timeFractionOfTransactionDate = calendar.getTime();

			}
		};
		Calendar cal = Calendar.getInstance();
		if (timeFractionOfTransactionDate != null) {
			cal.setTime(timeFractionOfTransactionDate);
		}

		boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(getActivity());

		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), listener, cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), is24HourFormat);
		timePickerDialog.show();
	}

	private void setDateField(Date date) {
		// Reloaded on every call, so a changed format preference applies to the next date written.
		dateFormat = Preferences.dateFormat(getActivity());
		dateField.setText(dateFormat.format(date));
	}

	private void selectTagsClicked() {

		OnTagsUpdatedListener listener = new OnTagsUpdatedListener() {

			@Override
			public void onUpdate(Set<Integer> aSelectedTags) {
				// Redraws only when the selection actually changed. The dialog received a copy, so
				// selectedTags stays unchanged until this point.
				if (!Util.equals(aSelectedTags, selectedTags)) {
					selectedTags = aSelectedTags;
					updateTags();
				}
			}
		};
		TagSelectionDialog dialog = new TagSelectionDialog(getActivity(), new HashSet<Integer>(selectedTags), listener, false,
				false);
		dialog.show();
	}

	private void calculatorClicked() {
		// The current amount seeds the calculator.
		float currentAmount = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
		OnAmountSetListener listener = new OnAmountSetListener() {

			@Override
			public void onAmountSet(float amount) {
				// A zero result empties the field so the zero hint shows again. Other results are
				// stored unsigned, because the expense/income toggle carries the sign.
				if (amount == 0) {
					amountField.setText("");
				} else {
					amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(getActivity(), Math.abs(amount)));
				}
			}
		};
		CalculatorDialog dialog = new CalculatorDialog(getActivity(), currentAmount, listener);
		dialog.show();
	}

	private void clearBtnClicked() {

		// While editing, Clear works as Cancel: the form is reset without asking, and the tab at
		// index 1 is shown.
		if (updatingTransaction()) {
			clearForm();
			((MoneyWise) getActivity()).switchTab(1);

		} else {
			final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setMessage(R.string.clear_data);

			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					clearForm();
				}
			});
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Canceled.
				}
			});
			alert.show();
		}
	}

	public void clearForm() {
		boolean resetLock = true;
		clearForm(resetLock);
	}

	/**
	 * resetLock false is used after a save, so a locked date and time carry over to the next
	 * entry; when unlocked, the date resets to today and any chosen time is dropped.
	 */
	private void clearForm(boolean resetLock) {
		splitCategoriesHeader.setError(null);

		clearSplitCategories();

		// Leaves edit mode, so later saves create new records.
		idToEdit = -1;

		if (resetLock) {
			lockDate = false;
			updateLockedDateMarker();
		}

		if (!lockDate) {
			timeFractionOfTransactionDate = null;
			setDateField(new Date());
		}

		descriptionField.setText("");

		setCorrectFocus();
		amountField.setText("");
		amountField.setError(null);
		isAmountFieldDirty = false;
		isExpense = true;
		setCategorySpinnerSelection(0);
		updateExpenseIncomeBtn();
		// The currency returns to the sticky choice, dropping any currency taken from an edited
		// record.
		changeCurrencyBtn.setText(SharedPreferencesManager.getStickyCurrency(getActivity()));
		setCurrencyButtonVisible(Preferences.isEditorCurrencyBtnEnabled(getActivity()));
		refreshCurrency();
		selectedTags.clear();
		updateTags();
		noteField.setText("");
		enterNoteLabel.setVisibility(View.VISIBLE);
		noteField.setVisibility(View.GONE);
		clearBtn.setText(R.string.clear);
		saveBtn.setText(R.string.save);
	}

	private void setCorrectFocus() {
		focusCatcher.requestFocus();
	}

	/**
	 * Validation runs in this order and stops at the first failure: empty amount, unparsable
	 * amount, split total not equal to the amount, fewer than two positive split amounts, then a
	 * zero amount. A new entry is saved, or the edited one updated, and split rows are written
	 * after it.
	 */
	private void saveBtnClicked() {

		if (getActivity() == null) {
			Log.w(MoneyWise.TAG, "No context, unable to save transaction.");
			return;
		}

		AccountDO selectedAccount = AccountManager.getAccountFromListIndex(getActivity(), accountSpinner.getSelectedItemPosition());
		int accountId = selectedAccount.getId();
		CategoryKey category = getSelectedCategory();
		String description = descriptionField.getText().toString().trim();
		String note = noteField.getText().toString().trim();

		EntryTypeEnum entryType = EntryTypeEnum.TRANSACTION;
		float amount;
		try {
			if (amountField.length() == 0) {
				showIllegalAmountError();
				return;
			}

			float input = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
			// Expense amounts are stored as negatives; for example, 12.50 typed as an expense
			// becomes -12.50.
			amount = isExpense ? -1 * input : input;
		} catch (NumberFormatException e) {
			showIllegalAmountError();
			return;
		}

		// Both sides carry the same sign, because calculateTotalSplitSum also negates for
		// expenses: an expense of 30 split into 20 and 10 compares -30 with -30.
		if (category.isSplitCategory() && !Util.equals(calculateTotalSplitSum(), amount)) {
			splitCategoriesHeader.setError(getString(R.string.split_categories_doesnt_add_up));
			Toast.makeText(getActivity(), R.string.split_categories_doesnt_add_up, Toast.LENGTH_SHORT).show();
			return;
		}

		if (category.isSplitCategory() && getNumberOfSelectedSplitCategories() < 2) {
			splitCategoriesHeader.setError(getString(R.string.at_least_two_split_categories));
			Toast.makeText(getActivity(), R.string.at_least_two_split_categories, Toast.LENGTH_SHORT).show();
			return;
		}

		if (amount == 0) {
			amountField.setError(getString(R.string.error));
			return; // action canceled
		}

		final String currencyCode = getCurrencyCode();

		// New entries with no queued interstitial show the banner now; a queued interstitial waits
		// for the delayed runnable below.
		if (!updatingTransaction() && !showInterstitialAdNextTime) {
			showAd();
		}

		boolean isCleared = clearedChb.isChecked();
		TransactionDO transactionDO = new TransactionDO(getActivity(), getDateTime(), category, description,
				amount, currencyCode, isExpense, accountId, isCleared, entryType, note);

		if (!updatingTransaction()) {
			TransactionManager.saveTransaction(getActivity(), transactionDO, selectedTags);
		} else {
			// Carries over the links from the loaded record, which the form cannot edit.
			transactionDO.setId(idToEdit);
			transactionDO.setRecurringId(loadedTransactionDO.getRecurringId());
			transactionDO.setTransferId(loadedTransactionDO.getTransferId());

			TransactionManager.updateTransaction(getActivity(), transactionDO, selectedTags, loadedTransactionDO);

			// The category changed from split to a regular category, so the stale split rows are
			// removed.
			if (!category.isSplitCategory() && loadedTransactionDO.getCategory().isSplitCategory()) {
				SplitCategoryDB db = new SplitCategoryDB(getActivity());
				db.deleteSplitCategories(loadedTransactionDO.getId());
				db.close();
			}
		}

		// Split rows are written after the transaction, for both new and updated entries.
		if (category.isSplitCategory()) {
			saveOrUpdateSplitCategories(transactionDO);
		}
		AutoCompletionManager.setDirty();
		setCorrectFocus();
		hideSoftKeyboardIfOpen();

		// updatingTransaction is still true here for edits, since idToEdit is reset only by
		// clearForm in the delayed runnable.
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
				getString(updatingTransaction() ? R.string.record_updated : R.string.savingToast), true);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					dialog.cancel();
					// Keeps the date lock; clearForm(false) also resets idToEdit to -1.
					clearForm(false);

					if (showInterstitialAdNextTime) {
						showAd();
					}

				} catch (IllegalArgumentException e) {
					// Cancelling the dialog after its window is gone can throw
					// IllegalArgumentException; it is logged instead.
					Log.w(MoneyWise.TAG, e);
				}
			}
		};

		handler.postDelayed(runnable, 500L);

		// Checked before either runnable runs, so for edits the 200 ms tab switch is scheduled and
		// fires before the 500 ms form reset.
		if (updatingTransaction()) {
			runnable = new Runnable() {

				@Override
				public void run() {
					((MoneyWise) getActivity()).switchTab(1);
				}

			};
			handler.postDelayed(runnable, 200L);
		}
		// Refreshes the list so the new or updated record appears.
		if (ListFragment.hasActiveInstance()) {
			ListFragment.instance.updateTransactionsList();
		}
	}

	private void showIllegalAmountError() {
		amountField.setError(getString(R.string.error));
		Toast.makeText(getActivity(), R.string.editor_error_amount, Toast.LENGTH_LONG).show();
	}

	/**
	 * Combines the date parsed from the text field with the time from
	 * timeFractionOfTransactionDate, or with the current time when none was picked.
	 */
	private Date getDateTime() {
		Date date = DateUtil.getDateFromTextView(getActivity(), dateField);
		Date timePart = timeFractionOfTransactionDate != null ? timeFractionOfTransactionDate : new Date();
		if (updatingTransaction()) {
			return DateUtil.copyTimeFromDate(date, timePart);
		} else {
			return DateUtil.copyTimeFromDate(date, timePart);
		}
	}

	/**
	 * Only rows with text become records; they are collected in a set and handed to
	 * SplitCategoryDB together with the transaction.
	 */
	private void saveOrUpdateSplitCategories(TransactionDO transactionDO) {
		Set<SplitCategoryDO> splitCategories = new HashSet<SplitCategoryDO>();

		if (split1AmountField.getText().length() > 0) {
			splitCategories.add(createSplitCategoryFromFields(getActivity(), split1CategorySpinner, split1AmountField));
		}
		if (split2AmountField.getText().length() > 0) {
			splitCategories.add(createSplitCategoryFromFields(getActivity(), split2CategorySpinner, split2AmountField));
		}
		if (split3AmountField.getText().length() > 0) {
			splitCategories.add(createSplitCategoryFromFields(getActivity(), split3CategorySpinner, split3AmountField));
		}
		if (split4AmountField.getText().length() > 0) {
			splitCategories.add(createSplitCategoryFromFields(getActivity(), split4CategorySpinner, split4AmountField));
		}
		SplitCategoryDB db = new SplitCategoryDB(getActivity());
		db.saveOrUpdateSplitCategories(transactionDO, splitCategories);
		db.close();
	}

	private SplitCategoryDO createSplitCategoryFromFields(Context context, Spinner categorySpinner, EditText categoryAmount) {
		// No offset here, since split spinners lack the split entry; a null lookup falls back to
		// UNCATEGORIZED.
		CategoryKey category = categoryAccessor.getIdFromListPos(categorySpinner.getSelectedItemPosition());
		if (category == null) {
			category = CategoryKey.UNCATEGORIZED;
		}
		// Split amounts take the same sign as the transaction amount.
		int dir = isExpense ? -1 : 1;
		float amount = dir * CurrencyUtil.textToFloat(getActivity(), categoryAmount.getText().toString());
		return new SplitCategoryDO(category, amount);
	}

	private float calculateTotalSplitSum() {
		// Summed as a double and cast once at the end. All four fields are read, hidden or not, so
		// clearSplitCategories must empty the hidden rows.
		double sum = 0;
		sum += CurrencyUtil.textToFloat(getActivity(), split1AmountField.getText().toString());
		sum += CurrencyUtil.textToFloat(getActivity(), split2AmountField.getText().toString());
		sum += CurrencyUtil.textToFloat(getActivity(), split3AmountField.getText().toString());
		sum += CurrencyUtil.textToFloat(getActivity(), split4AmountField.getText().toString());
		if (isExpense) {
			sum *= -1d;
		}

		return (float) sum;
	}

	/**
	 * Counts rows whose amount parses above zero, so a row with a category but no amount does not
	 * count; saving requires at least two.
	 */
	private int getNumberOfSelectedSplitCategories() {
		int counter = 0;

		if (CurrencyUtil.textToFloat(getActivity(), split1AmountField.getText().toString()) > 0) {
			counter++;
		}
		if (CurrencyUtil.textToFloat(getActivity(), split2AmountField.getText().toString()) > 0) {
			counter++;
		}
		if (CurrencyUtil.textToFloat(getActivity(), split3AmountField.getText().toString()) > 0) {
			counter++;
		}
		if (CurrencyUtil.textToFloat(getActivity(), split4AmountField.getText().toString()) > 0) {
			counter++;
		}

		return counter;
	}

	/**
	 * The header text holds an AMOUNT placeholder. For example, an amount of 50 with splits of 20
	 * and 10 gives a difference of 20, which replaces AMOUNT, formatted in the current currency.
	 * When the difference is 0, the text is cut before the placeholder, with pos - 1 also dropping
	 * the character in front of it, and any error is cleared.
	 */
	private void updateSplitCategoryHeader() {
		final float splitSum = Math.abs(calculateTotalSplitSum());

		// Until the user sets an amount, the amount follows the split total; for example, splits
		// of 20 and 10 make it 30.
		if (!isAmountFieldDirty && splitSum != 0) {
			amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(getActivity(), Math.abs(splitSum)));
		}
		float amount = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
		float splitDiff = amount - splitSum;

		String text = getResources().getString(R.string.split_per_category);

		if (splitDiff == 0) {
			int pos = text.indexOf("AMOUNT");
			String shortText = text.substring(0, pos - 1);
			splitCategoriesHeader.setText(shortText);
			splitCategoriesHeader.setError(null);
		} else {
			String formattedAmount = CurrencyUtil.formatAmount(getActivity(), splitDiff, Currency.getInstance(getCurrencyCode()));
			text = text.replace("AMOUNT", formattedAmount);
			splitCategoriesHeader.setText(text);
		}

	}

	private void showSelectCurrencyDialog() {
		final String[] currencies = CurrencyUtil.getAllCurrencies(getActivity(), false);

		// The button's current currency is preselected, with 0 passed as the fallback position.
		int position = Util.getPositionInArray(changeCurrencyBtn.getText().toString(), currencies, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings_currency);
		builder.setSingleChoiceItems(currencies, position, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				String selectedCurrency = currencies[item];
				changeCurrencyBtn.setText(selectedCurrency);
				// Saved as the sticky currency, which clearForm and onResume restore.
				SharedPreferencesManager.setStickyCurrency(getActivity(), selectedCurrency);
				SharedPreferencesManager.notifyCurrencyPicked(getActivity(), selectedCurrency);

				refreshCurrency();

				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void updateExpenseIncomeBtn() {
		if (isExpense) {
			expenseIncomeBtn.setText(R.string.expense);
			expenseIncomeBtn.setTextColor(getResources().getColor(R.color.expense_btn_text));
		} else {
			expenseIncomeBtn.setText(R.string.income);
			expenseIncomeBtn.setTextColor(getResources().getColor(R.color.income_btn_text));
		}
	}

	/**
	 * Skipped during a restore so the retained checkbox state stands. With the cleared option
	 * disabled, every entry is saved as cleared; otherwise the selected account's default applies.
	 */
	private void setDefaultIsCleared() {
		if (isRestoringSavedInstanceState) {
			return;
		}

		if (Preferences.isClearedEnabled(getActivity())) {
			AccountDO account = AccountManager.getAccountFromListIndex(getActivity(), accountSpinner.getSelectedItemPosition());
			clearedChb.setChecked(account.isDefaultCleared());
		} else {
			clearedChb.setChecked(true);
		}
	}

	/**
	 * Static, so callers without a reference can close the keyboard; any view's window token
	 * identifies the window to hide input from.
	 */
	public static void hideSoftKeyboardIfOpen() {
		if (instance != null && instance.getActivity() != null && instance.descriptionField != null) {

			InputMethodManager imm = (InputMethodManager) instance.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(instance.descriptionField.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Consumes one pending skip for this spinner, because the callback came from code rather
		// than the user.
		if (skipNextItemSelectedEventForSpinner.contains(parent.getId())) {
			skipNextItemSelectedEventForSpinner.remove(parent.getId());
			return;
		}
		switch (parent.getId()) {
		case R.id.accounts:
			// Remembered for updateAccountSpinner to restore later.
			SharedPreferencesManager.setStickyRegisterAccountIndex(getActivity(), accountSpinner.getSelectedItemPosition());
			// A transaction being edited keeps its own cleared state
			if (!updatingTransaction()) {
				setDefaultIsCleared();
			}
			break;
		case R.id.category_spinner:
			amountField.requestFocus();
			boolean includeSplitCategory = true;

			// Choosing the split entry opens the dialog that asks for the row count; any other
			// choice drops the split rows.
			if (position == SPLIT_CATEGORY_POS) {
				showSplitCategoryDialog();
			} else {
				clearSplitCategories();
			}
			// Rebuilds the adapter to trim the chosen label; the skip it adds keeps the rebuild
			// from re-entering this method.
			trimCategoryListElement(categorySpinner, position, includeSplitCategory);

			lastSelectedCategory = getSelectedCategory();

			break;
		case R.id.split1_category:
			includeSplitCategory = false;
			trimCategoryListElement(split1CategorySpinner, position, includeSplitCategory);

			split1CategorySpinner.refreshDrawableState();
			// Picking a split category re-checks the header against the current amounts.
			updateSplitCategoryHeader();
			break;
		case R.id.split2_category:
			includeSplitCategory = false;
			trimCategoryListElement(split2CategorySpinner, position, includeSplitCategory);

			updateSplitCategoryHeader();
			break;
		case R.id.split3_category:
			includeSplitCategory = false;
			trimCategoryListElement(split3CategorySpinner, position, includeSplitCategory);

			updateSplitCategoryHeader();
			break;
		case R.id.split4_category:
			includeSplitCategory = false;
			trimCategoryListElement(split4CategorySpinner, position, includeSplitCategory);

			updateSplitCategoryHeader();
			break;
		default:
			break;
		}
	}

	/**
	 * Strips dash and ellipsis characters from the selected label, trims it, then swaps in a new
	 * adapter and reselects the same position; for example, a label "- Food" would show as "Food".
	 */
	private void trimCategoryListElement(Spinner spinner, int position, boolean includeSplitCategory) {
		List<String> categories = getAllCategories(includeSplitCategory);

		// The list is rebuilt from getAllCategories each time, so an entry trimmed earlier shows
		// its original text again.
		String element = categories.get(position);
		element = element.replace("-", "");
		element = element.replace("...", "");
		element = element.trim();

		categories.set(position, element);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				categories);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		skipNextItemSelectedEventForSpinner.add(spinner.getId());
		spinner.setAdapter(adapter);
		spinner.setSelection(position, true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}

	private void hideSoftKeyboard(EditText editText) {
		Activity activity = getActivity();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Parses the text and formats it again; empty text is left alone so the hint stays visible.
	 */
	private void reformatAmountField(EditText amountField) {
		if (amountField.getText().length() > 0) {
			float amount = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
			amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(getActivity(), amount));
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

		// Always reformats the main amount field, whichever field fired the action.
		reformatAmountField(amountField);

		// Split totals are refreshed only while the split section is shown.
		if (splitCategoriesHeader.getVisibility() == View.VISIBLE) {
			updateSplitCategoryHeader();
		}

		if (view.getId() == R.id.edit_amount) {
			float amount = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
			if (amount != 0) {
				// A confirmed nonzero amount stops updateSplitCategoryHeader from overwriting it.
				isAmountFieldDirty = true;
			}
			
			// IME actions can arrive with a null event; only an Enter key event hides the keyboard
			// here.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				hideSoftKeyboard(amountField);
			}
		}

		// Returning false lets the platform continue its default action handling, such as moving
		// focus.
		return false;
	}

	/**
	 * Both -1 and 0 mean a new entry.
	 */
	private static boolean updatingTransaction() {
		return idToEdit > 0;
	}

	private void populateAutoSuggest() {
		autoSuggestionKeys = AutoCompletionManager.getAutoKeys(getActivity());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
				autoSuggestionKeys);
		descriptionField.setAdapter(adapter);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A picked suggestion fills the form from a stored template only while rich autocompletion
		// is enabled.
		if (Preferences.isRichAutoCompletionEnabled(getActivity())) {

			TextView selection = (TextView) view;

			String autoKey = selection.getText().toString();
			long idFromAutoKey = AutoCompletionManager.getTemplateTransaction(getActivity(), autoKey);

			// Zero or less means there is no template for that key; the dropdown has still filled
			// in the text.
			if (idFromAutoKey > 0) {
				// true keeps the typed date, amount and note while the other fields are copied.
				populateDataFromDatabase(idFromAutoKey, true);
				updateTags();
				refreshCurrency();
				hideSoftKeyboard(descriptionField);
			}
		}
	}
}
