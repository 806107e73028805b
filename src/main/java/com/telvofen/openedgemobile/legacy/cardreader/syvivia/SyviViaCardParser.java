/*
 * Builds the encrypted record from the reader's key serial number and encrypted tracks, then takes
 * account, name and expiry from the masked tracks, preferring track 1 and falling back to track 2.
 */
package com.telvofen.openedgemobile.legacy.cardreader.syvivia;

import com.syvivia.mobile.android.scra.SyviViaSCRA;
import com.telvofen.openedgemobile.legacy.cardreader.ReaderInfo;
import com.telvofen.openedgemobile.legacy.gateway.GatewayMessages;

/**
 * Reads a swipe from the audio reader into the ReaderInfo fields, the expiry date as MMYY.
 * Fields that cannot be read stay empty.
 */
public final class SyviViaCardParser extends ReaderInfo {

    public SyviViaCardParser(SyviViaSCRA reader) {
        // Device format, key serial number and the two encrypted tracks, '|' separated like the
        // other readers' records.
        encryptedData = "UDYNAMO-AUDIO|" + reader.getKSN() + "|" + reader.getTrack1() + "|" + reader.getTrack2();

        String track1 = reader.getTrack1Masked();
        String track2 = reader.getTrack2Masked();
        String account = null;
        String yymm = null;
        // split drops trailing empty fields, so "%B<account>^<name>^" yields only two fields and
        // falls through to track 2.
        if (track1.startsWith("%B") && track1.split("\\^").length > 2) {
            // "%B<account>^<name>^<YYMM>..."
            String[] fields = track1.substring(2).split("\\^");
            account = fields[0];
            cardholderName = fields[1].trim();
            yymm = fields[2];
        } else if (track2.indexOf('=') > 1) {
            // ";<account>=<YYMM>..."
            account = track2.substring(1, track2.indexOf('='));
            yymm = track2.substring(track2.indexOf('=') + 1);
        }

        if (account != null && account.length() > 4 && yymm.length() >= 4) {
            // A 16-character account gives twelve X's followed by its last four characters; no
            // more than twenty X's are ever used.
            maskedAcctNum = "XXXXXXXXXXXXXXXXXXXX".substring(0, Math.min(20, account.length() - 4)) + account.substring(account.length() - 4);
            // The first two characters move behind the next two, turning YYMM into MMYY; anything
            // after the fourth is dropped.
            expDate = yymm.substring(2, 4) + yymm.substring(0, 2);
            cardBrand = GatewayMessages.detectCardBrand(account).toString();
        }
    }
}
