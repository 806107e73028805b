package com.telvofen.openedgemobile.widget;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's own screens (sale, transaction and report screens). Each subclass sets
 * layout activity_base and fills its Navigation view; everything they call is inherited from
 * AppCompatActivity, so it needs an AppCompat theme.
 */
public class XChargeActivity extends AppCompatActivity {
}
