/*
 * Launching with no caller opens LoginActivity showing the version text, and afterwards the
 * prompt_for_tip preference reads true. The read's default of false makes that check fail if the
 * value was never stored.
 */
package com.telvofen.openedgemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.telvofen.openedgemobile.usermanagement.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherOpensTheLoginScreen() {
        LoginActivity login = (LoginActivity) app.launch();
        assertEquals("Version 1.0 (API 1.0)", ((TextView) login.findViewById(R.id.txt_ver)).getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("prompt_for_tip", false));
    }
}
