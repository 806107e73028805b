/*
 * Builds its three areas in code, stacked vertically: a menu button, a weighted content frame that
 * takes the remaining height, and a wrap-height footer frame. A screen calls loadContent with its
 * layout and, if needed, one of the footer methods, then initialize() to decide whether the menu
 * button shows. The menu dialog maps the picked position to an activity and starts it on top of
 * the current screen.
 */
package com.telvofen.openedgemobile.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.SetupCardActivity;
import com.telvofen.openedgemobile.reports.BatchSummaryActivity;
import com.telvofen.openedgemobile.reports.TransactionHistorySearchActivity;
import com.telvofen.openedgemobile.settings.SettingsActivity;
import com.telvofen.openedgemobile.transactions.credit.SaleTransactionActivity;

/**
 * The frame of layout activity_base (id navigation): a menu button on top, the screen's content
 * layout in the middle and an optional footer (the screen's buttons) at the bottom. The content is
 * inflated into this view, so the activity's findViewById finds its views. The menu is the way to
 * the app's screens: sale, pre-auth, transaction history, batch report, settings and card reader setup.
 */
public class Navigation extends LinearLayout {
    /**
     * Its visibility is the only state changed after construction; initialize() and showMenu() set
     * it.
     */
    private final Button menuButton;
    private final FrameLayout content;
    private final FrameLayout footer;

    public Navigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menuButton = new Button(context);
        menuButton.setText(R.string.navigation_menu);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content = new FrameLayout(context);
        // Height 0 with weight 1 gives the content all the space not taken by the menu button and
        // the footer.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        footer = new FrameLayout(context);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates the screen's content layout into the middle of this view.
     */
    public void loadContent(int layoutId) {
        // Clearing first makes a second call replace the content instead of stacking layouts.
        content.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, content, true);
    }

    /**
     * Puts the given view (usually an inflated button bar) at the bottom.
     */
    public void setFooterView(View view) {
        // Likewise replaces any earlier footer; the view must not already have a parent, or
        // addView throws.
        footer.removeAllViews();
        footer.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The usual footer: the next and reset buttons of bottom_buttons_horizontal.
     */
    public void setDefaultFooter() {
        // Inflated with footer as parent but not attached, so the layout root's parameters
        // resolve; setFooterView then attaches it.
        setFooterView(LayoutInflater.from(getContext()).inflate(R.layout.bottom_buttons_horizontal, footer, false));
    }

    /**
     * Called once the screen's transaction is set up. A screen serving a calling app
     * (AppConfig.validationSkipped) offers no menu, since the caller waits for its result.
     */
    public void initialize() {
        // GONE rather than INVISIBLE, so the content moves up into the button's space.
        menuButton.setVisibility(AppConfig.validationSkipped ? GONE : VISIBLE);
    }

    /**
     * Shows the menu button (a screen reached from the menu keeps the way to the others).
     */
    public void showMenu() {
        // Unconditional, so a call after initialize() undoes the hiding done for
        // validationSkipped.
        menuButton.setVisibility(VISIBLE);
    }

    /**
     * Opens the menu of the app's screens; picking one starts it.
     */
    private void openMenu() {
        // Final so the dialog's listener can use it.
        final Context context = getContext();
        new AlertDialog.Builder(context)
                .setTitle(R.string.navigation_menu)
                .setItems(R.array.navigation_menu_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        // which is the position in navigation_menu_items; the array's order must
                        // match these cases, and every position past 4 opens card reader setup.
                        switch (which) {
                            case 0:
                            case 1:
                                // 2 opens the sale screen as a sale, 3 as a pre-auth.
                                intent = new Intent(context, SaleTransactionActivity.class);
                                intent.putExtra(context.getString(R.string.transaction_type_code), which == 0 ? 2 : 3);
                                break;
                            case 2:
                                intent = new Intent(context, TransactionHistorySearchActivity.class);
                                break;
                            case 3:
                                intent = new Intent(context, BatchSummaryActivity.class);
                                break;
                            case 4:
                                intent = new Intent(context, SettingsActivity.class);
                                break;
                            default:
                                intent = new Intent(context, SetupCardActivity.class);
                                break;
                        }
                        // No flags are added and this screen is not finished, so the picked screen
                        // opens above it.
                        context.startActivity(intent);
                    }
                })
                .show();
    }
}
