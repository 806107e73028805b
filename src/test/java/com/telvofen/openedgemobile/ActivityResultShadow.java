/*
 * Replaces both setResult overloads for every Activity under Robolectric, so a result given after
 * finish() has begun is dropped. AppDriver reads the shadow's result code and intent after the
 * finish, so it reports what Android would return.
 */
package com.telvofen.openedgemobile;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android hands back the result an activity had when it called finish(); a setResult after that is
 * lost. Robolectric's own shadow keeps the last one, so this one ignores results set once finishing.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ActivityResultShadow extends ShadowActivity {

    /**
     * The activity this shadow belongs to; its isFinishing() decides whether a result is kept.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void setResult(int resultCode) {
        if (!activity.isFinishing()) {
            super.setResult(resultCode);
        }
    }

    @Implementation
    @Override
    protected void setResult(int resultCode, Intent data) {
        if (!activity.isFinishing()) {
            super.setResult(resultCode, data);
        }
    }
}
