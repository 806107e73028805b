/*
 * Gives a framework PreferenceActivity the appcompat action bar, menu inflater and content-view
 * handling by forwarding calls to one AppCompatDelegate. The delegate is created on first use in
 * getDelegate, and every override goes through it, so they all share the same instance. onCreate
 * must prepare the delegate before the framework's own onCreate runs. The lifecycle overrides call
 * super first and then the delegate. The setContentView and addContentView overrides go only to
 * the delegate and never to super.
 */
package com.telvofen.openedgemobile.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate m_appCompatDelegate;


    /**
     * Creates the delegate lazily with no callback and reuses it on every later call. It is
     * package-private and final so that subclasses in this package can reach the action bar
     * through it.
     */
    final AppCompatDelegate getDelegate()
    {
        if (m_appCompatDelegate == null)
        {
            m_appCompatDelegate = AppCompatDelegate.create(this, null);
        }

        return m_appCompatDelegate;
    }


    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }


    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }


    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        getDelegate().onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The view factory has to be installed before super.onCreate inflates any views, or
        // appcompat's view factory cannot be registered.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        getDelegate().onDestroy();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        getDelegate().onPostCreate(savedInstanceState);
    }


    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        getDelegate().onPostResume();
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        getDelegate().onStop();
    }


    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);

        getDelegate().setTitle(title);
    }


    @Override
    public void setContentView(int layoutResID)
    {
        // Goes to the delegate instead of super, so the layout is placed inside the delegate's
        // decor, under its action bar.
        getDelegate().setContentView(layoutResID);
    }


    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }
}
