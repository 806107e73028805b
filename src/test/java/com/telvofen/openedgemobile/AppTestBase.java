/*
 * Base class for the app tests. Before each test it starts a fresh gateway server and publishes
 * its URL in gateway.url. It then grants the manifest permissions, resets
 * TransactionSettings.promptEnabled and puts a new AppDriver in app. After each test it stops the
 * server and clears the properties. The helpers work the screens through that driver and end with
 * run(), so assertions see the app at rest.
 */
package com.telvofen.openedgemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvofen.gatewaystub.GatewayServer;
import com.telvofen.openedgemobile.edgelinkmobile.MainActivity;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test with the gateway stand-in on a loopback port, the app pointed at it, and the host's permissions. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected GatewayServer gateway;
    protected AppDriver app;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the server take a free port; its url() is read back for the property.
        gateway = GatewayServer.start(0);
        System.setProperty("gateway.url", gateway.url());
        AppHost.grantManifestPermissions();
        // Each test is a fresh start of the app: no earlier update's signature line carries over.
        TransactionSettings.promptEnabled = true;
        app = driver();
    }

    @After
    public void stopGateway() {
        gateway.stop();
        System.clearProperty("gateway.url");
        // stubs.card is cleared too, so a value set by one test cannot reach the next.
        System.clearProperty("stubs.card");
    }

    /** A fresh driver (for the next call of a calling app); it prints only with -Dapp.print=true. */
    protected static AppDriver driver() {
        // Boolean.getBoolean is true only when the system property app.print reads true; otherwise
        // all output goes to a stream that discards it.
        return new AppDriver(Boolean.getBoolean("app.print") ? System.out : new PrintStream(OutputStream.nullOutputStream()));
    }

    /** The text as hex digits (upper case), as the card-reader stand-ins "encrypt" a track. */
    protected static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        // Each char becomes two hex digits of its code, e.g. hex("AB") gives 4142.
        for (char c : text.toCharArray()) hex.append(String.format("%02X", (int) c));
        return hex.toString();
    }

    /** DeviceEncryptedData as a card reader returns it: the track hex-encoded. */
    protected static String swipe(String pan) {
        return "SECUREMAG-HID|" + hex(";" + pan + "=2912101?");
    }

    /** MainActivity's intent as a calling app sends it, from name/value pairs. */
    protected static Intent callerIntent(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Logs in from the launcher screen and runs until the app is quiet; returns the login screen. */
    protected Activity login(String userId, String password) {
        // The login activity itself is returned, and it may no longer be on top once run() has
        // handled the login.
        Activity login = app.launch();
        type(login, R.id.edUser, userId);
        type(login, R.id.edPass, password);
        login.findViewById(R.id.btLogin).performClick();
        app.run();
        return login;
    }

    protected static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    /** Presses a button of the showing AlertDialog and runs until the app is quiet. */
    protected void press(int button) {
        ((AlertDialog) app.dialog()).getButton(button).performClick();
        // run() comes after the click so whatever the button starts or finishes is settled by the
        // driver before the test checks it.
        app.run();
    }

    /** Draws a stroke on the signature pad of the screen on top (CaptureSignatureActivity) and presses Accept. */
    protected void signAndAccept() {
        // The top activity must hold a SignatureView; otherwise signaturePad returns null and the
        // first touch event throws.
        View screen = app.top().getWindow().getDecorView();
        View pad = signaturePad(screen);
        // All three events share one timestamp and draw a stroke from (10,10) through (60,40) to
        // (90,20) in the pad's own coordinates.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 20, 0));
        ArrayList<View> accept = new ArrayList<>();
        // The first view found with the text Accept is pressed; if none is found, get(0) throws.
        screen.findViewsWithText(accept, "Accept", View.FIND_VIEWS_WITH_TEXT);
        accept.get(0).performClick();
        app.run();
    }

    private static View signaturePad(View root) {
        // Matched by simple class name, depth first in child order; the first match wins, and null
        // means the tree has none.
        if (root.getClass().getSimpleName().equals("SignatureView")) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = signaturePad(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
