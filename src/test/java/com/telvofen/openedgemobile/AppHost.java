/*
 * Runs the app once as a single JUnit test. The run is steered by system properties. The gateway
 * server it may start here is stopped in finally, together with its property, so one run leaves
 * nothing behind. grantManifestPermissions is shared with AppTestBase, so hand runs and tests
 * start with the same granted permissions.
 */
package com.telvofen.openedgemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telvofen.gatewaystub.GatewayServer;
import com.telvofen.openedgemobile.edgelinkmobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The app's start in its host, Robolectric (see README): with no extra.* property it opens the launcher
 * screen; with -Dextra.NAME=VALUE properties (and -Daction=...) it starts MainActivity for a result as a
 * calling app does. It plays the Android system's part only and prints each screen, dialog and the result.
 * Unless -Dgateway.url is given, the gateway stand-in is started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        GatewayServer gateway = null;
        // An outside -Dgateway.url wins; then no server is started here and the property is left
        // in place at the end.
        if (System.getProperty("gateway.url") == null) {
            gateway = GatewayServer.start(0);
            System.setProperty("gateway.url", gateway.url());
        }
        try {
            grantManifestPermissions();
            AppDriver driver = new AppDriver(System.out);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            boolean caller = false;
            for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
                String name = property.getKey().toString();
                if (name.startsWith("extra.")) {
                    // The prefix is cut off, e.g. -Dextra.Amount=1.00 becomes the string extra
                    // Amount with the value 1.00; every extra is passed as a string.
                    intent.putExtra(name.substring("extra.".length()), property.getValue().toString());
                    caller = true;
                }
            }
            if (System.getProperty("action") != null) {
                intent.setAction(System.getProperty("action"));
                caller = true;
            }
            if (caller) {
                driver.start(intent, true);
            } else {
                driver.launch();
            }
            driver.run();
            // Printed only if the root finished within run()'s time limit.
            if (driver.finished) {
                System.out.println("[result to the caller] code " + driver.resultCode + AppDriver.extras(driver.resultData));
            }
        } finally {
            if (gateway != null) {
                gateway.stop();
                System.clearProperty("gateway.url");
            }
        }
    }

    /** The permissions the user allowed when the app was installed. */
    static void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Reads every permission the manifest requests and grants all of them, so
        // checkSelfPermission reports them as granted.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }
}
