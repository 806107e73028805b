/*
 * Runs a modal screen that connects to a Bluetooth magnetic card reader, waits for one swipe and
 * passes the parsed card data to the caller or on to the gateway screen. startConnecting, called
 * from onCreate, shows a progress dialog, creates the chat service with messageHandler and starts
 * a one-second timer whose task tries to connect on every fifth tick. The chat service's state
 * changes, device name and received bytes arrive in messageHandler on the main thread. Bytes
 * collect in readBuffer until a carriage return ends the swipe, and parseCardData then splits it.
 * A worker thread decides whether the read succeeded and posts resultRunnable back through
 * mainHandler, which returns the fields or forwards the request. After too many connect attempts,
 * a dialog lets the user search for a device, retry or cancel.
 */
package com.telvofen.openedgemobile.legacy.cardreader.syvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayMessages;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.xweb.directtogateway.DirectToGatewayActivity;
import com.telvofen.openedgemobile.util.ServerMode;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The result code tells the caller how the swipe ended: RESULT_OK, RESULT_CANCELED, or the
 * resource identifiers R.integer.deviceTimeOut and R.integer.invalidCardRead, which are passed
 * straight to setResult.
 */
public class SyviViaBluetoothActivity extends Activity {

    private static String logTag = "SyviViaBluetoothActivity";

    // Message types received from the BluetoothChatService Handler
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;

    // Connection states reported by BluetoothChatService
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    // Request codes for started activities
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothChatService chatService = null;
    /**
     * True only between a STATE_CONNECTED report and cleanup. While it is set, a drop to
     * STATE_NONE or STATE_LISTEN is treated as a device timeout rather than as a failed connect
     * attempt.
     */
    private boolean readyForCard = false;

    // connect
    private Timer connectTimer;
    /**
     * When true, each fifth timer tick asks the chat service to connect to bluetoothDevice. It is
     * cleared once connected, so the timer stops dialling.
     */
    private Boolean autoConnect;
    private int connectionState;
    private String deviceName = null;
    /**
     * Static, so the count is shared by every instance of this activity and outlives it;
     * startConnecting resets it to 1. The timer raises it once for each fifth-tick check that
     * finds the service still connecting, and the state handler gives up once it reaches
     * maxConnectionAttempts.
     */
    private static int connectionAttempts = 1;
    private static int maxConnectionAttempts = 5;
    /**
     * Counts one-second timer ticks, and a check runs when the count reaches 5. Starting from 0, a
     * check happens every five seconds; starting from 5, the very next tick checks.
     */
    private long connectTickCount;

    // data reader
    private String readBuffer;
    /**
     * 1 while a swipe is being accepted. The worker thread sets it to 2 once a complete swipe is
     * parsed, and appendReadData then discards incoming chunks until resultRunnable sets it back
     * to 1.
     */
    int readState;

    // card data
    CardData cardData;
    /**
     * Outcome of the last swipe: "OK" on success, otherwise an error text. resultRunnable treats
     * anything but "OK", ignoring case, as an invalid read.
     */
    String cardReadResult;

    //dialog and screen checks
    private ProgressDialog progressDialog;
    private String dialogTitle;
    private String dialogMessage;
    private AlertDialog alertDialog = null;

    /**
     * Created in a field initialiser, so it is bound to the main thread's looper. The worker
     * thread in parseCardData posts resultRunnable through it, so the result is handled on the
     * thread where dialogs and finish are used.
     */
    final Handler mainHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Setup runs at creation and again only through the Retry button. onStart and onResume
        // only create or start the chat service when it is missing or idle.
        startConnecting();

    }

    /**
     * Receives the chat service's reports on the main thread. The branches that build a title from
     * deviceName need a MESSAGE_DEVICE_NAME to have arrived first, because deviceName starts as
     * null. Names longer than 10 characters are cut, so "SyviVia Bullet 1234" becomes "Ready for
     * SyviVia Bu...".
     */
    private final Handler messageHandler = new Handler() {

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (message.arg1) {
                        case STATE_CONNECTED:
                            LogWriter.logWithLevel(logTag, "BluetoothChatService.STATE_CONNECTED",LogLevel.Progress);
                            if (deviceName.length() > 10) {
                                dialogTitle = "Ready for " + deviceName.substring(0, 10) + "...";
                            } else if (deviceName.length() > 0) {
                                dialogTitle = "Ready for " + deviceName;
                            } else {
                                dialogTitle = "Ready for the BulleT";
                            }
                            dialogMessage = "Please Swipe Card...";
                            progressDialog.setTitle(dialogTitle);
                            progressDialog.setMessage(dialogMessage);

                            // Clear card data
                            cardReadResult = "";
                            // Clearing the result and setting readState to 1 lets appendReadData
                            // accept the next swipe on this connection.
                            readState = 1;

                            // Stops the timer task from issuing new connect calls while connected.
                            // readyForCard sends any later drop down the timeout path.
                            autoConnect = false;
                            readyForCard = true;
                            break;

                        case STATE_CONNECTING:
                            dialogTitle = "Initializing - Please Wait...";
                            dialogMessage = "Connecting...";
                            progressDialog.setTitle(dialogTitle);
                            progressDialog.setMessage(dialogMessage);

                            break;

                        // Both idle states mean there is no link: either a drop after being
                        // connected or a connect attempt that failed. connectTickCount goes to 0,
                        // so the next timer check waits a full five seconds.
                        case STATE_NONE:
                        case STATE_LISTEN:
                            connectTickCount = 0;
                            dialogTitle = "Initializing - Please Wait...";
                            dialogMessage = "Not Connected.";

                            // A drop after the reader was ready ends the activity with
                            // deviceTimeOut. The break leaves the inner switch, so the attempt
                            // check below is skipped.
                            if (readyForCard) {
                                readyForCard = false;
                                setResult(R.integer.deviceTimeOut);
                                finish();
                                break;
                            } else {
                                progressDialog.setTitle(dialogTitle);
                                progressDialog.setMessage(dialogMessage);
                            }
                            // connect failed
                            LogWriter.logWithLevel(logTag, "connectionAttempts from with in connectionAttempts", LogLevel.Progress);
                            // Gives up once the timer has counted maxConnectionAttempts connecting
                            // checks. Example: with the count reset to 1, four checks that find
                            // the service still connecting bring it to 5, and the next idle report
                            // shows the dialog. Below that, the timer simply tries again.
                            if (connectionAttempts >= maxConnectionAttempts) {
                                try {
                                    // The timer is stopped and the service dropped before the
                                    // dialog appears, so no further connect attempts run behind
                                    // it. Retry builds both again through startConnecting.
                                    connectTimer.cancel();
                                    if (chatService != null) {
                                        chatService.stop();
                                    }
                                    chatService = null;
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    if (alertDialog != null && alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }

                                    AlertDialog.Builder alert = new AlertDialog.Builder(SyviViaBluetoothActivity.this);
                                    alert.setMessage("Bluetooth connection failed. Confirm that the device on.");

                                    // With no address stored in settings, the positive button
                                    // opens DeviceListActivity to pick a device, and its answer
                                    // arrives in onActivityResult under REQUEST_CONNECT_DEVICE.
                                    // With a stored address, the button offers Retry instead.
                                    if (SettingsFile.getString("Client_MacAddress", SyviViaBluetoothActivity.this) == null) {
                                        alert.setPositiveButton("Search",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        startActivityForResult(new Intent(SyviViaBluetoothActivity.this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
                                                    }
                                                });
                                    } else {
                                        //attempt manual only if a mac is entered in settings
                                        alert.setPositiveButton("Retry",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        startConnecting();
                                                    }
                                                });
                                    }
                                    alert.setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    cancelAndFinish("BulleT device was not connected.");
                                                }
                                            });
                                    alertDialog = alert.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                } catch (Exception e) {
                                    // Any failure while tearing down or building the dialog ends
                                    // the activity as cancelled, with the exception text recorded
                                    // as the response.
                                    cancelAndFinish("Error: " + e.getMessage());
                                }
                            }

                            break;
                    }
                    // Recorded for every state report, including the timeout path where finish has
                    // already been called.
                    connectionState = message.arg1;

                    break;

                // Each chunk updates the dialog and is then appended. arg1 is the number of valid
                // bytes in the array held in obj, decoded with the platform default charset.
                case MESSAGE_READ:
                    if (deviceName.length() > 10) {
                        dialogTitle = "Connected to " + deviceName.substring(0, 10) + "...";
                    } else if (deviceName.length() > 0) {
                        dialogTitle = "Connected to " + deviceName;
                    } else {
                        dialogTitle = "Connected to the BulleT";
                    }
                    dialogMessage = "Reading...";
                    progressDialog.setTitle(dialogTitle);
                    progressDialog.setMessage(dialogMessage);

                    appendReadData(new String((byte[]) message.obj, 0, message.arg1));
                    break;

                case MESSAGE_DEVICE_NAME:
                    // Stored for the dialog titles; a missing key leaves deviceName null.
                    deviceName = message.getData().getString("deviceName");
                    break;

                // The lost-connection text is applied only while progressDialog exists but is
                // hidden. While the dialog is showing, this message changes nothing.
                case MESSAGE_TOAST:
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing()) {
                            if (deviceName.length() > 10) {
                                dialogTitle = "Lost connection to " + deviceName.substring(0, 10) + "...";
                            } else if (deviceName.length() > 0) {
                                dialogTitle = "Lost connection to " + deviceName;
                            } else {
                                dialogTitle = "Lost connection to the BulleT";
                            }
                            dialogMessage = "Connection Lost.";
                            progressDialog.setTitle(dialogTitle);
                            progressDialog.setMessage(dialogMessage);
                        }
                    }
                    break;
            } //end switch bt message
        }
    };

    /**
     * Shared cancellation path for the Cancel buttons, Back and errors. The timer is cancelled
     * before the service is stopped and set to null, so no later tick uses the service. The error
     * text is recorded in responseHistory before finishing.
     */
    final void cancelAndFinish(String errorMessage) {
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        if (chatService != null) {
            chatService.stop();
        }
        chatService = null;
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        TransactionSettings.responseHistory.parseResponse(errorMessage);

        // RESULT_CANCELED is sent with an empty Intent, so the caller receives a non-null data
        // Intent.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogWriter.logWithLevel(getClass().getSimpleName(), "onPause", LogLevel.Debug);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back first runs the default handling, then tears down the timer, service and dialogs and
        // records the cancellation.
        cancelAndFinish("Action was cancelled.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogWriter.logWithLevel(getClass().getSimpleName(), "onStop", LogLevel.Debug);
    }

    /**
     * Handles the device picker, the Bluetooth enable prompt and the gateway screen that
     * resultRunnable starts with request code 3. Any cancelled result ends this activity as
     * cancelled. Request code 3 matches no case, so a successful gateway run falls through to
     * RESULT_OK below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWriter.logWithLevel(getClass().getSimpleName(), "SyviVia Bullet onActivityResult", LogLevel.Progress);
        LogWriter.logWithLevel(getClass().getSimpleName(), "requestCode: " + requestCode, LogLevel.Info);
        LogWriter.logWithLevel(getClass().getSimpleName(), "resultCode: " + resultCode, LogLevel.Info);

        // Dismissed first so that the failure dialog shown before a Search does not stay over the
        // screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            switch (requestCode) {
                case REQUEST_CONNECT_DEVICE:
                    // When DeviceListActivity returns with a device to connect
                    if (resultCode == Activity.RESULT_OK && bluetoothAdapter != null) {
                        // The device is the one picked in DeviceListActivity.
                        bluetoothDevice = bluetoothAdapter.getRemoteDevice(data.getStringExtra("Client_MacAddress"));
                        autoConnect = true;
                        // Presetting the tick count to 5 makes the new timer check at once. The
                        // timer runs its first tick with no delay and then one every 1000 ms.
                        connectTickCount = 5;
                        // Start connection Timer; the previous one was cancelled when the connection failed
                        connectTimer = new Timer();
                        connectTimer.scheduleAtFixedRate(createConnectTimerTask(), 0, 1000L);
                    }
                    return;
                // Cancelled results are handled above, so only a result code other than RESULT_OK
                // and RESULT_CANCELED reaches the else branch, which finishes with RESULT_OK.
                case REQUEST_ENABLE_BT:
                    if (resultCode == Activity.RESULT_OK) {
                        // Bluetooth is now enabled, so set up a chat session
                        createChatService();
                        return;
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
            }

            // Every non-cancelled result except REQUEST_CONNECT_DEVICE and an accepted Bluetooth
            // enable request ends the activity with RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * startConnecting in onCreate has already set bluetoothAdapter, so these checks see the real
     * adapter. When Bluetooth is off, the enable prompt's answer comes back as REQUEST_ENABLE_BT.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogWriter.logWithLevel(getClass().getSimpleName(), "onStart", LogLevel.Progress);

        // If BT is not on, request that it be enabled.
        // onActivityResult will be called indicate success/failure
        // Otherwise, setup the chat session
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else if (chatService == null) {
                // Normally skipped because startConnecting already created the service. It runs
                // again when the failure path has set chatService to null.
                createChatService();
            }
        }
    }

    @Override
    protected void onResume() {
        // Dismissed before resuming, so a failure dialog left showing when the activity went to
        // the background is gone on return.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onResume();

        LogWriter.logWithLevel(getClass().getSimpleName(), "onResume", LogLevel.Progress);

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it.
        // onResume() will be called when ACTION_REQUEST_ENABLE activity
        // returns.
        if (chatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't
            // started already
            if (chatService.getState() == STATE_NONE) {
                // Start the Bluetooth chat services
                chatService.start();
            }
        }
    }

    /**
     * Builds a fresh task for each new Timer, since a TimerTask can be scheduled only once. The
     * task runs on the timer's own thread and reads chatService, autoConnect and bluetoothDevice,
     * which the main thread writes. When autoConnect and a device are both set, it needs
     * chatService to be non-null.
     */
    private TimerTask createConnectTimerTask() {
        return new TimerTask() {
            @Override
            public final void run() {
                connectTickCount++;
                if (connectTickCount >= 5) {
                    LogWriter.logWithLevel(getClass().getSimpleName(), "tBTConnectTimerTask", LogLevel.Progress);
                    connectTickCount = 0;
                    if (autoConnect && bluetoothDevice != null) {
                        // Every fifth tick, acts on the service's state: an idle state triggers a
                        // connect, and a connect still pending counts as one more attempt.
                        switch (chatService.getState()) {
                            case STATE_NONE:
                            case STATE_LISTEN:
                                LogWriter.logWithLevel(logTag, "tBTConnectTimerTask", LogLevel.Info);
                                // Once the attempts exceed maxConnectionAttempts, no further
                                // connect is issued.
                                if (connectionAttempts <= maxConnectionAttempts) {
                                    chatService.connect(bluetoothDevice);
                                }
                                break;
                            case STATE_CONNECTING:
                                // Counted here rather than on each connect call, so a connect that
                                // stays pending through several checks counts several times.
                                connectionAttempts++;
                                LogWriter.logWithLevel(logTag, "STATE_CONNECTING", LogLevel.Progress);
                                break;
                            case STATE_CONNECTED:
                                LogWriter.logWithLevel(logTag, "STATE_CONNECTED", LogLevel.Progress);
                                break;
                            default:
                                break;
                        }
                    }
                    connectTickCount = 0;
                } else {
                    // Between checks, the task only logs the current device, flag and tick count.
                    LogWriter.logWithLevel(logTag, "(bluetoothDevice): " + bluetoothDevice, LogLevel.Info);
                    LogWriter.logWithLevel(logTag, "(booleanBTConnect): " + autoConnect, LogLevel.Info);
                    LogWriter.logWithLevel(logTag, "AutoConnectInterval: " + 5, LogLevel.Info);
                    LogWriter.logWithLevel(logTag, "connectTickCount: " + connectTickCount, LogLevel.Info);
                }
            }
        };
    }

    /**
     * Resets everything for a new connection run. It may finish the activity straight away when
     * there is no adapter or the address is malformed. It is called from onCreate and from the
     * Retry button, so it first dismisses any dialogs left from a previous run.
     */
    private void startConnecting() {
        String modeValue = "";
        LogWriter.logWithLevel(logTag, "MAC: " + SettingsFile.getString("Client_MacAddress", this), LogLevel.Progress);

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // Kill ProgressDialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // modeValue starts empty, so the format yields " - (" followed by the mode's text and ")",
        // and the title reads "Processing - (...)". In other modes the title is plain
        // "Processing".
        if (TransactionSettings.getMode().equals(ServerMode.DEV) || TransactionSettings.getMode().equals(ServerMode.TEST)) {
            modeValue = String.format("%s - (%s)", modeValue, TransactionSettings.getMode().toString());
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("Processing" + modeValue);
        progressDialog.setMessage("Please wait...");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelAndFinish("Action was cancelled.");
            }
        });

        progressDialog.show();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //Initialize card object

        cardData = new CardData();
        cardData.clear();

        cardReadResult = "";

        // Clear received data
        readBuffer = "";
        readState = 1;

        connectTickCount = 0;

        boolean runComplete = true;

        // Without an adapter the activity finishes as cancelled. runComplete keeps the rest of the
        // method from running, because finish does not return early by itself.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "BlueTooth is not available", Toast.LENGTH_LONG).show();
            TransactionSettings.responseHistory.parseResponse("Bluetooth is not available");
            setResult(RESULT_CANCELED);
            finish();
            runComplete = false;
        } else {
            LogWriter.logWithLevel(getClass().getSimpleName(), "Bluetooth is not null", LogLevel.Progress);
        }

        if (runComplete) {
            // Set autoConnect flag
            autoConnect = false;

            // Reset connection counter
            connectionAttempts = 1;
            // Reuses an existing service. A Retry after a failure finds it null and builds a new
            // one.
            if (chatService == null) {
                createChatService();
            }

            // Reset tick counter and start connection timer
            connectTimer = new Timer();
            // Started before the address is resolved. Until autoConnect is set, each check does
            // nothing.
            connectTimer.scheduleAtFixedRate(createConnectTimerTask(), 0, 1000L);

            LogWriter.logWithLevel(logTag, "MAC: " + SettingsFile.getString("Client_MacAddress", this), LogLevel.Info);

            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // ends the activity as cancelled.
                // A device picked by the caller comes as the extra; otherwise the stored address.
                String macAddress = getIntent().hasExtra("Client_MacAddress") ? getIntent().getStringExtra("Client_MacAddress") : SettingsFile.getString("Client_MacAddress", this);
                // With no address from the intent or settings, autoConnect stays false, and the
                // timer keeps ticking without connecting.
                if (macAddress != null) {
                    bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                    autoConnect = true;
                    // Same as above: the first timer tick connects immediately to the address.
                    connectTickCount = 5;
                }
            } catch (IllegalArgumentException illegalArgumentException) {
                TransactionSettings.responseHistory.parseResponse(illegalArgumentException.getMessage());
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        }
    }

    /**
     * The only place the service is created. The handler passed in is how state changes, reads and
     * the device name reach this activity.
     */
    private void createChatService() {
        // Initialize the BluetoothChatService to perform bluetooth connections
        chatService = new BluetoothChatService(messageHandler);
    }

    /**
     * Stops the service and the timer if they still exist, which covers exits that did not go
     * through cancelAndFinish or cleanupConnection.
     */
    @Override
    protected void onDestroy() {
        if (chatService != null) {
            chatService.stop();
        }
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread after the worker in parseCardData has set cardReadResult. A failed
     * read clears the card and ends with invalidCardRead. A good read is either forwarded to the
     * gateway screen or returned to the caller through responseHistory.
     */
    final Runnable resultRunnable = new Runnable() {
        public final void run() {
            if (!cardReadResult.equalsIgnoreCase("OK")) {
                cardData.clear();
                cardReadResult = "";

                // Cleanup bluetooth connection
                cleanupConnection();

                setResult(R.integer.invalidCardRead, new Intent());
                finish();
            } else {
                // Cleanup bluetooth connection
                cleanupConnection();

                    // In auto-process mode, the request built from requestParams goes to
                    // DirectToGatewayActivity; parseCardData has already put DeviceEncryptedData
                    // into requestParams. This activity stays open until that screen returns to
                    // onActivityResult under code 3.
                    if (TransactionSettings.isAutoProcess()) {
                        LogWriter.logWithLevel(SyviViaBluetoothActivity.this.getClass().getSimpleName(), "Bullet start DTG", LogLevel.Progress);

                        // Reset autoProcess and send request.
                        TransactionSettings.resetAutoProcess();

                        // Send transaction request through DTG
                        TransactionSettings.setRequestXml(GatewayMessages.buildGatewayRequest(TransactionSettings.requestParams));
                        LogWriter.logWithLevel(SyviViaBluetoothActivity.this.getClass().getSimpleName(), TransactionSettings.getRequestXml(), LogLevel.Info);
                        Intent directToGateway = new Intent(SyviViaBluetoothActivity.this, DirectToGatewayActivity.class);
                        startActivityForResult(directToGateway, 3);

                    } else {
                        // Return data back to the caller
                        LogWriter.logWithLevel(SyviViaBluetoothActivity.this.getClass().getSimpleName(), "BulleT returning request", LogLevel.Progress);

                        // The card fields go into responseHistory under fixed keys. CardholderName
                        // is left out when the track had no name, as with a track 2 read.
                        HashMap<String, String> values = new HashMap<>();
                        values.put("DeviceEncryptedData", cardData.encryptedData);
                        values.put("CardBrand", cardData.cardBrand);
                        values.put("MaskedAcctNum", cardData.maskedAcctNum);
                        values.put("ExpDate", cardData.expDate);
                        if (cardData.cardholderName.length() > 0) {
                            values.put("CardholderName", cardData.cardholderName);
                        }
                        TransactionSettings.responseHistory.addValues("Success.", values);

                        // Store the request built from the swipe
                        TransactionSettings.setRequestXml(GatewayMessages.buildGatewayRequest(TransactionSettings.requestParams));
                        // The request XML is stored here too, so both outcomes of a good read
                        // leave the built request in TransactionSettings.
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
            }

            // Set state for next run
            readState = 1;
        }
    };

    /**
     * Collects chunks until one swipe is complete, which is when the buffer ends with a carriage
     * return. A swipe split over several reads, such as "%B...?" followed by "\r", is therefore
     * parsed once, on the last chunk. Exceptions become an error text instead of reaching the
     * handler.
     */
    private String appendReadData(String incomingReadData) {
        String errorMsg = "OK";

        // check readData state
        try {
            if (readState == 1) {
                if (incomingReadData.length() > 0) {
                    readBuffer += incomingReadData;
                    boolean complete = readBuffer.length() > 0 && Character.toString('\r').compareTo(Character.toString(readBuffer.charAt(readBuffer.length() - 1))) == 0;
                    if (complete) {
                        parseCardData();
                    }
                }
            } else {
                // Chunks that arrive after a parse and before resultRunnable resets readState are
                // dropped, along with anything already buffered.
                readBuffer = "";
            }
        } catch (Exception e) {
            errorMsg = "Error: " + e.getMessage();
        }
        return errorMsg;
    }

    /**
     * Splits the buffered swipe on '|' into sections; the first section holds the track text. The
     * whole trimmed read, prefixed with "DYNAMAG-KBE|", is what goes to the gateway. Account,
     * expiry and brand keep their defaults unless the first section looks like track 1 (contains
     * '^') or track 2 (contains '=').
     */
    private String parseCardData() {
        String errorMsg = "OK";

        try {
            String rawRead = readBuffer;
            if (rawRead != null && rawRead.length() > 0) {
                cardData.rawData = rawRead;
                cardData.sections = cardData.rawData.split("\\|");
                // firstSection and trackParts are set only for reads with at least 11 sections.
                // With fewer sections, this pass leaves them untouched.
                if (cardData.sections.length >= 11) {
                    cardData.firstSection = cardData.sections[0];
                    if (cardData.firstSection.length() > 0) {
                        cardData.trackParts = cardData.firstSection.split("\\?");
                    }
                }
                String track = cardData.sections[0];
                // trim removes the closing carriage return and any other whitespace at the ends
                // before the prefix is added.
                cardData.encryptedData = "DYNAMAG-KBE|" + cardData.rawData.trim();
                TransactionSettings.requestParams.put("DeviceEncryptedData", cardData.encryptedData);

                // Defaults used when the track cannot be parsed
                cardData.cardBrand = GatewayMessages.CardBrand.UNKNOWN.toString();
                cardData.maskedAcctNum = "XXXXXXXXXXXXXXXX";
                cardData.expDate = "0000";
                cardData.cardholderName = new String();

                if (track.contains("^")) {
                    // Track 1 format, fields separated by '^'
                    int firstSeparator = track.indexOf('^');
                    int lastSeparator = track.lastIndexOf('^');
                    // Track 1 has two characters before the account, so the account length is
                    // firstSeparator - 2, and the mask covers all but its last four digits.
                    // Example: a 16-digit account puts the first '^' at index 18, giving 12 X's
                    // followed by the characters at indexes 14 to 17. Accounts longer than 24
                    // digits overrun the 20-character mask and end in the catch below.
                    cardData.maskedAcctNum = "XXXXXXXXXXXXXXXXXXXX".substring(0, firstSeparator - 6);
                    cardData.maskedAcctNum = cardData.maskedAcctNum.concat(track.substring(firstSeparator - 4, firstSeparator));
                    LogWriter.logWithLevel(cardData.getClass().getSimpleName(), "Parsed MaskedAcctNum: " + cardData.maskedAcctNum, LogLevel.Debug);
                    // The expiry follows the last '^' as year then month (YYMM); the two pairs are
                    // swapped to give MMYY.
                    cardData.expDate = track.substring(lastSeparator + 3, lastSeparator + 5).concat(track.substring(lastSeparator + 1, lastSeparator + 3));
                    LogWriter.logWithLevel(cardData.getClass().getSimpleName(), "Parsed ExpDate", LogLevel.Debug);
                    // The brand is chosen from the first four account digits, which follow the two
                    // leading characters.
                    cardData.cardBrand = GatewayMessages.detectCardBrand(track.substring(2, 6)).toString();
                    LogWriter.logWithLevel(cardData.getClass().getSimpleName(), "Parsed CardBrand: " + cardData.cardBrand, LogLevel.Debug);
                    // With a single '^' there is no name field, and the name stays empty. The name
                    // is taken whole, without the spaces that pad it.
                    if (firstSeparator != lastSeparator) {
                        cardData.cardholderName = track.substring(firstSeparator + 1, lastSeparator).trim();
                        LogWriter.logWithLevel(cardData.getClass().getSimpleName(), "Parsed CardHolderName", LogLevel.Debug);
                    }
                } else if (track.contains("=")) {
                    // Track 2 format, account number and expiry separated by '='
                    String track2 = (track.contains(";") ? track.split(";")[1] : "").replace(";", "");
                    // track2 is the text after the first ';', so a track with no ';' yields an
                    // empty string, no '=' and the defaults. Example: ';', a 16-digit account and
                    // then '=' give separator 16, a mask of 12 X's plus the last four digits, and
                    // MMYY from the YYMM after '='.
                    int separator = track2.lastIndexOf('=');
                    if (separator != -1) {
                        cardData.maskedAcctNum = "XXXXXXXXXXXXXXXXXXXX".substring(0, separator - 4);
                        cardData.maskedAcctNum = cardData.maskedAcctNum.concat(track2.substring(separator - 4, separator));
                        cardData.expDate = track2.substring(separator + 3, separator + 5).concat(track2.substring(separator + 1, separator + 3));
                        cardData.cardBrand = GatewayMessages.detectCardBrand(track2.substring(0, 4)).toString();
                    }
                }
            }

            // The buffer is emptied before the worker runs, so the next swipe starts fresh.
            // cardReadResult stays empty until the worker sets it.
            readBuffer = "";
            cardReadResult = "";

            // The verdict is made on a separate thread and handed back through mainHandler, so
            // resultRunnable runs on the main thread. A first section equal to ";E?" or ";E",
            // ignoring case, or one that is empty or null, counts as a failed read.
            final Thread thread = new Thread() {
                public final void run() {
                    // Set state for next run
                    readState = 2;

                    boolean invalidRead;
                    if (cardData.getFirstSection() != null && cardData.getFirstSection().length() > 0) {
                        invalidRead = cardData.getFirstSection().equalsIgnoreCase(";E?") || cardData.getFirstSection().equalsIgnoreCase(";E");
                    } else {
                        invalidRead = true;
                    }
                    if (!invalidRead) {
                        cardReadResult = "OK";
                    } else {
                        cardReadResult = "Error: Card Read Failed";
                    }
                    mainHandler.post(resultRunnable);
                }
            };
            thread.start();
        } catch (Exception e) {
            errorMsg = "Error: " + e.getMessage();
            // A track too short or odd to parse ends as a failed read, from an empty buffer.
            readBuffer = "";
            cardReadResult = errorMsg;
            // Posted straight from here, so a parse failure is reported the same way as a bad
            // swipe, with invalidCardRead.
            mainHandler.post(resultRunnable);
        }

        return errorMsg;
    }

    /**
     * Used by both outcomes of resultRunnable. It dismisses the dialogs without checking
     * isShowing.
     */
    private void cleanupConnection() {
        LogWriter.logWithLevel(getClass().getSimpleName(), "returnCardData start", LogLevel.Progress);
        // Assumes both the chat service and the timer exist, which holds once startConnecting has
        // run. Stopping on purpose is no drop: the state change it reports must not time out.
        readyForCard = false;
        chatService.stop();
        connectTimer.cancel();

        // Kill AlertDialog
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // Kill ProgressDialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
