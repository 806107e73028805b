/*
 * Static helpers shared across screens: modal alert dialogs, app and OS version strings, localized
 * gateway field errors, US dollar formatting, strict date parsing, keyboard and spinner behaviour,
 * and file-system chores. Most methods stand alone. formatCurrency builds on
 * stripCurrencyFormatting, and deleteFilesContaining calls createDirectory first. reportHome is
 * the one path with stored state: it reads and writes a per-Id2 date through SettingsFile so the
 * gateway check-in runs at most once per calendar day. It sends the ids through XmlGateway and
 * parses the reply as an UpgradeResponse.
 */
package com.telvofen.openedgemobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.telvofen.openedgemobile.PopupOneButtonDialogActivity;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.adapter.DropDownAdapter;
import com.telvofen.openedgemobile.d.xcharge.UpgradeResponse;
import com.telvofen.openedgemobile.d.xcharge.XChargeInfo;
import com.telvofen.openedgemobile.model.GatewayResponse.CardBrand;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class AppUtils {

    /**
     * @return - The shown Alert Dialog with the given title and message
     */
    public static AlertDialog showAlertDialog(Context context, int title, String message, int buttonPosText,
                                              int buttonNeutralText, int buttonNegativeText, int style,
                                              DialogInterface.OnClickListener dialogListener) {
        // A style of 0 means the caller wants the default positive-dialog theme, so callers may
        // pass 0 instead of a real style resource.
        if (style == 0) {
            style = R.style.XChargeMobileBaseTheme_AlertDialog_Positive;
        }
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, style);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        // The dialog cannot be dismissed by back or an outside tap, so the user must press one of
        // the buttons and the listener always runs.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        // A button text id of 0 leaves that button out. All buttons share dialogListener, which
        // tells them apart by its which argument.
        if (buttonPosText != 0) {
            builder.setPositiveButton(buttonPosText, dialogListener);
        }
        if (buttonNeutralText != 0) {
            builder.setNeutralButton(buttonNeutralText, dialogListener);
        }
        if (buttonNegativeText != 0) {
            builder.setNegativeButton(buttonNegativeText, dialogListener);
        }
        // show() both creates and displays the dialog, so the returned dialog is already visible
        // and the caller can dismiss it later.
        return builder.show();
    }

    /**
     * This method returns current android version which is used by app.
     *
     * @return - android Version
     */
    public static String getAndroidVersion() {
        String androidVersion = "";
        // This is the integer API level, not the release name, so the result looks like "Android
        // Version: 28".
        int version = Build.VERSION.SDK_INT;
        androidVersion += "Android Version: " + version;

        return androidVersion;
    }

    /**
     * This method used to get app version name.
     *
     * @param c - Current context
     * @return - version name
     */
    public static String getAppVersion(Context c) {
        String appVersion = "";
        PackageInfo pinfo = null;
        try {
            pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, the version name falls back to the bundled string resource,
        // so the method always returns a non-null label.
        if (pinfo == null) {
            appVersion = "App version:" + c.getString(R.string.version_name);
        } else {
            appVersion = "App version:" + pinfo.versionName;
        }
        return appVersion;
    }

    public static String translateErrorMessage(Context context, String errorMessage) {
        // A null message becomes an empty string. Messages without the improper-field marker are
        // returned unchanged.
        if (null != errorMessage) {
            if (errorMessage.contains("Improper Field Data")) {
                // Only a prefix followed by exactly two spaces is removed. For example, "Improper
                // Field Data  ExpDate" leaves "ExpDate". With any other spacing, the whole message
                // is left and is then used as the field name.
                String improperField = errorMessage.replace("Improper Field Data  ", "");
                String translatedFieldName = improperField;

                // Known gateway field names are mapped to localized labels. Unknown names fall
                // through and are inserted raw into the message.
                switch (improperField) {
                    case "AcctNum":
                        translatedFieldName = context.getString(R.string.ufd_account_number);
                        break;
                    case "ExpDate":
                        translatedFieldName = context.getString(R.string.ufd_exp_date);
                        break;
                    case "CardCode":
                        translatedFieldName = context.getString(R.string.ufd_card_code);
                        break;
                    case "InvoiceNumber":
                        translatedFieldName = context.getString(R.string.ufd_invoice_number);
                        break;
                    case "Address":
                        translatedFieldName = context.getString(R.string.ufd_billing_address);
                        break;
                    case "ZipCode":
                        translatedFieldName = context.getString(R.string.ufd_billing_zip_code);
                        break;
                }
                // The label, localized or raw, is substituted into the localized invalid-parameter
                // template.
                errorMessage = context.getString(R.string.ufd_invalid_parameter, translatedFieldName);
            }
        } else {
            errorMessage = "";
        }

        return errorMessage;
    }

    public static String removeCurrencyFormatting(Editable editable) {
        // The DecimalFormat is built only to read the US grouping separator, a comma. Every comma
        // and dollar sign is removed and the decimal point is kept, so "$1,234.50" becomes
        // "1234.50".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.##", DecimalFormatSymbols.getInstance(Locale.US));
        return editable.toString().replace(String.valueOf(decimalFormat.getDecimalFormatSymbols().getGroupingSeparator()),
                "").replace("$", "");
    }

    public static String stripCurrencyFormatting(String toStrip) {
        // This does the same as removeCurrencyFormatting but takes a String. formatCurrency relies
        // on it before parsing.
        DecimalFormat decimalFormat = new DecimalFormat("#,###.##", DecimalFormatSymbols.getInstance(Locale.US));
        return toStrip.replace(String.valueOf(decimalFormat.getDecimalFormatSymbols().getGroupingSeparator()), "")
                .replace("$","");
    }

    public static Date parseDate(String date, final String dateFormat) {
        Date formattedDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
        // With strict parsing, out-of-range fields such as a thirteenth month are rejected rather
        // than rolled over, and the method then returns null.
        simpleDateFormat.setLenient(false);
        try {
            formattedDate = simpleDateFormat.parse(date);

        } catch (ParseException e) {
            // an unparseable date yields null
        }
        return formattedDate;
    }

    public static void hideKeyboardOnTouchOutside(Activity activity, View view, MotionEvent event) {
        // Hide keyboard when tap outside of a field.
        if (view instanceof EditText) {
            View currentFocusView = activity.getCurrentFocus();
            int[] coordinates = new int[2];
            if (currentFocusView != null) {
                currentFocusView.getLocationOnScreen(coordinates);
                // Subtracting the view's screen position and adding its left and top offsets moves
                // the raw screen touch into the same coordinates as the view's left, right, top
                // and bottom bounds.
                float x = event.getRawX() + currentFocusView.getLeft() - coordinates[0];
                float y = event.getRawY() + currentFocusView.getTop() - coordinates[1];

                // The keyboard is hidden only when a finger lifts outside the focused view.
                // Touches inside it, and down or move events, leave the keyboard as it is.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && (x < currentFocusView.getLeft() || x > currentFocusView.getRight()
                        || y < currentFocusView.getTop() || y > currentFocusView.getBottom())) {
                    InputMethodManager input = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    input.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
    }

    public static void setupSpinner(Context context, Spinner spinner, ArrayList<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, list);
        spinner.setAdapter(adapter);
        // Styling spinner IF there is just one value
        if (list.size() == 1) {
            // A one-item list offers no choice, so the spinner is greyed and disabled. Nothing
            // here re-enables it, so a spinner disabled by an earlier call stays disabled when it
            // gets a longer list.
            spinner.setBackgroundColor(context.getResources().getColor(R.color.bg_grey));
            spinner.setEnabled(false);
        }
    }

    public static void setupSpinnerWithAdapter(Context context, Spinner spinner, String[] stringArray) {
        DropDownAdapter adapter = new DropDownAdapter(context, stringArray);
        spinner.setAdapter(adapter);
        // Styling spinner IF there is just one value
        if (stringArray.length == 1) {
            spinner.setBackgroundColor(context.getResources().getColor(R.color.bg_grey));
            spinner.setEnabled(false);
        }
    }

    public static void startPopupActivity(Context context, String title, String content, String textButton) {
        Intent i = new Intent(context, PopupOneButtonDialogActivity.class);
        // The three strings are passed as extras under the keys title, content and text_button.
        i.putExtra("title", title);
        i.putExtra("content", content);
        i.putExtra("text_button", textButton);
        context.startActivity(i);
    }

    public static void applyLayoutParams(LinearLayout.LayoutParams parameters, Button... variableButtons) {
        for (int i = 0; i < variableButtons.length; i++) {
            // Every button receives the same LayoutParams instance, so a later change to that
            // object affects all of them.
            variableButtons[i].setLayoutParams(parameters);
        }
    }

    public static void setCardTypeImage(final String cardBrand, final ImageView cardTypeImage, final Context context) {
        // The display name is mapped to a CardBrand, and that brand's logoResId picks the
        // drawable.
        CardBrand cardToImageMapping = CardBrand.fromDisplayName(cardBrand);

        // Context.getDrawable exists from API 21. Older devices use the Resources variant instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardTypeImage.setImageDrawable(context.getDrawable(cardToImageMapping.logoResId));
        } else {
            cardTypeImage.setImageDrawable(context.getResources().getDrawable(cardToImageMapping.logoResId));
        }
    }

    // Sets zero-size layout params on all buttons passed in
    public static void resetButtonLayoutParams(Button... buttons) {
        // One zero-size params object is shared by every button passed in.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        for (Button button : buttons) {
            button.setLayoutParams(params);
        }
    }

    /**
     * Reports this device home, at most once per day for the given Id2.
     *
     * @param context
     * @return Return true if the report home was successful. return false otherwise.
     */
    public static boolean reportHome(final Context context, final String gatewayUrl, final String clientId, String Id2, String Id3) {
        LogWriter.logProgress("Utils.ReportHome", "Starting to Report Home.");

        // Skip reporting when Id2 is missing.
        if (Id2 == null)
            return false;

        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String currentDate = formatter.format(now);
        // The last report date is stored per Id2 under a key of "LastCallHomeDateFor" plus Id2, in
        // yyyyMMdd form.
        String lastCallHome = SettingsFile.getString("LastCallHomeDateFor" + Id2, context);
        LogWriter.logProgress("Utils.ReportHome", "Last Report Home on " + currentDate + ".");
        // A missing stored date becomes "0", which can never equal today's eight-digit number, so
        // the first call for an Id2 always reports.
        lastCallHome = ((lastCallHome == null) ? "0" : lastCallHome);

        // If current date and last call home date are the same, don't report home again
        if (Integer.parseInt(currentDate) == Integer.parseInt(lastCallHome)) {
            LogWriter.logProgress("Utils.ReportHome",
                    String.format(Locale.US, "Will Not Report Home.\nCurrent Date:%s\nLast Phone Home:%s", currentDate, lastCallHome));
            return false;
        } else {
            // Default to Production Report Home URL.
            GatewayUrl edgeGatewayUrl = GatewayUrl.EDGE_PHONE_HOME_PRODUCTION_URL;

            // The gateway argument is matched without regard to case: "TEST" or "DEV" choose those
            // endpoints, and null or any other value keeps production.
            if (gatewayUrl != null) {
                if (gatewayUrl.toUpperCase().contentEquals("TEST")) {
                    edgeGatewayUrl = GatewayUrl.EDGE_PHONE_HOME_TEST_URL;
                } else if (gatewayUrl.toUpperCase().contentEquals("DEV")) {
                    edgeGatewayUrl = GatewayUrl.EDGE_PHONE_HOME_DEVELOPMENT_URL;
                }
            }

            LogWriter.logProgress("Utils.ReportHome", String.format(Locale.US,
                    "Starting to Report Home.\nURL:%s\nLast Phone Home:%s", edgeGatewayUrl.toString(), lastCallHome));

            XChargeInfo xchargeInfo = new XChargeInfo(context);
            xchargeInfo.id1 = clientId;
            xchargeInfo.id2 = Id2;
            xchargeInfo.id3 = Id3;

            // The client id and both Id values are sent in one gateway transaction, and the raw
            // reply is parsed as an UpgradeResponse.
            UpgradeResponse upgradeResponse = new UpgradeResponse(XmlGateway.sendTransaction(xchargeInfo, edgeGatewayUrl));

            // The date is recorded only when the reply has a message and a response code other
            // than "1001". Any other reply leaves the stored date unchanged, so the next call
            // tries again.
            if ((upgradeResponse.upgradeMessage != null) && (upgradeResponse.responseCode != null) &&
                    !upgradeResponse.responseCode.equals("1001")) {
                LogWriter.logProgress("Utils.ReportHome", String.format(Locale.US,
                        "Validating Report Home. %s %s", upgradeResponse.responseMessage, upgradeResponse.responseCode));
                SettingsFile.saveString("LastCallHomeDateFor" + Id2, currentDate, context);
                // Re-query the lastCallHome date value to make sure it was successfully saved
                lastCallHome = SettingsFile.getString("LastCallHomeDateFor" + Id2, context);
            }
            LogWriter.logProgress("Utils.ReportHome", "Report Home " + ((currentDate.contentEquals(lastCallHome)) ? "Succeed" : "Failed") + ".");
            // Success means the stored value now reads back as today. A rejected reply, or a save
            // that did not persist, therefore returns false.
            return currentDate.contentEquals(lastCallHome);
        }
    }

    /**
     * Validates that every field has a value, flagging empty fields with an error.
     *
     * @return true if all fields have a value
     */
    public static boolean validateRequiredFields(EditText[] editTextViews) {
        boolean hasValidFields = true;

        for (EditText editText : editTextViews) {
            // Trimming makes fields that hold only spaces count as empty.
            String textBoxValue = editText.getText().toString().trim();

            // Errors from an earlier validation are cleared first, so fields that are now filled
            // lose their marker.
            editText.setError(null);

            // The loop does not stop at the first empty field, so every empty field is flagged in
            // one pass.
            if (textBoxValue.length() == 0) {
                // Display an Error Message to the User Telling them they must enter a value in this field.
                editText.setError("Required!");
                hasValidFields = false;
            }
        }
        return hasValidFields;
    }


    /**
     * Formats a numeric string as a dollar amount, or returns $0.00 when it can't be parsed.
     */
    public static String formatCurrency(String currencyField) {
        String formattedValue = "$0.00";

        // The ".00" in the pattern always gives two decimals, and grouping adds commas. For
        // example, "1234.5" becomes "$1,234.50". The pattern needs no integer digit, so "0.5"
        // formats as "$.50".
        String patternStr= "#,###.00";
        String prependStr ="$";

        try {
            DecimalFormat df = new DecimalFormat(patternStr, DecimalFormatSymbols.getInstance(Locale.US));

            // The input is stripped first so that commas and dollar signs do not stop parsing.
            // DecimalFormat.parse reads the longest numeric prefix, so "12abc" gives "$12.00",
            // while text with no leading number throws and the method returns "$0.00".
            formattedValue = df.format(df.parse(stripCurrencyFormatting(currencyField)));
            formattedValue = prependStr + formattedValue;
        }
        catch(NumberFormatException | ParseException e)
        {
            // ignore the exception since we're only looking at formatting
        }
            return formattedValue;
    }

    public static String padLeft(String cardNumber, String pad) {
        String paddedNumber = "";
        // The input is padded to six characters. For example, padLeft("123", "0") gives "000123",
        // input of six or more characters is unchanged, and a multi-character pad is repeated
        // whole, so the result can be longer than six.
        for (int i = 0; i < 6 - cardNumber.length(); i++) {
            paddedNumber += pad;
        }
        paddedNumber += cardNumber;
        return paddedNumber;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // If no installed app handles the VIEW intent, startActivity throws
        // ActivityNotFoundException to the caller.
        context.startActivity(intent);
    }

    public static boolean createDirectory(String path)
    {
        // check for directory existance
        // create one if it doesn't exist
        File dir = new File(path);
        // Returns true only when mkdirs created a new directory. A directory that already exists,
        // or a path that is an existing file, returns false.
        return !dir.isDirectory() && dir.mkdirs();
    }

    public static boolean deleteFilesContaining(String path, String nameContains)
    {
        // check for directory existance
        // create one if it doesn't exist
        boolean success = false;

        // The directory is created before it is listed. Its return value is ignored because an
        // existing directory also returns false.
        createDirectory(path);
        File dir = new File(path);
        // Matching is a case-sensitive substring test on file names. The result is true if at
        // least one matching file was deleted, even when others failed.
        for (File f : dir.listFiles()) {
            if (f.getName().contains(nameContains)) {
                if (f.delete()) {
                    success = true;
                }
            }
        }
        return success;
    }

    // fields that hold sensitive card data
    public static boolean isSensitiveField(String name)
    {
        // Only exact, case-sensitive matches of these three gateway field names count as
        // sensitive.
        return name.equals("CardCode") || name.equals("AcctNum") || name.equals("Track");
    }
}
