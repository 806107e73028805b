/*
 * Signs a user in: the typed id's prefix picks the gateway environment and port, the credentials
 * go to XWebLauncher, and the reply handled in onActivityResult under request code 1 opens the
 * sale screen, opens ChangePasswordActivity, or shows the reply's message. On success a worker
 * thread fills the static AppConfig fields and SettingsFile from the reply's terminal data, then
 * posts the switch to SaleTransactionActivity back to the UI thread. The login button stays
 * disabled from sending a query until its result returns. The menu offers recovery screens and
 * help, and back opens an exit dialog.
 */
package com.telvofen.openedgemobile.usermanagement;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.database.DatabaseHelper;
import com.telvofen.openedgemobile.xweb.LoginResponse;
import com.telvofen.openedgemobile.xweb.XWebLauncher;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.transactions.credit.SaleTransactionActivity;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.util.CancelExitListener;
import com.telvofen.openedgemobile.util.ConfirmExitListener;
import com.telvofen.openedgemobile.util.ExitDialogCallback;
import com.telvofen.openedgemobile.util.PermissionHelper;
import com.telvofen.openedgemobile.util.Rsa;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends AppCompatActivity {

    @InjectView(R.id.txt_ver)
    protected TextView xchargeMobileVersionTextView;
    @InjectView(R.id.edUser)
    protected EditText userIdEditText;
    @InjectView(R.id.edPass)
    protected EditText passwordEditText;
    @InjectView(R.id.btLogin)
    protected Button loginButton;

    /**
     * Request code sent with the runtime permission request in onCreate;
     * onRequestPermissionsResult does not branch on it, and login() checks the storage grant
     * itself on every tap.
     */
    public final int permissionRequestCode = 0x0001;


    /**
     * Held so repeated taps reuse the dialog already showing instead of stacking new ones, and so
     * onPause can dismiss it; null when no dialog is held.
     */
    private AlertDialog storagePermissionDialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogWriter.logProgress(LoginActivity.class.getSimpleName(), "App started.");
        LogWriter.logInfo(LoginActivity.class.getSimpleName(), AppUtils.getAppVersion(this));
        LogWriter.logInfo(LoginActivity.class.getSimpleName(), AppUtils.getAndroidVersion());

        setContentView(R.layout.login_activity);

        // Setup the app bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setIcon(R.mipmap.openedgemobile_logo);
        }

        // Must follow setContentView: the injector looks the four ids up in the inflated layout,
        // and the annotated fields stay null until it runs.
        ButterKnife.inject(this);

        xchargeMobileVersionTextView.setText(getString(R.string.version_template,
                getString(R.string.version_name),
                getString(R.string.api_version)));

        // Prefills the id saved after the last successful login; it is the text as typed, prefix
        // included, so a saved Test- id keeps the next login on the test gateway.
        userIdEditText.setText(SettingsFile.getString("clientUserId", LoginActivity.this));

        // All are requested together at start; only WRITE_EXTERNAL_STORAGE is checked again later,
        // as the first gate in login().
        String neededPermissions[] = {
                Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                Manifest.permission.VIBRATE,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        PermissionHelper.requestWithRationale(LoginActivity.this, neededPermissions, permissionRequestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item except help, the two forgot screens included, first resets the environment
        // from the typed id. Only the Test- and Dev- prefixes are recognised here; any other text,
        // even a Cert-, G2- or QA- prefix that login() accepts, selects PROD.
        if (id != R.id.action_help) {
            // Switch environment.
            if (userIdEditText.getText() != null && userIdEditText.getText().toString().startsWith("Test-")) {
                AppConfig.environment = "TEST";
                AppConfig.gatewayPort = "28716";
            } else if (userIdEditText.getText() != null && userIdEditText.getText().toString().startsWith("Dev-")) {
                AppConfig.environment = "DEV";
                AppConfig.gatewayPort = "444";
            } else {
                AppConfig.environment = "PROD";
                AppConfig.gatewayPort = "29716";
            }
        }

        // The superclass result is returned only for items the switch below does not handle.
        boolean containedInSuperClass = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_forgot_user_id: {
                Intent intent = new Intent(LoginActivity.this, ForgotUserIDActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_forgot_password: {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                // An empty field sends no extra. Otherwise the first Dev- and then the first Test-
                // occurrence is removed, so "Test-alice" passes "alice".
                if (userIdEditText.getText().length() > 0)
                    intent.putExtra("userId", userIdEditText.getText().toString().replaceFirst("Dev-", "").replaceFirst("Test-", ""));

                startActivity(intent);
                return true;
            }
            case R.id.action_help: {
                String url = getString(R.string.help_documentation_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
        }

        return containedInSuperClass;
    }

    @OnClick(R.id.btLogin)
    public void login() {
        // Records the grant in the shared static field, then gates on it. The checks run in the
        // order storage, empty fields, network, and only input that passes all three sends a
        // query.
        TransactionSettings.storageGranted = PermissionHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!TransactionSettings.storageGranted) {
            // A new dialog is built only when none is held or the held one has closed, so a second
            // tap while it shows adds nothing.
            if (storagePermissionDialog == null || !storagePermissionDialog.isShowing()) {
                storagePermissionDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.permission_storage_disabled))
                        .setMessage(getString(R.string.permission_storage_alert_message))
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's system details page, where the user can grant
                                // storage; NEW_TASK launches it as its own task.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .create();

                storagePermissionDialog.show();
            }
        } else if (!AppUtils.validateRequiredFields(new EditText[]{userIdEditText, passwordEditText})) {
            Toast.makeText(this, "empty value!", Toast.LENGTH_LONG).show();
        } else {

            ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Proceeds only when an active network reports connected or connecting; missing
            // network info counts as offline.
            if (!(conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnectedOrConnecting())) {
                Toast.makeText(this, "No internet access", Toast.LENGTH_LONG).show();
            } else {

                // Disabled so another tap cannot send a second query; onActivityResult enables it
                // again when request code 1 returns, with or without extras.
                loginButton.setEnabled(false);

                // Check for demo values.
                if (userIdEditText.getText() != null && userIdEditText.getText().toString().startsWith("Test-")) {
                    AppConfig.environment = "TEST";
                    AppConfig.gatewayPort = "28716";
                    // set demo mode
                    SettingsFile.saveBoolean("DemoMode", true, this);
                    AppConfig.userId = userIdEditText.getText().toString().replaceFirst("Test-", "");
                } else if (userIdEditText.getText() != null && userIdEditText.getText().toString().startsWith("Dev-")) {
                    AppConfig.environment = "DEV";
                    AppConfig.gatewayPort = "444";
                    // set demo mode
                    SettingsFile.saveBoolean("DemoMode", true, this);
                    AppConfig.userId = userIdEditText.getText().toString().replaceFirst("Dev-", "");
                } else if (userIdEditText.getText() != null && userIdEditText.getText().toString().startsWith("Cert-")) {
                    AppConfig.environment = "CERT";
                    AppConfig.gatewayPort = "25116";
                    // set demo mode
                    SettingsFile.saveBoolean("DemoMode", true, this);
                    AppConfig.userId = userIdEditText.getText().toString().replaceFirst("Cert-", "");
                } else if (userIdEditText.getText() != null && userIdEditText.getText().toString().startsWith("G2-")) {
                    AppConfig.environment = "G2";
                    AppConfig.gatewayPort = "29716";
                    // set demo mode
                    SettingsFile.saveBoolean("DemoMode", true, this);
                    AppConfig.userId = userIdEditText.getText().toString().replaceFirst("G2-", "");
                } else if (userIdEditText.getText() != null && userIdEditText.getText().toString().startsWith("QA-")) {
                    AppConfig.environment = "QA";
                    AppConfig.gatewayPort = "28716";
                    // set demo mode
                    SettingsFile.saveBoolean("DemoMode", true, this);
                    AppConfig.userId = userIdEditText.getText().toString().replaceFirst("QA-", "");
                } else { // PROD
                    // Any id without a known prefix goes to PROD with DemoMode off and is sent
                    // unchanged.
                    AppConfig.environment = "PROD";
                    AppConfig.gatewayPort = "29716";
                    // set demo mode
                    SettingsFile.saveBoolean("DemoMode", false, this);
                    AppConfig.userId = userIdEditText.getText().toString();
                }

                // A null password becomes an empty string, so the request map never carries null.
                AppConfig.password = passwordEditText.getText() != null ? passwordEditText.getText().toString() : "";

                // The credentials also stay in AppConfig, because the worker thread in
                // onActivityResult passes AppConfig.userId and AppConfig.password on to the
                // terminal lookups and the key setup.
                HashMap<String, String> data = new HashMap<>();
                data.put("UserID", AppConfig.userId);
                data.put("Password", AppConfig.password);

                XWebLauncher.launchQueryUser(data, this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result without extras skips every branch below; the login button is enabled again
        // for it after them.
        Bundle responseBundle = null;

        if (data != null && data.getExtras() != null) {
            responseBundle = data.getExtras();
        }

        if (responseBundle != null) {

            // The client-facing description wins, with the plain ResponseDescription as fallback;
            // either may be null, and the value is only used by the failure toast.
            String clientRespDesc = responseBundle.getString("ClientResponseDescription");
            String respCode = responseBundle.getString("ResponseCode");

            if (clientRespDesc == null) {
                clientRespDesc = responseBundle.getString("ResponseDescription");
            }
            // A reply with no code is treated as "900", which matches neither "200" nor "212", so
            // it ends in the failure toast.
            if (respCode == null) {
                respCode = "900";
            }

            // Only request code 1 is handled; results for other codes with extras are ignored.
            switch (requestCode) {
                case 1:

                    // Re-enabled before branching, so every outcome of a login reply leaves the
                    // button usable.
                    loginButton.setEnabled(true);
                    if (respCode.contentEquals("200")) {

                        final Bundle extras = responseBundle;
                        final Context context = this;
                        // Industry names accepted from the reply, stored uppercased for a
                        // case-insensitive lookup; index 0, RETAIL, is the fallback.
                        final ArrayList<String> expectedIndustryNames = new ArrayList<>();
                        expectedIndustryNames.add("Retail".toUpperCase());
                        expectedIndustryNames.add("MOTO");
                        expectedIndustryNames.add("ECommerce".toUpperCase());
                        expectedIndustryNames.add("Restaurant".toUpperCase());


                        String days = responseBundle.getString("DaysToPasswordExpiration");
                        // Five days or fewer left posts a notification that opens
                        // ChangePasswordActivity when tapped. The fixed id 1 makes a later login
                        // replace it instead of adding another. A reply without the field posts none.
                        if (days != null && Integer.parseInt(days) <= 5) {
                            // Parsed again for the string templates; for "3" both the title and
                            // the message are formatted with 3.
                            int daysLeft = Integer.parseInt(days);
                            Resources resources = getResources();
                            String notificationTitle = resources.getString(R.string.password_expiration_notification_title, daysLeft);
                            String notificationStatus = resources.getString(R.string.password_expiration_notification_summary);
                            String notificationMessage = resources.getString(R.string.password_expiration_notification_message, daysLeft);
                            Intent i = new Intent(context, ChangePasswordActivity.class);
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                            // across logins instead of creating another.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setContentTitle(notificationTitle)
                                    .setContentText(notificationMessage)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setSmallIcon(R.drawable.ic_password_expiration)
                                    .setContentIntent(pendingIntent)
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(notificationMessage)
                                            .setBigContentTitle(notificationTitle)
                                            .setSummaryText(notificationStatus))
                                    .setAutoCancel(true);

                            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                            notificationManagerCompat.notify(1, builder.build());
                        }


                        // Handle parts of the functionality on a separate thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // These four fields are overwritten from the reply; a key missing
                                // from it leaves its field null.
                                AppConfig.companyName = extras.getString("CompanyName");
                                AppConfig.userRole = extras.getString("UserRole");
                                AppConfig.xWebId = extras.getString("XWebID");
                                AppConfig.authKey = extras.getString("authKey");

                                String numberOfTerminals = extras.getString("NumberOfTerminals");

                                // A missing count is read as zero: the loop is skipped, the three
                                // lists stay empty and empty strings are saved below.
                                if (numberOfTerminals == null) {
                                    numberOfTerminals = "0";
                                }

                                int terminals = Integer.parseInt(numberOfTerminals);

                                // Cleared so a second login does not append to the previous
                                // account's terminals.
                                AppConfig.terminalIds.clear();
                                AppConfig.terminalNames.clear();
                                AppConfig.industryTypes.clear();

                                // Terminals are numbered from 1 in the reply's keys, so terminal 2
                                // reads TerminalType2, TerminalID2, Industry2 and so on.
                                for (int i = 1; i <= terminals; i++) {

                                    String terminalType = extras.getString("TerminalType" + i);

                                    if (terminalType != null && (terminalType.equals("PAYMENT_CARD") ||
                                            terminalType.equals("EMV_CREDIT"))) {

                                        // Each kept terminal adds exactly one entry to
                                        // terminalIds, terminalNames and industryTypes, which
                                        // keeps the three lists parallel by index.
                                        AppConfig.terminalIds.add(extras.getString("TerminalID" + i));
                                        // The locally stored settings for this terminal and user
                                        // supply the preferred name and the default flag.
                                        LoginResponse terminalSettings = DatabaseHelper.getInstance(LoginActivity.this).loadTerminalSettings(extras.getString("TerminalID" + i),
                                                AppConfig.userId);

                                        // Name order: a non-empty locally saved name, then the
                                        // reply's nickname, then its TerminalName.
                                        if (terminalSettings.terminalName != null && !terminalSettings.terminalName.contentEquals("")) {
                                            AppConfig.terminalNames.add(terminalSettings.terminalName);
                                        } else {
                                            AppConfig.terminalNames.add(extras.getString("TerminalNickname" + i) == null ? extras.getString("TerminalName" + i) : extras.getString("TerminalNickname" + i)); // Display text
                                        }

                                        String industryName = extras.getString("Industry" + i);
                                        // The reply's spelling is kept when it matches
                                        // case-insensitively; otherwise RETAIL is stored. Example:
                                        // "restaurant" is stored as "restaurant", and a null or
                                        // unlisted industry is stored as "RETAIL".
                                        if (industryName != null && expectedIndustryNames.contains(industryName.toUpperCase())) {
                                            AppConfig.industryTypes.add(extras.getString("Industry" + i));
                                        } else {
                                            AppConfig.industryTypes.add(expectedIndustryNames.get(0));
                                        }


                                        // The index is this terminal's place in the kept lists,
                                        // skipped types not counted, as the screens index them
                                        // with defaultTerminalIndex. If several are marked default, the last
                                        // one wins.
                                        if ((terminalSettings.defaultTerminal != null) && (terminalSettings.defaultTerminal.contentEquals("true"))) // Default tab
                                        {
                                            AppConfig.defaultTerminalIndex = AppConfig.terminalIds.size() - 1;
                                        }

                                        // Called once per kept terminal, with the industry exactly
                                        // as the reply sent it rather than the normalised value
                                        // stored above.
                                        Rsa.ensurePublicKey(
                                                LoginActivity.this,
                                                AppConfig.environment,
                                                AppConfig.xWebId,
                                                extras.getString("TerminalID" + i),
                                                extras.getString("Industry" + i),
                                                AppConfig.userId,
                                                AppConfig.password,
                                                AppConfig.authKey);

                                    } // Other terminal types are skipped.
                                }

                                // Each list is joined with hyphens in order and without a trailing
                                // separator: ids ["A1", "B2"] become "A1-B2", a single id stays as
                                // it is, and an empty list gives an empty string.
                                String tenderNames = "";
                                String terminalIDs = "";
                                String itemNames = "";

                                for (int i = 0; i < AppConfig.terminalNames.size(); i++) {
                                    if (i == AppConfig.terminalNames.size() - 1) {
                                        tenderNames += AppConfig.terminalNames.get(i);
                                    } else {
                                        tenderNames += AppConfig.terminalNames.get(i) + "-";
                                    }
                                }
                                for (int i = 0; i < AppConfig.terminalIds.size(); i++) {
                                    if (i == AppConfig.terminalIds.size() - 1) {
                                        terminalIDs += AppConfig.terminalIds.get(i);
                                    } else {
                                        terminalIDs += AppConfig.terminalIds.get(i) + "-";
                                    }
                                }
                                for (int i = 0; i < AppConfig.industryTypes.size(); i++) {
                                    if (i == AppConfig.industryTypes.size() - 1) {
                                        itemNames += AppConfig.industryTypes.get(i);
                                    } else {
                                        itemNames += AppConfig.industryTypes.get(i) + "-";
                                    }
                                }

                                // Saved in the same order as the lists, so position n in each
                                // joined string refers to the same terminal.
                                SettingsFile.saveString("TerminalName", tenderNames, context);
                                SettingsFile.saveString("TerminalId", terminalIDs, context);
                                SettingsFile.saveString("IndustryType", itemNames, context);

                                // startActivity and finish are posted to the UI thread; finish
                                // removes the login screen, so back from the sale screen does not
                                // return here.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent saleIntent = new Intent(context, SaleTransactionActivity.class);
                                        saleIntent.putExtra(getString(R.string.transaction_type_code), 2);
                                        startActivity(saleIntent);
                                        finish();
                                    }
                                });
                            }
                        }).start();
                        // Saves the id as typed, prefix included, for the prefill in onCreate.
                        SettingsFile.saveString("clientUserId", userIdEditText.getText().toString(), this);
                    } else if (respCode.contentEquals("212")) {

                        Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                        // Copies the typed password into AppConfig.passwordToChange before
                        // ChangePasswordActivity opens.
                        AppConfig.passwordToChange = passwordEditText.getText().toString();

                        startActivity(intent);
                    } else {
                        Toast.makeText(this, clientRespDesc, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else if (requestCode == 1) {
            // The query was cancelled or came back empty: the user may log in again.
            loginButton.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // Dismisses a showing storage dialog before the activity pauses and drops the reference,
        // so the next login() builds a fresh one.
        if (storagePermissionDialog != null) {
            if (storagePermissionDialog.isShowing()) {
                storagePermissionDialog.dismiss();
            }
            storagePermissionDialog = null;
        }
        super.onPause();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the superclass; no grant is acted on here, because login() reads the
        // storage permission again on each tap.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // One callback is shared by both buttons' listeners, which also receive the dialog so that
        // either can close it.
        ExitDialogCallback exitCallback = new ExitDialogCallback(this);

        // Exit dialog.
        AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_confirm_exit, null);
        exitDialogBuilder.setView(dialogView);
        Dialog exitDialog = exitDialogBuilder.create();
        // Touching outside does not close it, so the yes and no buttons are the way out, apart
        // from the back key.
        exitDialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout's own shape and colours show as
        // the dialog.
        exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button no = (Button) dialogView.findViewById(R.id.baseid_no);
        no.setOnClickListener(new CancelExitListener(exitDialog, exitCallback));

        Button yes = (Button) dialogView.findViewById(R.id.baseid_yes);
        yes.setOnClickListener(new ConfirmExitListener(exitDialog, exitCallback));

        exitDialog.show();
    }
}
