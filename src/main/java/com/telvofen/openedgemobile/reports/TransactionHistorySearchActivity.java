/*
 * Collects transaction history search criteria, namely a date range, a batch filter and a
 * terminal, and starts TransactionHistoryListActivity with them as extras. The date fields open a
 * picker capped at today. The batch spinner reveals a batch number field only for SPECIFIC, and
 * the terminal spinner writes the chosen terminal id and industry type into shared AppConfig
 * fields. The next button validates the dates and the batch number length before launching the
 * search, and reset restores the starting values. Field text, batch selection and focus survive
 * recreation through the saved instance state.
 */
package com.telvofen.openedgemobile.reports;

import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.dialog.DialogFactory;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.widget.Navigation;
import com.telvofen.openedgemobile.widget.XChargeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TransactionHistorySearchActivity extends XChargeActivity {
    /**
     * Order matters: the list activity receives the selected position as "txtBatch", not the text,
     * and updateSpecificBatchLayout looks up the name by that same position.
     */
    static final String[] BATCH_STATUSES = new String[]{
            "ALL", "OPEN", "CLOSED", "NONE", "SPECIFIC"
    };
    private TextView startDate;
    private TextView endDate;
    private Spinner batchSpinner;
    private EditText specificBatchNumber;
    private Spinner terminalSpinner;
    /**
     * Visible only while SPECIFIC is selected in batchSpinner.
     */
    LinearLayout specificBatchLayout;


    /**
     * Decides once per entry in this app's task list. A task whose base activity is this class
     * gets an exit confirmation, and any other task finishes the activity at once; with an empty
     * task list, back does nothing.
     */
    @Override
    public void onBackPressed() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List tasks = activityManager.getAppTasks();
        for (Iterator iterator = tasks.iterator(); iterator.hasNext(); ) {
            String className = String.valueOf(((ActivityManager.AppTask) iterator.next()).getTaskInfo().baseActivity.getClassName());

            // Ask before leaving when this activity is the base of the task
            if (className != null && className.equals(getClass().getCanonicalName())) {
                DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TransactionHistorySearchActivity.this.finish();
                    }
                };
                DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                DialogFactory.createExitConfirmDialog(yes, no).show(getFragmentManager(), "ExitDialogFragment");
            } else {
                finish();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.hide();
        }

        Navigation navigation = (Navigation) findViewById(R.id.navigation);
        navigation.loadContent(R.layout.search);
        navigation.showMenu();

        startDate = (TextView) findViewById(R.id.ed_start_date);
        startDate.setOnClickListener(dateClickListener);

        endDate = (TextView) findViewById(R.id.ed_end_date);
        endDate.setOnClickListener(dateClickListener);

        batchSpinner = (Spinner) findViewById(R.id.batchSpinner);
        AppUtils.setupSpinnerWithAdapter(this, batchSpinner, BATCH_STATUSES);

        specificBatchLayout = (LinearLayout) findViewById(R.id.specificBatchNumberLayout);
        specificBatchNumber = (EditText) findViewById(R.id.specificBatchNumberEditText);
        // Starts at "0", the same value that reset and onSaveInstanceState fall back to.
        specificBatchNumber.setText("0");
        batchSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                updateSpecificBatchLayout(adapterView.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                updateSpecificBatchLayout(adapterView.getSelectedItemPosition());
            }

            private void updateSpecificBatchLayout(int selectedPosition) {
                if (specificBatchLayout != null) {
                    if (BATCH_STATUSES[selectedPosition].equals("SPECIFIC")) {
                        specificBatchLayout.setVisibility(View.VISIBLE);
                    } else {
                        specificBatchLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        terminalSpinner = (Spinner) findViewById(R.id.terminalSpinner);

        if (AppConfig.terminalIds.size() > 0) {
            // terminalIds and industryTypes are parallel lists indexed by the same position.
            // defaultTerminalIndex picks the starting pair, and the size checks skip empty lists.
            AppConfig.terminalId = AppConfig.terminalIds.get(AppConfig.defaultTerminalIndex);
        }
        if (AppConfig.industryTypes.size() > 0) {
            AppConfig.industryType = AppConfig.industryTypes.get(AppConfig.defaultTerminalIndex);
        }

        // An empty terminalNames list leaves the spinner as the layout defines it.
        if (AppConfig.terminalNames.size() > 0) {
            AppUtils.setupSpinner(this, terminalSpinner, AppConfig.terminalNames);
        }

        terminalSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Size checks keep a selection from reading past the end of terminalIds or
                // industryTypes when those lists are shorter than terminalNames.
                if (AppConfig.terminalIds.size() > position) {
                    AppConfig.terminalId = AppConfig.terminalIds.get(position);
                }

                if (AppConfig.industryTypes.size() > position) {
                    AppConfig.industryType = AppConfig.industryTypes.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        ((Button) findViewById(R.id.nextButton)).setOnClickListener(buttonListener);
        ((Button) findViewById(R.id.resetButton)).setOnClickListener(buttonListener);
    }

    /**
     * Called after onCreate has bound the views, so it writes saved text and the batch position
     * straight into them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        startDate.setText(savedInstanceState.getString("startDateTextView"));
        endDate.setText(savedInstanceState.getString("endDateTextView"));
        batchSpinner.setSelection(savedInstanceState.getInt("batchSpinner"));
        specificBatchNumber.setText(savedInstanceState.getString("specificBatchNumberEditText"));

        final int focusId = savedInstanceState.getInt("hasFocus");
        // -1 is the value saved when nothing had focus and is also View.NO_ID, so in both cases no
        // focus is requested.
        if (focusId != -1) {
            // The focus request runs 500 ms later through the view's message queue instead of
            // right away.
            findViewById(savedInstanceState.getInt("hasFocus")).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            TransactionHistorySearchActivity.this.findViewById(focusId).requestFocus();
                        }
                    }, 500);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Empty fields are saved as empty strings and an empty batch number as "0", matching the
        // starting values.
        outState.putString("startDateTextView", (startDate != null && startDate.getText().length() > 0) ? startDate.getText().toString() : "");
        outState.putString("endDateTextView", (endDate != null && endDate.getText().length() > 0) ? endDate.getText().toString() : "");
        outState.putInt("batchSpinner", batchSpinner != null ? batchSpinner.getSelectedItemPosition() : 0);
        outState.putString("specificBatchNumberEditText", (specificBatchNumber != null && specificBatchNumber.getText().length() > 0) ? specificBatchNumber.getText().toString() : "0");
        outState.putInt("hasFocus", getCurrentFocus() != null ? getCurrentFocus().getId() : -1);
        super.onSaveInstanceState(outState);
    }

    /**
     * Serves both date fields. v is the field that was tapped, and it receives the chosen date in
     * AppConfig.dateFormat, the same format the next button parses.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Calendar cal = Calendar.getInstance();

            DatePickerDialog datePickerDialog = new DatePickerDialog(TransactionHistorySearchActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, monthOfYear, dayOfMonth);
                    String date = new SimpleDateFormat(AppConfig.dateFormat, Locale.US).format(cal.getTime());

                    ((TextView) v).setText(date);
                    // The start-after-end error is attached to endDate, so any new date, start or
                    // end, clears it.
                    endDate.setError(null);
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            // On Honeycomb and later the picker refuses dates after now; the next button still
            // repeats the future-date check on the text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            }
            datePickerDialog.show();
        }
    };

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nextButton:
                    boolean inputIsValid = true;
                    // Errors are cleared first so that only problems found in this pass stay
                    // shown.
                    startDate.setError(null);
                    endDate.setError(null);

                    SimpleDateFormat df = new SimpleDateFormat(AppConfig.dateFormat, Locale.US);
                    Date today = Calendar.getInstance().getTime();

                    // If a date text fails to parse, the rest of this block is skipped and only
                    // the stack trace is printed; inputIsValid keeps whatever the earlier checks
                    // set.
                    try {
                        if (startDate.getText().length() > 0 && df.parse(startDate.getText().toString()).after(today)) {
                            startDate.setError("Date occurs in the future.");
                            inputIsValid = false;
                        }

                        if (endDate.getText().length() > 0 && df.parse(endDate.getText().toString()).after(today)) {
                            endDate.setError("Date occurs in the future.");
                            inputIsValid = false;
                        }

                        // Empty fields skip their checks, so a range with only one date, or none,
                        // is accepted.
                        if (startDate.getText().length() > 0 && endDate.getText().length() > 0
                                && df.parse(startDate.getText().toString()).after(df.parse(endDate.getText().toString()))) {
                            endDate.setError("Start Date occurs after the End Date.");
                            inputIsValid = false;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The six-character limit applies whatever batch status is selected, since the
                    // field keeps its text while hidden.
                    if (specificBatchNumber.getText().length() > 6) {
                        specificBatchNumber.setError("not correct format");
                        inputIsValid = false;
                    }

                    if (inputIsValid) {
                        Intent intent = new Intent(TransactionHistorySearchActivity.this, TransactionHistoryListActivity.class);
                        intent.putExtra("startDate", startDate.getText().toString());
                        intent.putExtra("endDate", endDate.getText().toString());
                        // Spinner positions are sent rather than their text: txtBatch indexes
                        // BATCH_STATUSES, and terminal indexes the AppConfig terminal lists.
                        intent.putExtra("txtBatch", batchSpinner.getSelectedItemPosition());
                        intent.putExtra("txtSpecificBatch", specificBatchNumber.getText() != null && specificBatchNumber.getText().length() > 0 ? specificBatchNumber.getText().toString() : "");
                        intent.putExtra("terminal", terminalSpinner.getSelectedItemPosition());

                        startActivity(intent);
                    }
                    break;
                // Returns the date, batch and batch number fields to their starting state; the
                // terminal selection is left as it is.
                case R.id.resetButton:
                    startDate.setText("");
                    startDate.setError(null);
                    endDate.setText("");
                    endDate.setError(null);
                    batchSpinner.setSelection(0);
                    specificBatchNumber.setText("0");
                    specificBatchNumber.setError(null);
                    break;
            }

        }
    };
}
