/*
 * Binds the views of TransactionActivity's layout to the activity's fields and wires up their
 * events. inject looks up each view by id through the ButterKnife Finder, casts it to the field's
 * type and stores it on the target. It then attaches a text watcher to the account field and
 * debounced click listeners to the process and back buttons. reset nulls the same eleven fields.
 * inject must run after the layout is inflated, because findRequiredView fails on an id that is
 * not present.
 */
package com.telvofen.openedgemobile.transactions.credit;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.telvofen.openedgemobile.R;

/**
 * Bounded by TransactionActivity so inject can assign its package-private view fields and call its
 * handler methods directly on the typed target.
 */
public class TransactionActivity$$ViewInjector<T extends TransactionActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        // The description string is used only in the exception message that findRequiredView or
        // castView raises when the id is missing or the view has another type.
        target.titleTextView = finder.castView(finder.findRequiredView(source, R.id.titleTextView, "field 'titleTextView'"), R.id.titleTextView, "field 'titleTextView'");
        // Looked up once because the same view feeds both the accountTextView field and the text
        // watcher attached below.
        View view = finder.findRequiredView(source, R.id.accountEditText, "field 'accountTextView' and method 'updateCardBrandImage'");
        target.accountTextView = finder.castView(view, R.id.accountEditText, "field 'accountTextView'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                target.updateCardBrandImage();
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        target.cardBrandImageView = finder.castView(finder.findRequiredView(source, R.id.cardBrandImageView, "field 'cardBrandImageView'"), R.id.cardBrandImageView, "field 'cardBrandImageView'");
        target.expirationDateEditText = finder.castView(finder.findRequiredView(source, R.id.expirationDateEditText, "field 'expirationDateEditText'"), R.id.expirationDateEditText, "field 'expirationDateEditText'");
        target.cardVerificationEditText = finder.castView(finder.findRequiredView(source, R.id.cardVerificationEditText, "field 'cardVerificationEditText'"), R.id.cardVerificationEditText, "field 'cardVerificationEditText'");
        target.invoiceEditText = finder.castView(finder.findRequiredView(source, R.id.invoiceEditText, "field 'invoiceEditText'"), R.id.invoiceEditText, "field 'invoiceEditText'");
        target.addressEditText = finder.castView(finder.findRequiredView(source, R.id.addressEditText, "field 'addressEditText'"), R.id.addressEditText, "field 'addressEditText'");
        target.postalCodeEditText = finder.castView(finder.findRequiredView(source, R.id.postalCodeEditText, "field 'postalCodeEditText'"), R.id.postalCodeEditText, "field 'postalCodeEditText'");
        target.amountEditText = finder.castView(finder.findRequiredView(source, R.id.amountEditText, "field 'amountEditText'"), R.id.amountEditText, "field 'amountEditText'");
        View view2 = finder.findRequiredView(source, R.id.processButton, "field 'processButton' and method 'initiateTransaction'");
        target.processButton = finder.castView(view2, R.id.processButton, "field 'processButton'");
        // DebouncingOnClickListener ignores further clicks until the first one has been handled,
        // so a quick double tap starts initiateTransaction only once.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.initiateTransaction();
            }
        });
        // The on-screen back button calls onBackPressed, so it follows the same cancel handling as
        // the system back key.
        View view3 = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'onBackPressed'");
        target.backButton = finder.castView(view3, R.id.backButton, "field 'backButton'");
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onBackPressed();
            }
        });
    }

    @Override
    public void reset(T target) {
        // Only the fields are cleared here; the watcher and click listeners stay attached to the
        // views themselves.
        target.titleTextView = null;
        target.accountTextView = null;
        target.cardBrandImageView = null;
        target.expirationDateEditText = null;
        target.cardVerificationEditText = null;
        target.invoiceEditText = null;
        target.addressEditText = null;
        target.postalCodeEditText = null;
        target.amountEditText = null;
        target.processButton = null;
        target.backButton = null;
    }
}
