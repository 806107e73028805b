/*
 * Collects a batch number and a terminal and opens BatchResultActivity with them as the extras
 * "batch_number" and "terminal". Terminal names, ids and industry types are loaded from settings
 * into the shared AppConfig lists in the same way the result screen loads them. When this activity
 * is the root of an app task, the back key asks for confirmation before finishing.
 */
package com.telvofen.openedgemobile.reports;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.dialog.DialogFactory;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.widget.Navigation;
import com.telvofen.openedgemobile.widget.XChargeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class BatchSummaryActivity extends XChargeActivity {

    /**
     * Read only by the button listeners; its text goes to BatchResultActivity as "batch_number".
     */
    EditText batchNumberEdit;
    Spinner terminalSpinner;

    @Override
    public void onBackPressed() {
        // Each app task is checked. For a task whose root activity is this class, an exit
        // confirmation is shown: its positive button finishes and its negative button only
        // dismisses the dialog. For any other task the activity finishes directly.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();

        for (ActivityManager.AppTask task : tasks) {
            String baseActivity = String.valueOf(task.getTaskInfo().baseActivity.getClassName());

            if (baseActivity != null && baseActivity.equals(this.getClass().getCanonicalName())) {
                DialogFactory.createExitConfirmDialog(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).show(getFragmentManager(), "ExitDialogFragment");
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.hide();

        setContentView(R.layout.activity_base);

        Navigation navigation = (Navigation)this.findViewById(R.id.navigation);
        navigation.loadContent(R.layout.batch_summary);
        navigation.setDefaultFooter();


        this.batchNumberEdit = (EditText) findViewById(R.id.batchNumberEditText);
        this.terminalSpinner = (Spinner) findViewById(R.id.terminalNameSpinner);

        ArrayList<String> terminalNames = new ArrayList<String>();
        ArrayList<String> terminalIds = new ArrayList<String>();
        ArrayList<String> industryTypes = new ArrayList<String>();

        // Each setting is a "-"-separated list, and the lists match by position. They fill the
        // shared AppConfig lists only when those are null or empty.
        String temp = SettingsFile.getString("TerminalName", BatchSummaryActivity.this);
        List<String> list = Arrays.asList(temp.split("-"));
        terminalNames.addAll(list);


        temp = SettingsFile.getString("TerminalId", BatchSummaryActivity.this);
        list = Arrays.asList(temp.split("-"));
        terminalIds.addAll(list);

        temp = SettingsFile.getString("IndustryType", BatchSummaryActivity.this);
        list = Arrays.asList(temp.split("-"));
        industryTypes.addAll(list);

        if (AppConfig.terminalNames == null || AppConfig.terminalNames.size() == 0) {
            AppConfig.terminalNames = terminalNames;
        }

        if (AppConfig.terminalIds == null || AppConfig.terminalIds.size() == 0) {
                AppConfig.terminalIds = terminalIds;
        }

        if (AppConfig.industryTypes == null || AppConfig.industryTypes.size() == 0) {
            AppConfig.industryTypes = industryTypes;
        }

        AppUtils.setupSpinner(this, this.terminalSpinner, AppConfig.terminalNames);
        this.terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the shared id and industry type lists, and the choice is
                // stored in AppConfig fields.
                AppConfig.terminalId = AppConfig.terminalIds.get(position);
                AppConfig.industryType = AppConfig.industryTypes.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The starting terminal comes from AppConfig.defaultTerminalIndex, not from saved state.
        this.terminalSpinner.setSelection(AppConfig.defaultTerminalIndex);

        Button resetButton = (Button) findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset clears only the batch number; the terminal choice stays.
                batchNumberEdit.setText("");
            }
        });

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // More than six characters are refused with an error on the field. An empty number
                // is allowed and leads to an inquiry without BatchNum.
                if (batchNumberEdit.getText().length() > 6) {
                    batchNumberEdit.setError("not correct format");
                } else {
                    // The spinner position is passed, not the terminal id. BatchResultActivity
                    // selects the same position in its own spinner, which is built from the same
                    // AppConfig names.
                    Intent it = new Intent(BatchSummaryActivity.this, BatchResultActivity.class);
                    it.putExtra("batch_number", batchNumberEdit.getText().toString());
                    it.putExtra("terminal", terminalSpinner.getSelectedItemPosition());
                    startActivity(it);
                }
            }
        });
    }
}
