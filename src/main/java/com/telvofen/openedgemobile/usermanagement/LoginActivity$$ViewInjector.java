/*
 * Binds the views of the login layout to LoginActivity's fields and routes taps on the login
 * button to login(). inject() looks up each id in source, casts the view and stores it on target;
 * reset() clears the same four fields.
 */
package com.telvofen.openedgemobile.usermanagement;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.telvofen.openedgemobile.R;

@SuppressWarnings("ALL")
public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted description when the id is absent, so a layout
        // lacking any of these ids stops injection instead of leaving a null field.
        view = (View) finder.findRequiredView(source, R.id.btLogin, "field 'loginButton' and method 'login'");
        target.loginButton = (Button) finder.castView(view, R.id.btLogin, "field 'loginButton'");
        // The debouncing listener drops a repeat click that arrives before the previous one has
        // been handled, so a quick double tap calls login() once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(View v) {
                        target.login();
                    }
                });
        view = (View) finder.findRequiredView(source, R.id.edUser, "field 'userIdEditText'");
        target.userIdEditText = (EditText) finder.castView(view, R.id.edUser, "field 'userIdEditText'");
        view = (View) finder.findRequiredView(source, R.id.edPass, "field 'passwordEditText'");
        target.passwordEditText = (EditText) finder.castView(view, R.id.edPass, "field 'passwordEditText'");
        view = (View) finder.findRequiredView(source, R.id.txt_ver, "field 'xchargeMobileVersionTextView'");
        target.xchargeMobileVersionTextView = (TextView) finder.castView(view, R.id.txt_ver, "field 'xchargeMobileVersionTextView'");
    }

    @Override public void reset(T target) {
        target.loginButton = null;
        target.userIdEditText = null;
        target.passwordEditText = null;
        target.xchargeMobileVersionTextView = null;
    }
}
