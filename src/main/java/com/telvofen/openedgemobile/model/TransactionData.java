package com.telvofen.openedgemobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Batch totals and identifiers passed between components as a Parcel. Counts and amounts are kept
 * as text.
 */
public final class TransactionData implements Parcelable {
    public String trackingId = "";
    public String transactionId = "";
    public Double amount = 0.0d;
    public String dcReturnsCount = "";
    public String ccSalesCount = "";
    public String ccReturnsCount = "";
    public String ccSalesAmount = "";
    public String ccReturnsAmount = "";
    public String batchCount = "";
    public String batchAmount = "";
    public String batchNum = "";

    public TransactionData() {
        amount = 0.0d;
    }

    public TransactionData(Parcel source) {
        // The array length must equal the ten strings writeToParcel writes. Fields map by
        // position, so both orders must change together.
        String[] temp = new String[10];
        source.readStringArray(temp);
        trackingId = temp[0];
        transactionId = temp[1];
        batchNum = temp[2];
        batchAmount = temp[3];
        batchCount = temp[4];
        ccSalesAmount = temp[5];
        ccReturnsAmount = temp[6];
        ccSalesCount = temp[7];
        ccReturnsCount = temp[8];
        dcReturnsCount = temp[9];
        amount = source.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout that the Parcel constructor reads back, with amount
        // written last.
        dest.writeStringArray(new String[]{
                trackingId, transactionId, batchNum,
                batchAmount, batchCount, ccSalesAmount,
                ccReturnsAmount, ccSalesCount, ccReturnsCount, dcReturnsCount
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
