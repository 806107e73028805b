/*
 * Binds a list of GatewayResponse transactions to item_history rows, one row per entry. getView
 * inflates a row once, caches its five child views in an ItemViewHolder stored as the view's tag,
 * and on each call refills them from the transaction at that index. Each row shows a short date, a
 * card brand image, the last four account characters, the trimmed transaction type and the card
 * detail text. CreditVoid and CreditReturn rows are drawn in red and every other type in grey.
 */
package com.telvofen.openedgemobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.model.GatewayResponse;
import com.telvofen.openedgemobile.model.ItemViewHolder;
import com.telvofen.openedgemobile.util.TransactionHistoryListener;
import com.telvofen.openedgemobile.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class TransactionHistoryAdapter extends ArrayAdapter<GatewayResponse> {
    protected final int layoutResId;
    protected final LayoutInflater inflater;
    /**
     * getView reads rows from this list directly by index rather than through getItem.
     */
    protected final ArrayList<GatewayResponse> transactions;
    protected TransactionHistoryListener listener;

    public TransactionHistoryAdapter(Context ctx, ArrayList<GatewayResponse> data) {
        super(ctx, R.layout.item_history, data);
        layoutResId = R.layout.item_history;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        transactions = data;
        // listener stays null unless the hosting context implements TransactionHistoryListener.
        if(ctx instanceof TransactionHistoryListener) {
            listener = (TransactionHistoryListener) ctx;
        }
    }
    @Override
    public final View getView(final int index, final View convert, final ViewGroup parent) {
        final ItemViewHolder item;
        View layoutView = convert;
        // A recycled row carries its holder as the tag, so findViewById runs only for freshly
        // inflated rows.
        if (layoutView == null) {
            layoutView = inflater.inflate(layoutResId, parent, false);
            item = new ItemViewHolder();
            if (layoutView != null) {
                item.titleText = (TextView) layoutView.findViewById(R.id.transactionDateTextView);
                item.valueText = (TextView) layoutView.findViewById(R.id.cardNumberTextView);
                item.labelText = (TextView) layoutView.findViewById(R.id.transactionAmountTextView);
                item.detailText = (TextView) layoutView.findViewById(R.id.transactionTypeTextView);
                item.logoImage = (ImageView) layoutView.findViewById(R.id.cardBrandImageView);
                layoutView.setTag(item);
            }
        }
        else {
            item = (ItemViewHolder) layoutView.getTag();
        }
        final GatewayResponse transaction = transactions.get(index);
        final String accountNumber = transaction.getValue(GatewayResponse.accountNumberKey);
        // Parses the stored date as month-day-four-digit-year with dashes and rewrites it as
        // month/day/two-digit-year with slashes; both format objects are built anew on every bind.
        item.titleText.setText(new SimpleDateFormat("MM/dd/yy").format(AppUtils.parseDate(transaction.getValue(GatewayResponse.dateKey), "MM-dd-yyyy")));
        AppUtils.setCardTypeImage(transaction.getValue(GatewayResponse.cardBrandKey), item.logoImage, getContext());
        // Keeps only the last four characters of the account number, e.g. 123456789 gives 6789; a
        // value shorter than four characters makes subSequence throw.
        item.valueText.setText(transaction.getValue(GatewayResponse.accountNumberKey).subSequence(accountNumber.length() - 4, accountNumber.length()));
        // Removes both resource strings wherever they occur in the transaction type, leaving the
        // remaining text for the row.
        item.detailText.setText(transaction.getValue(GatewayResponse.transactionTypeKey).replace(getContext().getString(R.string.credit_transaction_pre_identifier), "").replace(getContext().getString(R.string.transaction_post_identifier), ""));
        // contentEquals is an exact, case-sensitive match, so only the type CreditReturn gets its
        // card detail wrapped in parentheses.
        if (!transaction.getValue(GatewayResponse.transactionTypeKey).contentEquals("CreditReturn")) {
            item.labelText.setText(transaction.getValue(GatewayResponse.cardDetailKey));
        }
        else {
            item.labelText.setText("(" + transaction.getValue(GatewayResponse.cardDetailKey) + ")");
        }
        // Colours are set in both branches because rows are recycled: a grey row reused for a void
        // or return must turn red, and a red row reused for any other type must go back to grey.
        if (transaction.getValue(GatewayResponse.transactionTypeKey).contentEquals("CreditVoid") || transaction.getValue(GatewayResponse.transactionTypeKey).contentEquals("CreditReturn")) {
            item.labelText.setTextColor(Color.RED);
            item.valueText.setTextColor(Color.RED);
            item.titleText.setTextColor(Color.RED);
            item.detailText.setTextColor(Color.RED);
        }
        else {
            item.labelText.setTextColor(getContext().getResources().getColor(R.color.text_grey));
            item.valueText.setTextColor(getContext().getResources().getColor(R.color.text_grey));
            item.titleText.setTextColor(getContext().getResources().getColor(R.color.text_grey));
            item.detailText.setTextColor(getContext().getResources().getColor(R.color.text_grey));
        }
        return layoutView;
    }
}
