/*
 * Writes the ten string fields as one array followed by the amount as a double, and the Parcel
 * constructor reads them back in that same order.
 */
package com.telvofen.openedgemobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The sale form's entries (customer, billing address, invoice, description and terminal) passed
 * between components as a Parcel.
 */
public final class TransactionData implements Parcelable {
    public String customerName = "";
    public String customerPhone = "";
    public Double amount = 0.0d;
    public String customerEmail = "";
    public String description = "";
    public String terminalName = "";
    public String billingPostalCode = "";
    public String invoiceNumber = "";
    public String billingState = "";
    public String billingCity = "";
    public String billingAddress = "";

    /**
     * Fields already default to empty strings; only the amount is reset here to zero.
     */
    public TransactionData() {
        amount = 0.0d;
    }

    public TransactionData(Parcel source) {
        // Length must equal the ten entries written, since readStringArray rejects an array whose
        // size differs from the parcelled one.
        String[] temp = new String[10];
        source.readStringArray(temp);
        customerName = temp[0];
        customerPhone = temp[1];
        billingAddress = temp[2];
        billingCity = temp[3];
        billingState = temp[4];
        billingPostalCode = temp[5];
        invoiceNumber = temp[6];
        description = temp[7];
        terminalName = temp[8];
        customerEmail = temp[9];
        // Read after the array because writeToParcel writes the amount last.
        amount = source.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Index order here must match the assignments in the Parcel constructor; for example,
        // customerEmail sits at index 9 in both.
        dest.writeStringArray(new String[]{
                customerName, customerPhone, billingAddress,
                billingCity, billingState, billingPostalCode,
                invoiceNumber, description, terminalName, customerEmail
        });
        dest.writeDouble(amount);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new TransactionData(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new TransactionData[size];
        }
    };
}
