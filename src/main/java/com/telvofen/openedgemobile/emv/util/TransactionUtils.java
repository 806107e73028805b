/*
 * Collects stateless helpers the EMV flow shares: text and hex conversion, card number and service
 * code tests, checks on the current operation, network and Bluetooth lookups, and copying a
 * request into intent extras. Most of them read shared settings (TransactionSettings,
 * SettingsFile) rather than holding state of their own.
 */
package com.telvofen.openedgemobile.emv.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;
import com.telvofen.openedgemobile.legacy.TransactionType;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.util.ReaderType;

/**
 * Helpers of the EMV flow.
 */
public final class TransactionUtils {

    private TransactionUtils() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        // trim removes every character up to U+0020, so tabs and newlines also count as blank.
        return text == null || text.trim().isEmpty();
    }

    /**
     * True unless the current operation is one that goes to the gateway without a card (void,
     * return, update, online capture, alias transaction), i.e. true when a card reader is used.
     */
    public static boolean isNotCreditOnline() {
        // This is the legacy TransactionType from the imports, not the one on TransactionRequest;
        // a null operation passes every check and gives true.
        TransactionType operation = TransactionSettings.getOperation();
        return operation != TransactionType.CREDITVOID
                && operation != TransactionType.CREDITRETURN
                && operation != TransactionType.CREDITUPDATE
                && operation != TransactionType.CREDITONLINECAPTURE
                && operation != TransactionType.ALIASTRANSACTION;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * The configured reader type (Client_DeviceType) as a code from 1 (ReaderType order; NONE is 0).
     */
    public static int getDeviceTypeCode(Context context) {
        // This relies on the declaration order of ReaderType: reordering its constants changes
        // every code and the indices read in DeviceTypeMap.
        return ReaderType.fromName(SettingsFile.getString("Client_DeviceType", context)).ordinal();
    }

    /**
     * @return the Bluetooth device with this address, or null without an adapter or a valid
     * address
     */
    public static BluetoothDevice getRemoteDevice(String address) {
        // getDefaultAdapter gives null on a device without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress accepts only the upper-case XX:XX:XX:XX:XX:XX form, so a
        // lower-case address gives null.
        return adapter != null && BluetoothAdapter.checkBluetoothAddress(address) ? adapter.getRemoteDevice(address) : null;
    }

    /**
     * Hex pairs to characters, e.g. "3030" gives "00". Null gives null.
     */
    public static String hexToString(String hex) {
        if (hex == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // An odd trailing digit is dropped, so "303" gives "0"; a pair that is not hex throws
        // NumberFormatException.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /**
     * Characters to upper-case hex pairs, e.g. "00" gives "3030". Null gives null.
     */
    public static String stringToHex(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Only the low byte is kept, so characters above U+00FF lose their high byte; a round
            // trip through hexToString is exact only up to U+00FF.
            hex.append(String.format("%02X", (int) c & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Takes a card's service code: true when it marks a chip card (first digit 2 or 6), which has
     * to be inserted rather than swiped.
     */
    public static boolean isChipServiceCode(String serviceCode) {
        // "201" gives true and "101" gives false; an empty code gives false.
        return serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"));
    }

    public static boolean isVisaPrefix(String pan) {
        // Any number starting with 4 counts; nothing else is checked.
        return pan != null && pan.startsWith("4");
    }

    public static boolean isDiscoverPrefix(String pan) {
        // matches tests the whole string, so "6445..." is accepted and "6430..." is not.
        return pan != null && (pan.startsWith("6011") || pan.startsWith("65") || pan.matches("64[4-9].*"));
    }

    public static boolean isAmexPrefix(String pan) {
        return pan != null && (pan.startsWith("34") || pan.startsWith("37"));
    }

    /**
     * True when the transaction takes a signature: the request asks for one and the gateway's
     * receipt has a signature line.
     */
    public static boolean takesSignature(TransactionRequest request) {
        // A null request gives false; promptEnabled is a static flag in TransactionSettings, so
        // the result depends on its value when this runs.
        return request != null && request.promptForSignature && TransactionSettings.promptEnabled;
    }

    /**
     * Copies the request's gateway fields into intent extras named by their XML tags; null fields
     * are left out.
     */
    public static void putTransactionExtras(TransactionRequest request, Intent intent) {
        // The extra keys are the XmlTag names as toString gives them.
        putExtra(intent, XmlTag.XWebID, request.xWebId);
        putExtra(intent, XmlTag.TerminalID, request.terminalId);
        putExtra(intent, XmlTag.AuthKey, request.authKey);
        putExtra(intent, XmlTag.UserID, request.userId);
        putExtra(intent, XmlTag.Password, request.password);
        // Fully qualified because the legacy TransactionType is imported; UNKNOWN adds no extra.
        if (request.transactionType != com.telvofen.openedgemobile.d.transaction.TransactionType.UNKNOWN) {
            putExtra(intent, XmlTag.TransactionType, request.transactionType.name());
        }
        putExtra(intent, XmlTag.Amount, request.amount);
        putExtra(intent, XmlTag.InvoiceNumber, request.invoiceNumber);
        putExtra(intent, XmlTag.TransactionID, request.transactionId);
        putExtra(intent, XmlTag.OrderID, request.orderId);
        putExtra(intent, XmlTag.Alias, request.alias);
        putExtra(intent, XmlTag.CustomerName, request.customerName);
        putExtra(intent, XmlTag.CustomerEmailAddress, request.customerEmail);
        putExtra(intent, XmlTag.CustomerPhoneNumber, request.customerPhone);
        putExtra(intent, XmlTag.BillingAddress1, request.billingAddress);
        putExtra(intent, XmlTag.BillingCity, request.billingCity);
        putExtra(intent, XmlTag.BillingState, request.billingState);
        putExtra(intent, XmlTag.BillingPostalCode, request.billingPostalCode);
    }

    private static void putExtra(Intent intent, XmlTag tag, String value) {
        // Empty strings are still put; only null is skipped.
        if (value != null) {
            intent.putExtra(tag.toString(), value);
        }
    }
}
