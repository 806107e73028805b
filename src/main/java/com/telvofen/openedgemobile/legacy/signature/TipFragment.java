/*
 * Tip selection screen that starts from the original amount passed through newInstance. The user
 * picks a tip by seek-bar percentage, typed percentage or typed dollar amount, and the screen
 * shows the original, the tip and the total. Every input path, the initial default included, goes
 * through updateTipTotal, which sets the shared totalAmount string that the Next button later
 * reads. The host activity must implement TipListener; it receives either the confirmed total with
 * currency formatting stripped or a no-tip choice. When the stored gateway response carries a
 * CardBalance, the balance is shown on creation and a tip equal to or above it is refused.
 */
package com.telvofen.openedgemobile.legacy.signature;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.util.AppUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TipFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public final class TipFragment extends Fragment {
    /**
     * Containers toggled by the Other Tip dialog; the percentage and amount layouts are shown one
     * at a time, and either choice hides the seek bar layout.
     */
    private LinearLayout tipPercentageLayout;
    private LinearLayout tipAmountLayout;
    private LinearLayout tipPercentageSeekBarLayout;

    /**
     * A progress of p means a tip of p + 10 percent of the original amount.
     */
    private SeekBar tipAmountSeekBar;
    private EditText tipPercentageEditText;
    private EditText tipAmountEditText;

    private TextView totalAmountView;

    /**
     * Original amount as plain decimal text such as "20.00"; it is parsed with Double.parseDouble
     * throughout, so it must not carry a currency symbol or grouping comma.
     */
    private String originalAmount;
    /**
     * Total as US currency text such as "$23.60", set only by updateTipTotal; Next does nothing
     * while it is null or empty.
     */
    private String totalAmount;
    /**
     * CardBalance from the stored gateway response; when non-empty, Next checks the tip against
     * it.
     */
    private String cardBalance;

    /**
     * Set in onAttach and cleared in onDetach, so clicks after detachment reach no callback.
     */
    private TipListener listener;

    public TipFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param originalAmount the current transaction amount to calculate tips for.
     * @return A new instance of fragment TipFragment.
     */
    public static TipFragment newInstance(final String originalAmount) {
        TipFragment fragment = new TipFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads back.
        args.putString("originalAmount", originalAmount);
        fragment.setArguments(args);
        return fragment;
    }

    private OnClickListener buttonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nextButton:
                    // set tip total amount on pos
                    if (listener != null && totalAmount != null && totalAmount.length() > 0) {
                        // The balance check runs only when CardBalance was present; otherwise the
                        // total goes straight to the listener.
                        if (cardBalance != null && cardBalance.length() > 0) {
                            Double cardBalanceDouble = Double.parseDouble(cardBalance.replaceAll("[^0-9.]", ""));
                            // The tip alone, total minus original: "$11.50" - "10.00" = 1.50. A
                            // tip equal to the card balance is refused as well.
                            Double tipAmountDouble = Double.parseDouble(totalAmount.replaceAll("[^0-9.]", "")) - Double.parseDouble(originalAmount.replaceAll("[^0-9.]", ""));
                            if (cardBalanceDouble <= tipAmountDouble) {
                                AppUtils.showAlertDialog(getActivity(), R.string.title_attention,
                                        getString(R.string.message_exceeds_card_balance) + " " + cardBalance,
                                        0, R.string.button_ok, 0,
                                        R.style.XChargeMobileBaseTheme_AlertDialog_Negative, null);
                            } else {
                                // Strips "$" and grouping commas, so "$1,234.50" reaches the
                                // listener as "1234.50".
                                listener.onAmountConfirmed(totalAmount.replaceAll("[^0-9.]", ""));
                            }
                        } else {
                            listener.onAmountConfirmed(totalAmount.replaceAll("[^0-9.]", ""));
                        }
                    }
                    break;
                case R.id.otherTipButton:
                    // Offers typed tip entry in place of the seek bar; the user's choice comes
                    // back through tipMethodDialogListener.
                    AppUtils.showAlertDialog(getActivity(), R.string.title_other_tip,
                            getString(R.string.message_enter_tip_method),
                            R.string.button_tip_amount,
                            R.string.button_tip_percentage, 0, 0, tipMethodDialogListener);
                    break;
                case R.id.noTipButton:
                    if (listener != null) {
                        listener.onNoTipSelected();
                    }
                    break;
                default:
                    break;
            }
        }
    };

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_tip_screen));
        if (getArguments() != null) {
            originalAmount = getArguments().getString("originalAmount");
        }
        // Read only at creation; the Next button compares against this stored copy.
        cardBalance = TransactionSettings.getResponseValue("CardBalance");

        if (cardBalance != null && cardBalance.length() > 0) {
            AppUtils.showAlertDialog(getActivity(), R.string.title_attention, "Current Card Balance is "
                    + TransactionSettings.getResponseValue("CardBalance"), 0, R.string.button_ok, 0, 0, null);
        }
    }

	/*
     * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tip, container, false);

        // set total amount text view
        totalAmountView = rootView.findViewById(R.id.totalAmountTextView);

        // Starts at 15% of the original, unrounded: 10.01 gives 1.5015, which the currency
        // formatter shows as $1.50. totalAmountView must already be looked up by this point, since
        // updateTipTotal writes to it.
        final Double initialTipAmount = Double.parseDouble(originalAmount) * 15 / 100;
        updateTipTotal(initialTipAmount);

        // set default text and listener for tip percentage edit text
        tipPercentageEditText = rootView.findViewById(R.id.tipPercentageEditText);
        // This default and the "$0.00" below are set before their watchers are attached, so
        // neither triggers a recalculation.
        tipPercentageEditText.setText("15");
        tipPercentageEditText.addTextChangedListener(tipPercentageWatcher);
        tipPercentageEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (!hasFocus) {
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // set default text and listener for tip amount edit text
        tipAmountEditText = rootView.findViewById(R.id.tipAmountEditText);
        tipAmountEditText.setText("$0.00");
        tipAmountEditText.addTextChangedListener(tipAmountWatcher);
        tipAmountEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (!hasFocus) {
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // set listener and default progress for tip amount seek bar
        tipAmountSeekBar = rootView.findViewById(R.id.tipAmountSeekBar);
        tipAmountSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // Set after the listener is attached, so a change to 5 calls onProgressChanged and
        // recomputes the tip at 15%, matching the default percentage text.
        tipAmountSeekBar.setProgress(5);

        tipPercentageLayout = rootView
                .findViewById(R.id.tipPercentageEditTextLinearLayout);
        tipAmountLayout = rootView.findViewById(R.id.tipAmountEditTextLinearLayout);
        tipPercentageSeekBarLayout = rootView
                .findViewById(R.id.tipPercentageSeekBarLinearLayout);

        // Get the button layout and make buttons clickable
        final Button otherTipButton = rootView.findViewById(R.id.otherTipButton);
        otherTipButton.setOnClickListener(buttonClickListener);

        final Button noTipButton = rootView.findViewById(R.id.noTipButton);
        noTipButton.setOnClickListener(buttonClickListener);

        final Button nextButton = rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(buttonClickListener);

        return rootView;
    }

    private DialogInterface.OnClickListener tipMethodDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // BUTTON_NEUTRAL switches to the typed percentage and BUTTON_POSITIVE to the typed
            // dollar amount; each hides the other inputs and the seek bar. The tip is recomputed
            // only when the chosen field was hidden before, so picking the visible one again
            // changes nothing.
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    if (tipAmountLayout.getVisibility() != View.GONE) {
                        tipAmountLayout.setVisibility(View.GONE);
                    }

                    if (tipPercentageSeekBarLayout.getVisibility() != View.GONE) {
                        tipPercentageSeekBarLayout.setVisibility(View.GONE);
                    }

                    if (tipPercentageLayout.getVisibility() == View.GONE) {
                        tipPercentageLayout.setVisibility(View.VISIBLE);

                        int percentageAmount;

                        // Uses the field's digits, or 15 when it has none; with an original of
                        // 20.00 and 18 percent, the tip is round(18 × 20.00 / 100 × 100) / 100 =
                        // 3.60.
                        if (tipPercentageEditText.getText().toString().replaceAll("[^0-9]", "").length() > 0) {
                            percentageAmount = Integer.parseInt(tipPercentageEditText.getText().toString().replaceAll("[^0-9]", ""));
                        } else {
                            percentageAmount = 15;
                        }

                        Double tipAmount = Math.round((Double.valueOf(percentageAmount) * Double
                                .parseDouble(originalAmount) / 100) * 100) / 100.0;

                        updateTipTotal(tipAmount);
                    }

                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    if (tipPercentageLayout.getVisibility() != View.GONE) {
                        tipPercentageLayout.setVisibility(View.GONE);
                    }

                    if (tipPercentageSeekBarLayout.getVisibility() != View.GONE) {
                        tipPercentageSeekBarLayout.setVisibility(View.GONE);
                    }

                    if (tipAmountLayout.getVisibility() == View.GONE) {
                        tipAmountLayout.setVisibility(View.VISIBLE);

                        Double tipAmount;

                        // Reuses the amount field's current value, so "$2.50" gives a tip of 2.50.
                        if (tipAmountEditText.getText().toString().replaceAll("[^0-9.]", "").length() > 0) {
                            tipAmount = Double.parseDouble(tipAmountEditText.getText().toString().replaceAll("[^0-9.]", ""));
                        } else {
                            tipAmount = Double.parseDouble("15");
                        }

                        updateTipTotal(tipAmount);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    private void updateTipTotal(final Double tipAmount) {
        // Total = original + tip, formatted as US currency, so 20.00 + 3.60 gives "$23.60". The
        // result feeds the summary text and is kept in totalAmount for Next, so every tip change
        // must pass through here to keep the two in step.
        Double totalAmountDouble = Double.parseDouble(originalAmount) + tipAmount;
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US);
        totalAmount = currencyFormatter.format(totalAmountDouble);
        totalAmountView.setText(getString(R.string.message_tip_total,
                currencyFormatter.format(Double.parseDouble(originalAmount)),
                currencyFormatter.format(tipAmount), totalAmount));
    }

    private TextWatcher tipPercentageWatcher = new TextWatcher() {

        // Last text before the current edit, restored when the edit pushes the value over 100.
        String previousText = "";

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) {
            int percentageAmount;
            // Only digits count, so empty text means 0%; values over 100 skip the update and are
            // rolled back in afterTextChanged.
            if (s.toString().replaceAll("[^0-9]", "").length() > 0) {
                percentageAmount = Integer.parseInt(s.toString().replaceAll("[^0-9]", ""));
            } else {
                percentageAmount = 0;
            }

            if (percentageAmount <= 100) {
                Double tipAmount = Math.round((Double.valueOf(percentageAmount) * Double
                        .parseDouble(originalAmount) / 100) * 100) / 100.0;

                updateTipTotal(tipAmount);
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {
            previousText = s.toString();
        }

        @Override
        public void afterTextChanged(final Editable s) {
            try {
                int value = Integer.parseInt(s.toString());

                if (value > 100) {
                    // Replacing the text here re-enters the watcher with the earlier value: typing
                    // "150" after "15" restores "15", and onTextChanged then recomputes 15%.
                    s.replace(0, s.length(), previousText);
                }
            } catch (NumberFormatException nfe) {
                // empty or non-numeric text is left as it is
            }
        }
    };

    private TextWatcher tipAmountWatcher = new TextWatcher() {

        // Last text this watcher wrote; comparing against it keeps an unchanged text from being
        // reformatted.
        private String current;

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) {

        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (!s.toString().equals(current)) {
                // The watcher detaches itself while it rewrites the text and re-attaches at the
                // end, so its own setText does not call it again.
                tipAmountEditText.removeTextChangedListener(this);

                // All digits are treated as cents, so typing shifts the value left: "$0.00" plus
                // "5" is "$0.005", digits 0005, giving "$0.05"; a further "0" gives 0050 and
                // "$0.50".
                String cleanString = s.toString().replaceAll("[^0-9]", "");

                double value;
                if (cleanString.length() == 0) {
                    value = Double.parseDouble("0.00");
                } else {
                    value = Double.parseDouble(cleanString);
                }

                NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
                String formatted = numberFormat.format(value / 100);

                current = formatted;
                tipAmountEditText.setText(formatted);
                // Keeps the cursor at the end so the next typed digit is appended.
                tipAmountEditText.setSelection(tipAmountEditText.length());

                // Reads the tip back from the formatted text with "$" and commas dropped:
                // "$1,234.56" gives 1234.56, rounded to cents.
                Double tipAmount = Math.round(Double.valueOf(Double.parseDouble(tipAmountEditText
                        .getText().toString().replaceAll("[^0-9.]", "").length() > 0 ? tipAmountEditText
                        .getText().toString().replaceAll("[^0-9.]", "") : "0")) * 100) / 100.0;

                updateTipTotal(tipAmount);
                tipAmountEditText.addTextChangedListener(this);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // The percentage is progress + 10: progress 5 on 40.00 gives 15%, which is a tip of
            // 6.00.
            Double tipAmount = Math.round((Double.valueOf(progress + 10)
                    * Double.parseDouble(originalAmount) / 100) * 100) / 100.0;

            updateTipTotal(tipAmount);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {

        }
    };

	/*
     * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement TipListener; otherwise attaching throws
            // ClassCastException.
            this.listener = (TipListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

	/*
     * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface TipListener {
        /**
         * Called when user clicks the 'no tip' button.
         */
        void onNoTipSelected();

        /**
         * Called when user confirms the amount with the 'next' button.
         *
         * @param totalAmount the total amount including the tip.
         */
        void onAmountConfirmed(String totalAmount);
    }

}
