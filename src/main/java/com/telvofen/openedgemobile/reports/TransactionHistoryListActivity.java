/*
 * Shows a paged transaction history report and lets the user filter it by date range, batch and
 * terminal. onCreate builds the list with a header (the advanced-options button), a footer (the
 * record count) and a detached search panel, then posts message 12. pageHandler turns message 12
 * into a request from the current filters and launches it with request code 10. onActivityResult
 * hands the returned lines to ParseHistoryTask, which appends parsed GatewayResponse rows to the
 * shared transactions list behind the adapter. Scrolling to the footer requests the next page
 * until currentPage reaches totalPages, and tapping a row opens the detail screen whose result
 * replaces that row.
 */
package com.telvofen.openedgemobile.reports;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.adapter.TransactionHistoryAdapter;
import com.telvofen.openedgemobile.xweb.BaseResponse;
import com.telvofen.openedgemobile.xweb.XWebLauncher;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.model.GatewayResponse;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.widget.Navigation;
import com.telvofen.openedgemobile.widget.XChargeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the filter widgets, the paging counters and the transactions list, and keeps them across
 * recreation through onSaveInstanceState and onRestoreInstanceState.
 */
public class TransactionHistoryListActivity extends XChargeActivity {

    // Spinner values
    private static final String[] BATCH_OPTIONS = {"ALL", "OPEN", "CLOSED", "NONE", "SPECIFIC"};

    // Search values
    private View searchOptionsView;
    /**
     * Read only when the spinner shows SPECIFIC. Its text is left-padded with "0" before it is
     * sent, and the update button rejects more than 6 characters.
     */
    private EditText specificBatchEdit;
    /**
     * Both hold text that the date picker writes in AppConfig.dateFormat. The request handler
     * parses them as MM/dd/yyyy, so the two formats have to agree for StartDate and EndDate to
     * come out right.
     */
    private TextView startDateView, endDateView;
    private Spinner batchSpinner;
    /**
     * Holds the header row first, then the transaction rows, then the footer row.
     */
    private ListView listView;

    /**
     * Raw TotalRecords string from the last report result. It is empty until a result arrives and
     * is saved and restored with the instance state.
     */
    private String totalRecords = "";
    private LinearLayout specificBatchLayout;
    /**
     * True while searchOptionsView is attached to layoutExpand. It is saved as
     * "isShowingCustomer".
     */
    private boolean advancedOptionsShown = false;
    /**
     * currentPage is the 1-based PageNumber sent with the next request, totalPages bounds scroll
     * paging, and selectedPosition is the index in transactions of the row opened in the detail
     * screen, or -1.
     */
    private int currentPage = 1, totalPages = 1, selectedPosition = -1;
    private TextView totalRecordsView;

    /**
     * Wraps the transactions list itself, so every change to that list is followed by a notify
     * call to redraw.
     */
    private TransactionHistoryAdapter adapter;
    /**
     * Shared by the adapter, the background parser's onPostExecute, the detail-result branch and
     * the save and restore methods. Rows are appended page after page and cleared only on a new
     * search or on an empty result.
     */
    private ArrayList<GatewayResponse> transactions = new ArrayList<>();

    /**
     * Only message 12 is handled. Going through a Handler lets the scroll listener check
     * hasMessages(12) so a page is not queued twice, and lets onCreate defer the first request
     * until the activity has finished starting.
     */
    private Handler pageHandler = new Handler() {
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 12:
                    HashMap<String, String> expressParams = new HashMap<>();
                    // Callers set currentPage before sending 12: the update button resets it to 1
                    // and the scroll listener increments it.
                    expressParams.put("PageNumber", "" + currentPage);
                    // 100 rows per page; onSaveInstanceState keeps the same number of rows.
                    expressParams.put("RecordsPerPage", "100");
                    // An empty date field leaves StartDate out of the request entirely rather than
                    // sending an empty value.
                    if (!startDateView.getText().toString().contentEquals("")) {
                        // Converts month/day/four-digit-year text into six digits, month then day
                        // then two-digit year, so the year loses its century.
                        expressParams.put("StartDate", new SimpleDateFormat("MMddyy").
                                format(AppUtils.parseDate(startDateView.getText().toString(), "MM/dd/yyyy")));
                    }

                    // Same handling as StartDate: left out when empty, otherwise reformatted to
                    // MMddyy.
                    if (!endDateView.getText().toString().contentEquals("")) {
                        expressParams.put("EndDate",  new SimpleDateFormat("MMddyy").
                                format(AppUtils.parseDate(endDateView.getText().toString(), "MM/dd/yyyy")));
                    }

                    // Descending order puts the newest rows on page 1, and later pages append
                    // older rows below.
                    expressParams.put("SortOrder", "DESCENDING");
                    expressParams.put("TransactionType", "BatchRequestTransaction");
                    expressParams.put("BatchTransactionType", "REPORT");
                    // Port comes from the global AppConfig, which other screens may also set.
                    expressParams.put("Client_Port", AppConfig.gatewayPort);
                    // With SPECIFIC the typed number, left-padded with "0", becomes BatchNum.
                    // Otherwise the label itself (ALL, OPEN, CLOSED or NONE) is sent.
                    if (batchSpinner.getSelectedItem().toString().equals("SPECIFIC")) {
                        expressParams.put("BatchNum", AppUtils.padLeft(specificBatchEdit.getText().toString(), "0"));
                    } else {
                        expressParams.put("BatchNum", batchSpinner.getSelectedItem().toString());
                    }

                    // CLOSED and SPECIFIC both send Auths as "VOIDED". ALL, OPEN and NONE send
                    // their own label.
                    if (batchSpinner.getSelectedItem().toString().contentEquals("CLOSED") || batchSpinner.getSelectedItem().toString().contentEquals("SPECIFIC")) {
                        expressParams.put("Auths", "VOIDED");
                    } else {
                        expressParams.put("Auths", batchSpinner.getSelectedItem().toString());
                    }


                    // Request code 10 sends the result to the report branch of onActivityResult.
                    XWebLauncher.launchTransaction(expressParams, TransactionHistoryListActivity.this, 10);
                    break;
            }
        }
    };

    /**
     * Serves both the header's advanced-option button and the back button, and tells them apart by
     * view id. onRestoreInstanceState also calls it directly to reopen the panel.
     */
    private View.OnClickListener advancedOptionsClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_advanced_option:
                    // The flag is flipped first, so attaching and removing the panel always follow
                    // its new value. The panel is added only when the flag turns true and removed
                    // when it turns false, which keeps the two in step.
                    advancedOptionsShown = !advancedOptionsShown;
                    LinearLayout layout = (LinearLayout) findViewById(R.id.layoutExpand);
                    ImageView img = (ImageView) findViewById(R.id.imgArrow);
                    if (advancedOptionsShown) {
                        img.setImageResource(R.drawable.arrow_up);
                        layout.addView(searchOptionsView);
                    } else {
                        img.setImageResource(R.drawable.arrow_down);
                        layout.removeView(searchOptionsView);
                    }
                    break;

                case R.id.backButton:
                    onClickBack(v);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shared by the start and end date fields. The clicked view is captured, so the chosen date is
     * written into whichever field opened the picker.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        public final void onClick(final View view) {
            // Use the current date as the default date in the date picker
            final Calendar calendar = Calendar.getInstance();

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(TransactionHistoryListActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        // month arrives zero-based from the picker, which is what Calendar.set
                        // expects, so no adjustment is needed.
                        public final void onDateSet(DatePicker picker, int year, int month, int day) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, month, day);
                            SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfig.dateFormat);
                            String formattedDate = dateFormat.format(c.getTime());
                            ((TextView) view).setText(formattedDate);
                        }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            // Blocks future dates in the picker where setMaxDate exists. The update button still
            // checks for future dates because a restored or pre-filled value can bypass the
            // picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            }

            datePickerDialog.show();
        }
    };

    /**
     * Results with no intent or no extras are ignored entirely, whatever the request code.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (data != null && data.getExtras() != null) {
            Bundle bundle = data.getExtras();

            if (requestCode == 10) {
                String responseDescription = bundle.getString("ResponseDescription");
                String batchDetails = bundle.getString("BatchDetailsResponse");

                // A missing BatchDetailsResponse means the request failed. The footer shows the
                // gateway description, or a generic message, in red with a zero count, and the
                // existing rows are left as they are.
                if (batchDetails == null) {
                    if (responseDescription != null) {
                        totalRecordsView.setText(responseDescription + "\n\n Total Records: 0");
                        totalRecordsView.setTextColor(Color.RED);
                    } else {
                        totalRecordsView.setText("Error:Unknown Exception has occurred \n\n Total Records: 0");
                        totalRecordsView.setTextColor(Color.RED);
                    }
                } else {

                    LogWriter.logDebug(TransactionHistoryListActivity.class.getSimpleName() , "TransactionHistoryListActivity - value search="+batchDetails);
                    String[] parts = batchDetails.split("\n");
                    if (parts.length < 2) {
                        transactions.clear();
                        adapter.notifyDataSetChanged();
                        totalRecordsView.setTextColor(getResources().getColor(R.color.text_grey));
                        totalRecordsView.setText("Total Records: 0");
                    } else {
                        // Parsing runs off the main thread and its rows are appended later in
                        // onPostExecute. The footer text and totalPages below are set before those
                        // rows appear.
                        new ParseHistoryTask().execute(parts);

                        totalRecordsView.setTextColor(getResources().getColor(R.color.text_grey));
                        totalRecordsView.setText("Total Records: " + bundle.getString("TotalRecords"));

                        totalRecords = bundle.getString("TotalRecords");
                        // TotalPages has to be a decimal integer string. Its value stops scroll
                        // paging once currentPage reaches it.
                        totalPages = Integer.parseInt(bundle.getString("TotalPages"));
                    }
                }
            } else {
                // Any other request code, such as 11 from the detail screen, takes this branch,
                // and the returned object is expected under "transactionObject".
                GatewayResponse transactionObject = bundle.getParcelable("transactionObject");
                // The detail screen's returned object replaces the row that was tapped, unless that
                // row was past the first page and so not kept over a recreation.
                if (selectedPosition < transactions.size()) {
                    transactions.set(selectedPosition, transactionObject);
                }
                // Both calls make the adapter redraw with the replaced row.
                adapter.notifyDataSetInvalidated();
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Runs the default back handling and then finishes the activity explicitly.
     */
    public void onClickBack(View view) {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Builds the views, then requests page 1. The handler message is processed only after onCreate
     * returns, so every field it reads is set by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.hide();
        }

        Intent intent = getIntent();
        // Initial filter values come from these extras: startDate, endDate, txtBatch,
        // txtSpecificBatch and terminal.
        Bundle bundle = intent.getExtras();

        Navigation navigation = (Navigation)findViewById(R.id.navigation);
        navigation.loadContent(R.layout.history);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached only when advanced options are shown. Its fields
        // are still looked up and filled here so requests can read them while the panel is hidden.
        searchOptionsView = inflater.inflate(R.layout.selection_option_search, null);
        View headerView = inflater.inflate(R.layout.header_lv_history, null);
        View footerView = inflater.inflate(R.layout.include_tv, null);

        // The count text sits in the footer row, which scrolls with the list.
        totalRecordsView = (TextView)footerView.findViewById(R.id.txt_total_record);

        ((Button) headerView.findViewById(R.id.bt_advanced_option)).setOnClickListener(advancedOptionsClickListener);
        ((Button) findViewById(R.id.backButton)).setOnClickListener(advancedOptionsClickListener);

        this.listView = (ListView)findViewById(R.id.lv);
        this.listView.addHeaderView(headerView);
        // The footer is always the last row, and the scroll listener counts on that to detect
        // reaching the end.
        this.listView.addFooterView(footerView);

        // Each event is passed to the list's own onTouchEvent and then consumed with true, so
        // scrolling and item clicks come from that forwarded call while the parent is kept from
        // intercepting.
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept
                        // touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                if (view != null) {
                    view.onTouchEvent(motionEvent);
                }

                return true;
            }
        });

        /**
         * Event for showing the details of the selected transaction
         */
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // index counts header rows. With one header, tapping index 1 gives position 0, the
                // first transaction.
                int position = index - listView.getHeaderViewsCount();
                // Header and footer rows have no transaction behind them
                if (position < 0 || position >= transactions.size()) {
                    return;
                }
                final GatewayResponse transactionObject = transactions.get(position);
                // Remembered so that the detail screen's result can replace this row in
                // onActivityResult.
                selectedPosition = position;

                Intent intent = new Intent(TransactionHistoryListActivity.this, TransactionHistoryDetailActivity.class);
                intent.putExtra("transactionHistoryObject", transactionObject);
                // Request code 11, not 10, sends the result to the row-replacement branch.
                startActivityForResult(intent, 11);
            }
        });


        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is requested when the last row becomes visible. That row is the
                // footer, because totalItemCount includes the header and footer. Nothing is
                // requested once currentPage reaches totalPages, nor while a page request is
                // still queued.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                    // For example, with totalPages 3 and currentPage 1, reaching the footer raises
                    // currentPage to 2 and queues one request. At 3 nothing more is requested.
                    if (currentPage < totalPages && !pageHandler.hasMessages(12)) {
                        currentPage++;
                        pageHandler.sendEmptyMessage(12);
                    }
                }
            }

            public final void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        // The adapter is given the same list instance that the parser, restore code and result
        // handler change.
        adapter = new TransactionHistoryAdapter(this, transactions);
        this.listView.setAdapter(adapter);

        this.startDateView = (TextView)searchOptionsView.findViewById(R.id.ed_start_date);
        // Extras set the starting dates; onRestoreInstanceState overwrites them after recreation.
        this.startDateView.setText(bundle.getString("startDate"));
        this.startDateView.setOnClickListener(dateClickListener);

        this.endDateView = (TextView)searchOptionsView.findViewById(R.id.ed_end_date);
        this.endDateView.setText(bundle.getString("endDate"));
        this.endDateView.setOnClickListener(dateClickListener);

        this.batchSpinner = (Spinner)searchOptionsView.findViewById(R.id.batchSpinner);
        // The adapter is built from BATCH_OPTIONS, so spinner positions equal indexes into that
        // array, and txtBatch is such an index.
        AppUtils.setupSpinnerWithAdapter(this, this.batchSpinner, BATCH_OPTIONS);
        this.batchSpinner.setSelection(bundle.getInt("txtBatch"));

        this.specificBatchLayout = (LinearLayout)searchOptionsView.findViewById(R.id.specificBatchNumberLayout);

        this.specificBatchEdit = (EditText)searchOptionsView.findViewById(R.id.specificBatchNumberEditText);
        this.specificBatchEdit.setText(bundle.getString("txtSpecificBatch"));

        this.batchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                toggleSpecificBatch(parent.getSelectedItemPosition());
            }

            private void toggleSpecificBatch(int index) {
                // Set the visibility of the specific batch number edit text
                // depending on what batch type is selected
                String selection = BATCH_OPTIONS[index];
                // The batch number field is visible only for SPECIFIC and hidden with GONE
                // otherwise, so it takes no space.
                if (selection.equals("SPECIFIC")) {
                    specificBatchLayout.setVisibility(View.VISIBLE);
                } else {
                    specificBatchLayout.setVisibility(View.GONE);
                }
            }

            public final void onNothingSelected(AdapterView<?> parent) {
                toggleSpecificBatch(parent.getSelectedItemPosition());
            }
        });

        Spinner terminalSpinner = (Spinner)searchOptionsView.findViewById(R.id.terminalSpinner);
        // Spinner positions line up with AppConfig.terminalNames, which the listener below relies
        // on.
        AppUtils.setupSpinner(this, terminalSpinner, AppConfig.terminalNames);

        terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // terminalIds and industryTypes are read at the spinner position, so they must stay
                // index-aligned with terminalNames.
                AppConfig.terminalId = AppConfig.terminalIds.get(position);
                // Writes global AppConfig values, so a terminal choice here affects any later
                // request or screen that reads them.
                AppConfig.industryType = AppConfig.industryTypes.get(position);
            }

            public final void onNothingSelected(AdapterView<?> parent) {}
        });

        // Restores the terminal index from the extras. The listener above applies it to AppConfig
        // when the spinner reports the selection.
        terminalSpinner.setSelection(bundle.getInt("terminal"));

        ((Button) searchOptionsView.findViewById(R.id.bt_update_report)).setOnClickListener(new View.OnClickListener() {
            // Validates the filters and, if they pass, starts a new search from page 1 with an
            // empty list.
            public final void onClick(View view) {
                // Reset errors.
                startDateView.setError(null);
                endDateView.setError(null);

                boolean cancel = false;

                // Parses with the same AppConfig.dateFormat the picker writes, using Locale.US.
                SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.dateFormat, Locale.US);
                Date currentDate = Calendar.getInstance().getTime();

                try {
                    // Empty fields skip the future check. A date counts as future only when it is
                    // strictly after the current moment.
                    if (startDateView.getText().length() > 0 && sdf.parse(startDateView.getText().toString()).after(currentDate)) {
                        startDateView.setError("Date occurs in the future.");
                        cancel = true;
                    }

                    if (endDateView.getText().length() > 0 && sdf.parse(endDateView.getText().toString()).after(currentDate)) {
                        endDateView.setError("Date occurs in the future.");
                        cancel = true;
                    }

                    // A start date later than the end date puts the error on the end field.
                    if (startDateView.getText().length() > 0 && endDateView.getText().length() > 0 && sdf.parse(startDateView.getText().toString()).after(sdf.parse(endDateView.getText().toString()))) {
                        endDateView.setError("Start Date occurs after the End Date.");
                        cancel = true;
                    }
                } catch (ParseException e) {
                    // A field that does not parse ends the remaining checks, and cancel keeps
                    // whatever value it had reached, so the search can still run.
                    e.printStackTrace();
                }

                // Only the length is checked, and it is checked whatever batch option is selected.
                if (specificBatchEdit.getText().length() > 6) {
                    cancel = true;
                    specificBatchEdit.setError("not correct format");
                }

                if (!cancel) {
                    // Set the currentPage to 1 to start getting transactions from page 1
                    currentPage = 1;
                    transactions.clear();
                    // The list is emptied and redrawn before the request, because result pages are
                    // appended rather than replacing the rows.
                    adapter.notifyDataSetChanged();
                    pageHandler.sendEmptyMessage(12);
                }

            }
        });

        // Requests page 1 on first creation, or when saved state lacks the "isNotRotating" flag.
        // onSaveInstanceState always stores false, so after recreation the rows come from
        // onRestoreInstanceState instead of a new request.
        if (savedInstanceState == null || (savedInstanceState != null && savedInstanceState.getBoolean("isNotRotating", true))) {
            pageHandler.sendEmptyMessage(12);
        }

    }



    /**
     * Runs after onCreate, so the adapter and views exist. Rows are rebuilt from the
     * parcelableData0 to parcelableData(n-1) entries written by onSaveInstanceState.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Bundle bundle = savedInstanceState;

        // Get the transaction history elements so the object can be recreated in order
        // to maintain the state after onSaveInstanceState
        int transactionCount = bundle.getInt("numberOfRows");
        // Restored so that a detail result arriving after recreation replaces the same row, if
        // that row was among those saved.
        selectedPosition = bundle.getInt("selectedPosition", -1);
        for(int i = 0; i < transactionCount; i ++) {
            // Add the transaction history elements just recreated an send them to the list
            GatewayResponse transactionObject = bundle.getParcelable("parcelableData" + i);
            transactions.add(transactionObject);
        }

        // Redraws the list with the restored rows.
        adapter.notifyDataSetChanged();


        // If the footer already shows text with "Total Records", that text replaces the saved
        // countTextView entry in the bundle before it is read below.
        if (totalRecordsView.getText().toString().contains("Total Records")) {
            bundle.putString("countTextView", totalRecordsView.getText().toString());
        }

        // A zero read here means the key was absent, because getInt defaults to 0, so the value
        // set in onCreate is kept.
        if (bundle.getInt("totalPages") != 0) {
            totalPages = bundle.getInt("totalPages");
        }

        if (bundle.getInt("currentPage") != 0) {
            currentPage = bundle.getInt("currentPage");
        }

        if (bundle.getString("totalRecords") != null) {
            totalRecords = bundle.getString("totalRecords");
        }

        if (totalRecordsView != null) {
            String countTextView = bundle.getString("countTextView");
            // A zero or blank count text is rebuilt from totalRecords; any other saved text is
            // shown unchanged.
            if (countTextView != null && !countTextView.equals("Total Records: 0") && !countTextView.equals("Total Records:") ) {
                this.totalRecordsView.setText(bundle.getString("countTextView"));
            } else {
                if (totalRecords != null) {
                    totalRecordsView.setText("Total Records: " + totalRecords);
                }
            }

            totalRecordsView.setTextColor(getResources().getColor(R.color.text_grey));
        }

        // Saved dates replace the ones onCreate took from the intent extras.
        this.startDateView.setText(bundle.getString("startDateTextView"));
        this.endDateView.setText(bundle.getString("endDateTextView"));

        this.batchSpinner.setSelection(bundle.getInt("batchSpinner"));
        this.specificBatchEdit.setText(bundle.getString("specificBatchNumberEditText"));

        // The listener toggles the flag, which is still false on a fresh instance, so calling it
        // once turns the panel on and attaches it.
        if (bundle.getBoolean("isShowingCustomer")) {
            View showingCustomerView = findViewById(R.id.bt_advanced_option);
            advancedOptionsClickListener.onClick(showingCustomerView);
        }

        // hasFocus is a view id, or -1 when nothing had focus. Focus is requested after a 500 ms
        // delay so the view has been laid out first.
        final int focusId = bundle.getInt("hasFocus");
        if(focusId != -1) {
            findViewById(bundle.getInt("hasFocus")).postDelayed(new Runnable() {
                public final void run() {
                    findViewById(focusId).requestFocus();
                }
            }, 500);
        }

    }


    /**
     * Setting "isNotRotating" to false makes onCreate skip its fresh request on recreation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isNotRotating", false);

        int i = 0;
        for(GatewayResponse obj : transactions) {
            // Only the first page of rows is kept: every page scrolled through could make the saved
            // state too large to hand over. Later pages are fetched again as the list scrolls.
            if (i == 100) break;
            // Place the transactionObject (that is parcelable) into the bundle so
            // we can retrieve it in onRestoreInstanceState
            savedInstanceState.putParcelable("parcelableData"+i, obj);
            i++;
        }
        // Count of rows actually stored, at most 100, which restore reads back.
        savedInstanceState.putInt("numberOfRows", i);
        // The row the detail screen shows, which its result replaces.
        savedInstanceState.putInt("selectedPosition", selectedPosition);

        // also save our current page and total page numbers
        if (totalPages != 0) {
            savedInstanceState.putInt("totalPages", totalPages);
            if (this.totalRecordsView != null && this.totalRecordsView.getText().toString().length() > 0) {
                savedInstanceState.putString("countTextView", this.totalRecordsView.getText().toString());
            }
        }

        // When rows were dropped, currentPage is saved as 1 so scrolling fetches page 2 again. For
        // example, 250 rows over 3 pages save 100 rows and page 1.
        if (currentPage != 0)
            savedInstanceState.putInt("currentPage", i < transactions.size() ? 1 : currentPage);

        // An empty totalRecords is not saved, so the restored value stays as set in onCreate.
        if (totalRecords != null && totalRecords.length() > 0) {
            savedInstanceState.putString("totalRecords", totalRecords);
        }

        // also save the date range values
        savedInstanceState.putString("startDateTextView", startDateView != null && startDateView.getText().length() > 0 ? startDateView.getText().toString() : "");
        savedInstanceState.putString("endDateTextView", endDateView != null && endDateView.getText().length() > 0 ? endDateView.getText().toString() : "");

        // also save the batch selection
        savedInstanceState.putInt("batchSpinner", batchSpinner != null ? batchSpinner.getSelectedItemPosition() : 0);
        // An empty batch number is saved as "0", which the restored field then shows.
        savedInstanceState.putString("specificBatchNumberEditText", specificBatchEdit != null && specificBatchEdit.getText().length() > 0 ? specificBatchEdit.getText().toString() : "0");

        //also save the advanced options state
        savedInstanceState.putBoolean("isShowingCustomer", advancedOptionsShown);

        // also save the current focused element
        savedInstanceState.putInt("hasFocus", getCurrentFocus() != null ? getCurrentFocus().getId() : -1);

        // The superclass call comes last, after all custom keys are in the bundle.
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Returning false means no options menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Turns the report's response lines into GatewayResponse rows on a background thread, with a
     * progress dialog shown for the duration.
     */
    private final class ParseHistoryTask extends AsyncTask {
        private ProgressDialog progressDialog;

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TransactionHistoryListActivity.this);
            progressDialog.setMessage("Loading ... ");
            progressDialog.show();
        }

        protected final Object doInBackground(Object[] parts) {
            ArrayList<GatewayResponse> result = new ArrayList<GatewayResponse>();
            if (parts != null) {
                for (int i = 1; i < parts.length; i++) {
                    String[] tokens = ((String)parts[i]).split("\t");
                    GatewayResponse element = new GatewayResponse();

                    int tokenCounter = 0;
                    if (tokens.length > tokenCounter) {
                        // Column 0 must be a hyphenated month-day-year: month 1 to 12 and day 1 to
                        // 31 without leading zeros, and a four-digit year starting with 20.
                        // matches() tests the whole string, so a line that fails is dropped
                        // without producing a row.
                        if (!tokens[tokenCounter].matches("(1[0-2]|[1-9])-([3][0-1]|[1-2][0-9]|[1-9])-20[0-9]{2}")) continue;
                        else element.setValue(GatewayResponse.dateKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    // Each field is set only if its column exists. A short line leaves the later
                    // fields unset, to be filled with the N/A text afterwards.
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.timeKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.transactionIdKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.batchNumKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.userIdKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        // "Transaction" is removed from the type, so a value such as
                        // CreditSaleTransaction is stored as CreditSale.
                        element.setValue(GatewayResponse.transactionTypeKey, BaseResponse.clean(tokens[tokenCounter].replace("Transaction", "")));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.cardBrandKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.cardTypeKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.accountNumberKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.expirationDateKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        // Column 10 is stored with a leading "$".
                        element.setValue(GatewayResponse.cardDetailKey, "$" + BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    // Column 11 is skipped, and the response code is read from column 12.
                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.responseCodeKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.responseDescriptionKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    // Column 14 is skipped, and the approval code is read from column 15.
                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.approveCodeKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.avsResponseKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.cvv2ResponseKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.amountKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    tokenCounter++;
                    tokenCounter++;
                    tokenCounter++;
                    tokenCounter++;
                    // Columns 19 to 23 are skipped, and the customer name is read from column 24.
                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.customerNameKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.billingAddressKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    // Column 26 is skipped, and the city is read from column 27.
                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.cityKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.stateKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    // Column 29 is skipped, and the postal code is read from column 30.
                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.postalCodeKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    tokenCounter++;
                    tokenCounter++;
                    tokenCounter++;
                    tokenCounter++;
                    tokenCounter++;
                    // Columns 31 to 36 are skipped; email is read from column 37 and phone from
                    // column 38.
                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.emailAddressKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    tokenCounter++;
                    if (tokenCounter < tokens.length) {
                        element.setValue(GatewayResponse.phoneKey, BaseResponse.clean(tokens[tokenCounter]));
                    }

                    result.add(element);
                }


                // Every field in GatewayResponse.fieldNames whose value is empty or only
                // whitespace is set to the na string resource, so the list shows that text instead
                // of a blank.
                for (int i = 0; i < result.size(); i++) {
                    for (String fieldName : GatewayResponse.fieldNames) {
                        if (result.get(i).getValue(fieldName).length() == 0 || result.get(i).getValue(fieldName).trim().isEmpty()) {
                            result.get(i).setValue(fieldName, getString(R.string.na));
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Runs on the main thread and dismisses the dialog even when no rows were parsed.
         */
        protected final void onPostExecute(Object objects) {
            ArrayList<GatewayResponse> result = (ArrayList<GatewayResponse>)objects;
            progressDialog.dismiss();

            if (result != null && result.size() != 0) {
                // Rows are appended, not replacing the list, so successive pages build up. An
                // empty result leaves the existing rows untouched.
                transactions.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
