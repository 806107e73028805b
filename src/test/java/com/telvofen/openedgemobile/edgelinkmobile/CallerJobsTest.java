/*
 * Tests the calling-app operations end to end. Each request intent is started for a result by a
 * fresh AppDriver, run until quiet, and judged by the result code and the extras of the result
 * intent. The gateway server from AppTestBase answers the network calls. Some tests reach it
 * directly over HTTP for the HPF form, stop it, or remove the active network. Captured System.out
 * output shows the report-home calls.
 */
package com.telvofen.openedgemobile.edgelinkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.telvofen.openedgemobile.AppDriver;
import com.telvofen.openedgemobile.AppTestBase;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** DTG, OTK, HPF, RETRIEVEVALUE, the report home and the refused connection, each as a calling app starts MainActivity. */
public class CallerJobsTest extends AppTestBase {

    /**
     * XWebID, TerminalID and AuthKey joined by |, the form that dtg() splits.
     */
    static final String API_USER = "800000002201|80024401|5E9D3B7A1C4F482D86B0A2E7F193C64D";

    /** A DTG request (Client_Mode TEST) for the "XWebID|TerminalID|AuthKey" given, plus more extras. */
    private Intent dtg(String account, String... more) {
        // Split on a literal pipe, escaped for the regex; fewer than three parts makes id[1] or
        // id[2] throw.
        String[] id = account.split("\\|");
        Intent intent = callerIntent("Client_Operation", "DTG", "Client_Mode", "TEST", "XWebID", id[0],
                "TerminalID", id[1], "AuthKey", id[2], "SpecVersion", "XWebSecure3.5");
        for (int i = 0; i < more.length; i += 2) intent.putExtra(more[i], more[i + 1]);
        return intent;
    }

    private Intent call(Intent intent) {
        // A fresh driver per call, so the finished flag, resultCode and resultData of an earlier
        // call never carry over; tests read app.resultCode afterwards.
        app = driver();
        app.start(intent, true);
        app.run();
        assertTrue("the caller got a result", app.finished);
        return app.resultData;
    }

    private Intent sale(String account, String amount, String pan, String... more) {
        // The card goes in as DeviceEncryptedData built by swipe(); the extras in more follow and
        // can override these.
        Intent intent = dtg(account, "TransactionType", "CreditSaleTransaction", "Amount", amount, "DeviceEncryptedData", swipe(pan));
        for (int i = 0; i < more.length; i += 2) intent.putExtra(more[i], more[i + 1]);
        return call(intent);
    }

    @Test
    public void dtgSaleThenVoidItemizedAndXml() {
        Intent sale = sale(API_USER, "12.50", "4111111111111111");
        assertEquals(Activity.RESULT_OK, app.resultCode);
        assertEquals("000", sale.getStringExtra("ResponseCode"));
        assertEquals("12.50", sale.getStringExtra("Amount"));
        assertEquals("XXXXXXXXXXXX1111", sale.getStringExtra("MaskedAcctNum"));
        // The sale's TransactionID is the one the void below names.
        String id = sale.getStringExtra("TransactionID");

        // With the XML format the result is read from the single response extra.
        String xml = call(dtg(API_USER, "TransactionType", "CreditVoidTransaction", "TransactionID", id,
                "Client_ResponseFormat", "XML")).getStringExtra("response");
        assertEquals(Activity.RESULT_OK, app.resultCode);
        assertTrue(xml, xml.contains("<GatewayResponse>") && xml.contains("<ResponseCode>000</ResponseCode>"));
        assertTrue(xml, xml.contains("<BatchAmount>0.00</BatchAmount>"));

        // The gateway keeps the void: voiding the sale again is refused.
        assertEquals("216", call(dtg(API_USER, "TransactionType", "CreditVoidTransaction", "TransactionID", id))
                .getStringExtra("ResponseCode"));
        // A refused void still brings its response code to the caller, but with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
    }

    @Test
    public void dtgXmlResultCarriesAnAmpersandAsText() {
        String xml = sale(API_USER, "4.00", "4111111111111111", "InvoiceNumber", "R&D-1001",
                "Client_ResponseFormat", "XML").getStringExtra("response");
        assertEquals(Activity.RESULT_OK, app.resultCode);
        // The & of the invoice number must come back escaped as &amp; inside the element.
        assertTrue(xml, xml.contains("<InvoiceNumber>R&amp;D-1001</InvoiceNumber>"));
    }

    @Test
    public void dtgWithoutClientModeIsRefused() {
        // The expected description names Client_Mode alone, though no XWebID, TerminalID or
        // AuthKey is sent either.
        Intent result = call(callerIntent("Client_Operation", "DTG", "TransactionType", "CreditSaleTransaction", "Amount", "1.00"));
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        assertEquals("900", result.getStringExtra("ClientResponseCode"));
        assertEquals("Error: Missing required fields: Client_Mode.", result.getStringExtra("ClientResponseDescription"));
    }

    @Test
    public void dtgOutcomesByResponseCode() {
        // With this card number the gateway answers 001, which the caller receives with
        // RESULT_CANCELED.
        assertEquals("001", sale(API_USER, "2.00", "4000000000000002").getStringExtra("ResponseCode"));
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);

        // No card data: the gateway answers 100 (a one-time key), which DTG does not accept.
        Intent noCard = call(dtg(API_USER, "TransactionType", "CreditSaleTransaction", "Amount", "2.00"));
        assertEquals("100", noCard.getStringExtra("ResponseCode"));
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);

        // A partial approval is confirmed in a dialog before the result goes back.
        app = driver();
        app.start(dtg(API_USER, "TransactionType", "CreditSaleTransaction", "Amount", "30.00",
                "EnablePartialApprovals", "TRUE", "DeviceEncryptedData", swipe("5454545454545454")), true);
        app.run();
        android.app.AlertDialog dialog = (android.app.AlertDialog) app.dialog();
        // 30.00 asked and 25.00 approved leave 5.0 to pay, as the message says; after the confirm,
        // Amount holds the approved 25.00.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Additional funds required: $5.0"));
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, app.resultCode);
        assertEquals("25.00", app.resultData.getStringExtra("Amount"));
    }

    @Test
    public void otkReturnsAOneTimeKey() {
        // Client_Operation OTK in the extras replaces the DTG set by dtg().
        Intent result = call(dtg(API_USER, "Client_Operation", "OTK", "TransactionType", "CreditSaleTransaction", "Amount", "3.00"));
        assertEquals(Activity.RESULT_OK, app.resultCode);
        assertEquals("100", result.getStringExtra("ResponseCode"));
        assertTrue(result.getStringExtra("OTK").matches("[0-9A-F]+"));

        Intent refused = call(dtg("800000002201|80024401|00000000000000000000000000000000", "Client_Operation", "OTK",
                "TransactionType", "CreditSaleTransaction", "Amount", "3.00"));
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        assertEquals("Error: Failed to generate OTK. Please Try again.", refused.getStringExtra("ClientResponseDescription"));
    }

    /** Runs the app until its WebView was given a page, then loads that page as the WebView would; returns its address. */
    private String formLoaded() throws Exception {
        WebView web = app.top().findViewById(R.id.myWebView);
        // Polls up to 400 times with 25 ms sleeps, about 10 s, idling the main looper so the app
        // can give the WebView a URL; if none comes, url stays null and http() fails.
        for (int i = 0; i < 400 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is fetched here over HTTP, since the WebView under Robolectric only records the
        // URL; the page must show the sale and its amount.
        assertTrue(http(url, null).contains("CreditSale $7.25"));
        // onPageFinished is called by hand, as the WebView would call it after loading, so the app
        // goes on as if the page were shown.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return url;
    }

    private static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // setDoOutput makes HttpURLConnection send a POST with the form as its body; without a
            // form the request is a GET.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; an error status throws an IOException here.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void hpfFormPostedThenPolledToTheResult() throws Exception {
        app.start(dtg(API_USER, "Client_Operation", "HPF", "TransactionType", "CreditSaleTransaction", "Amount", "7.25"), true);
        String url = formLoaded();
        // The form URL carries the one-time key after otk=; the form is posted back to the same
        // page without the query, i.e. gateway.url() + /hpf/hpfmobile.aspx.
        String prefix = gateway.url() + "/hpf/hpfmobile.aspx?otk=";
        assertTrue(url, url.startsWith(prefix));
        assertTrue(http(prefix.substring(0, prefix.indexOf('?')), "otk=" + url.substring(prefix.length())
                + "&AcctNum=4111111111111111&ExpDate=1229&CardCode=123&CardholderName=JOHN+DOE").contains("000 Approved"));
        // After the form is approved, run() waits while the app gets the outcome and returns the
        // result to the caller.
        app.run();
        assertEquals(Activity.RESULT_OK, app.resultCode);
        assertEquals("000", app.resultData.getStringExtra("ResponseCode"));
        assertEquals("7.25", app.resultData.getStringExtra("Amount"));
        // JOHN+DOE was form-encoded; the result carries the decoded JOHN DOE.
        assertEquals("JOHN DOE", app.resultData.getStringExtra("CardholderName"));
    }

    @Test
    public void hpfCancelledWhileTheFormIsOpen() throws Exception {
        app.start(dtg(API_USER, "Client_Operation", "HPF", "TransactionType", "CreditSaleTransaction", "Amount", "7.25"), true);
        formLoaded();
        Button cancel = app.top().findViewById(R.id.cancelButton);
        cancel.performClick();
        // The button text changes at the click itself, before run() lets the app finish.
        assertEquals("Closing…", cancel.getText().toString());
        app.run();
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        assertEquals("100", app.resultData.getStringExtra("ClientResponseCode"));
        assertEquals("Status: Operation cancelled", app.resultData.getStringExtra("ClientResponseDescription"));
    }

    @Test
    public void retrieveValueSwiperAndVersion() {
        // Saved before the call so RETRIEVEVALUE SWIPER reads them back.
        SettingsFile.saveString("Client_DeviceType", "BULLET", RuntimeEnvironment.getApplication());
        SettingsFile.saveString("Client_MacAddress", "00:11:22:33:44:55", RuntimeEnvironment.getApplication());
        Intent swiper = call(callerIntent("Client_Operation", "RETRIEVEVALUE", "Client_Value", "SWIPER"));
        assertEquals(Activity.RESULT_OK, app.resultCode);
        assertEquals("000", swiper.getStringExtra("ClientResponseCode"));
        assertEquals("BULLET", swiper.getStringExtra("Client_DeviceType"));
        assertEquals("00:11:22:33:44:55", swiper.getStringExtra("Client_MacAddress"));
        assertEquals("TRUE", swiper.getStringExtra("Client_UseSavedMacAddress"));

        String xml = call(callerIntent("Client_Operation", "RETRIEVEVALUE", "Client_Value", "VERSION",
                "Client_ResponseFormat", "XML")).getStringExtra("response");
        assertTrue(xml, xml.contains("<ClientResponse>") && xml.contains("<Version>1.0</Version>"));

        Intent unknown = call(callerIntent("Client_Operation", "RETRIEVEVALUE", "Client_Value", "COLOR"));
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        assertEquals("Error: Client_Value not provided or recognized", unknown.getStringExtra("ClientResponseDescription"));
    }

    @Test
    public void reportHomeOncePerDayPerTerminal() {
        // Two sales for terminal 80024401 and one for 80023402, so two report-home lines are
        // expected: one per terminal on this day.
        String log = printedBy(() -> {
            sale(API_USER, "1.00", "4111111111111111");
            sale(API_USER, "2.00", "4111111111111111");
            sale("800000001101|80023402|7D4A9C2E51B84F0A93E6C1D2B5F70A18", "3.00", "4111111111111111");
        });
        // split with limit -1 keeps trailing empty parts, so the count is the parts minus one;
        // e.g. two matches give three parts.
        assertEquals(2, log.split("\\[gateway\\] report home", -1).length - 1);
        assertTrue(log.contains("terminal 80024401") && log.contains("terminal 80023402"));
        // The date is kept per terminal as yyyyMMdd, under LastCallHomeDateFor followed by the
        // TerminalID.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()),
                SettingsFile.getString("LastCallHomeDateFor80024401", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void reportHomeSendsTheCallersUserIdAsText() {
        // The report home names the caller's user ID; the sale goes to the gateway as well.
        String log = printedBy(() -> call(callerIntent("Client_Operation", "DTG", "Client_Mode", "TEST", "SpecVersion", "XWebSecure3.5",
                "XWebID", "800000002201", "TerminalID", "80024401", "UserID", "R&D", "Password", "Api#Pass01",
                "TransactionType", "CreditSaleTransaction", "Amount", "1.00", "DeviceEncryptedData", swipe("4111111111111111"))));
        // The user ID R&D must appear as plain text in the printed line, not escaped.
        assertTrue(log, log.contains("terminal 80024401, user R&D, version"));
    }

    /** What the app and the gateway stand-in print while the calls run. */
    private static String printedBy(Runnable calls) {
        // System.out is swapped for a buffer and restored in finally even when a call fails; the
        // new PrintStream flushes on each println.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            calls.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void dtgWithTheGatewayStoppedGivesTheRefusedConnectionResponse() {
        // Stopped before the sale, so the app's connection is refused.
        gateway.stop();
        Intent result = sale(API_USER, "12.50", "4111111111111111");
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        assertEquals("900", result.getStringExtra("ClientResponseCode"));
        assertEquals("Error:Connection Refused. Please try again.", result.getStringExtra("ClientResponseDescription"));
        // The report home failed too, so its date was not kept.
        assertNull(SettingsFile.getString("LastCallHomeDateFor80024401", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void dtgWithoutANetworkIsRefusedBeforeTheGateway() {
        // With no active network the app refuses the sale without reaching the gateway.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Intent result = sale(API_USER, "12.50", "4111111111111111");
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        assertEquals("Error: Could not connect to internet.", result.getStringExtra("ClientResponseDescription"));
        // The result intent names the calling component that AppDriver.start set, so it is
        // addressed back to the caller.
        assertEquals(new ComponentName(AppDriver.CALLER, AppDriver.CALLER + ".CallerActivity"), result.getComponent());
        // No report home was made, so no date was stored.
        assertNull(SettingsFile.getString("LastCallHomeDateFor80024401", RuntimeEnvironment.getApplication()));
    }
}
