package com.telvofen.openedgemobile.legacy.cardreader.idtech;

import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayMessages;

/**************************************************************************************

 This class parses a SecureMag card scan into its HID record and the
 masked track data.
 
 **************************************************************************************/
public final class MagTrackParser {
    /**
     * Unread remainder of the scan as hex text. Each readChunk call removes characters from its
     * front, so the reads in the constructor must keep this order and these widths.
     */
    private String rawData = new String();
    
    String hidRecord = new String(); // SecureMag HID record built from the scan
    
    // parsed data
    String maskedAcctNum = new String();
    String expDate = new String();
    String cardBrand = new String();
    String cardHolderName = new String();

    //*********************************************************************
    public MagTrackParser(String rawData){
        this.rawData = rawData;
        
        // skip the leading header fields
        readChunk(2);
        readChunk(2);
        readChunk(2);
        readChunk(2);
        readChunk(2);
        String hexNum1 = readChunk(2);	// lengths of the two track data chunks
        String hexNum2 = readChunk(2);
        readChunk(2);
        readChunk(2);
        readChunk(2);
        // The two length fields are hex byte counts, with two hex characters per byte: "4A" gives
        // 74 bytes, read as 148 characters. A field that is not hex makes parseInt throw out of
        // the constructor.
        int intNum1 = Integer.parseInt(hexNum1, 16);
        int intNum2 = Integer.parseInt(hexNum2, 16);
        String trackData = readChunk(2*intNum1);
        String trackData2 = readChunk(2*intNum2);
        int tnum1 = SecureMagUtil.encryptedLength(intNum1);
        int tnum2 = SecureMagUtil.encryptedLength(intNum2);

        // The encrypted blocks follow the clear track data. Their widths come from
        // encryptedLength, not from a field in the scan.
        String t1 = readChunk(2*tnum1);
        String t2 = readChunk(2*tnum2);
        readChunk(20);
        String badge = readChunk(20);
        readChunk(2);
        readChunk(2);
        String what = readChunk(2);
        
        // parse out the track data
        String track1 = TransactionUtils.hexToString(trackData);
        String track2 = TransactionUtils.hexToString(trackData2);
        
        maskedAcctNum = new String();
        char[] asterisks = {'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X'};
        
        // Track 1 wins when both tracks qualify. Both parsing branches also need the flag read
        // last to be "03".
        if (tnum1 > 60 && what.equals("03")) { // first track present
            
         // stick on trackdata as last three sections
            hidRecord = "SECUREMAG-HID|"+badge+"|"+t1+"|"+t2;
            
            LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsing with track 1",LogLevel.Debug);
            
            int aPos = track1.indexOf('^');
            int sPos = track1.lastIndexOf('^');
            // Keeps the four digits before the first '^' and pads the rest with 'X'. For
            // "%B4111111111111111^..." aPos is 18, giving 12 X's plus "1111". aPos must be 6 to
            // 22, or copyValueOf throws.
            maskedAcctNum = String.copyValueOf(asterisks, 0, aPos - 6);
            maskedAcctNum = maskedAcctNum.concat(track1.substring(aPos - 4, aPos));
            
            LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsed MaskedAcctNum: "+maskedAcctNum,LogLevel.Debug);
            
            // The four characters after the last '^' are taken as YYMM and swapped to MMYY, so
            // "2512" becomes "1225".
            expDate = track1.substring(sPos + 3, sPos + 5)
                    .concat(track1.substring(sPos + 1,sPos + 3));
            
            LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsed ExpDate: "+expDate,LogLevel.Debug);
            
            cardBrand = GatewayMessages.detectCardBrand(track1.substring(2, 6)).toString();

            LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsed CardBrand: "+cardBrand,LogLevel.Debug);
            
            //Check if the card holder name exists in the track.
            if(aPos != sPos) {
                // This runs only with at least two '^'. With a single '^' both positions match and
                // the name stays empty.
                cardHolderName = track1.substring(aPos+1, sPos);
                
                LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsed CardHolderName: "+cardHolderName,LogLevel.Debug);
            }
            
        }
        // track2 if present
        else if (tnum2 > 16  && what.equals("03")) { 
         
            hidRecord = "SECUREMAG-HID|"+badge+"|"+t1+"|"+t2;
            
            int nPos = track2.lastIndexOf('=');
            if(nPos != -1) {
                // Same masking as track 1 with a one-character prefix: for
                // ";4111111111111111=2512" nPos is 17, giving 12 X's plus "1111".
                maskedAcctNum = String.copyValueOf(asterisks, 0, nPos - 5);
                maskedAcctNum = maskedAcctNum.concat(track2.substring(nPos - 4, nPos));

                expDate = track2.substring(nPos + 3, nPos + 5)
                    .concat(track2.substring(nPos + 1,nPos + 3));

                cardBrand = GatewayMessages.detectCardBrand(track2.substring(1, 5)).toString();
            }
            else {
                // some other track2 format
                maskedAcctNum = String.copyValueOf(asterisks, 0, 16);
                expDate = "0000";
                cardBrand = GatewayMessages.CardBrand.UNKNOWN.toString();
            }
            
        }
        // other track formats
        else {
            
            // Every branch builds the same HID record, so it is set even when no track could be
            // parsed.
            hidRecord = "SECUREMAG-HID|"+badge+"|"+t1+"|"+t2;
            
            maskedAcctNum = String.copyValueOf(asterisks, 0, 16);
            expDate = "0000";
            cardBrand = GatewayMessages.CardBrand.UNKNOWN.toString();
        }
    }
                                        
    // reads number of characters requested and returns the read chunk.
    private String readChunk(int cC) {
        String d = new String();
        
        try {
            d = rawData.substring(0, cC);
            rawData = rawData.substring(cC, rawData.length());
        }
        catch (Exception e) { 
            d = "00";
        } 
        return d;
    }
    
}
