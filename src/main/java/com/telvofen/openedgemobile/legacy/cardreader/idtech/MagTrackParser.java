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
        String track1LengthHex = readChunk(2);	// lengths of the two track data chunks
        String track2LengthHex = readChunk(2);
        readChunk(2);
        readChunk(2);
        readChunk(2);
        // The two length fields are hex byte counts, with two hex characters per byte: "4A" gives
        // 74 bytes, read as 148 characters. A field that is not hex makes parseInt throw out of
        // the constructor.
        int track1Length = Integer.parseInt(track1LengthHex, 16);
        int track2Length = Integer.parseInt(track2LengthHex, 16);
        String track1Hex = readChunk(2*track1Length);
        String track2Hex = readChunk(2*track2Length);
        int encrypted1Length = SecureMagUtil.encryptedLength(track1Length);
        int encrypted2Length = SecureMagUtil.encryptedLength(track2Length);

        // The encrypted blocks follow the clear track data. Their widths come from
        // encryptedLength, not from a field in the scan.
        String encryptedTrack1 = readChunk(2*encrypted1Length);
        String encryptedTrack2 = readChunk(2*encrypted2Length);
        readChunk(20);
        String ksn = readChunk(20);
        readChunk(2);
        readChunk(2);
        String endFlag = readChunk(2);
        
        // parse out the track data
        String track1 = TransactionUtils.hexToString(track1Hex);
        String track2 = TransactionUtils.hexToString(track2Hex);
        
        maskedAcctNum = new String();
        char[] maskChars = {'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X'};
        
        // Track 1 wins when both tracks qualify. Both parsing branches also need the flag read
        // last to be "03".
        if (encrypted1Length > 60 && endFlag.equals("03")) { // first track present
            
         // stick on trackdata as last three sections
            hidRecord = "SECUREMAG-HID|"+ksn+"|"+encryptedTrack1+"|"+encryptedTrack2;
            
            LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsing with track 1",LogLevel.Debug);
            
            int firstCaret = track1.indexOf('^');
            int lastCaret = track1.lastIndexOf('^');
            // Keeps the four digits before the first '^' and pads the rest with 'X'. For
            // "%B4111111111111111^..." firstCaret is 18, giving 12 X's plus "1111". firstCaret
            // must be 6 to 22, or copyValueOf throws.
            maskedAcctNum = String.copyValueOf(maskChars, 0, firstCaret - 6);
            maskedAcctNum = maskedAcctNum.concat(track1.substring(firstCaret - 4, firstCaret));
            
            LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsed MaskedAcctNum: "+maskedAcctNum,LogLevel.Debug);
            
            // The four characters after the last '^' are taken as YYMM and swapped to MMYY, so
            // "2512" becomes "1225".
            expDate = track1.substring(lastCaret + 3, lastCaret + 5)
                    .concat(track1.substring(lastCaret + 1,lastCaret + 3));
            
            LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsed ExpDate: "+expDate,LogLevel.Debug);
            
            cardBrand = GatewayMessages.detectCardBrand(track1.substring(2, 6)).toString();

            LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsed CardBrand: "+cardBrand,LogLevel.Debug);
            
            //Check if the card holder name exists in the track.
            if(firstCaret != lastCaret) {
                // This runs only with at least two '^'. With a single '^' both positions match and
                // the name stays empty.
                cardHolderName = track1.substring(firstCaret+1, lastCaret);
                
                LogWriter.logWithLevel(this.getClass().getSimpleName(), "Parsed CardHolderName: "+cardHolderName,LogLevel.Debug);
            }
            
        }
        // track2 if present
        else if (encrypted2Length > 16  && endFlag.equals("03")) { 
         
            hidRecord = "SECUREMAG-HID|"+ksn+"|"+encryptedTrack1+"|"+encryptedTrack2;
            
            int separator = track2.lastIndexOf('=');
            if(separator != -1) {
                // Same masking as track 1 with a one-character prefix: for
                // ";4111111111111111=2512" separator is 17, giving 12 X's plus "1111".
                maskedAcctNum = String.copyValueOf(maskChars, 0, separator - 5);
                maskedAcctNum = maskedAcctNum.concat(track2.substring(separator - 4, separator));

                expDate = track2.substring(separator + 3, separator + 5)
                    .concat(track2.substring(separator + 1,separator + 3));

                cardBrand = GatewayMessages.detectCardBrand(track2.substring(1, 5)).toString();
            }
            else {
                // some other track2 format
                maskedAcctNum = String.copyValueOf(maskChars, 0, 16);
                expDate = "0000";
                cardBrand = GatewayMessages.CardBrand.UNKNOWN.toString();
            }
            
        }
        // other track formats
        else {
            
            // Every branch builds the same HID record, so it is set even when no track could be
            // parsed.
            hidRecord = "SECUREMAG-HID|"+ksn+"|"+encryptedTrack1+"|"+encryptedTrack2;
            
            maskedAcctNum = String.copyValueOf(maskChars, 0, 16);
            expDate = "0000";
            cardBrand = GatewayMessages.CardBrand.UNKNOWN.toString();
        }
    }
                                        
    // reads number of characters requested and returns the read chunk.
    private String readChunk(int count) {
        String chunk = new String();
        
        try {
            chunk = rawData.substring(0, count);
            rawData = rawData.substring(count, rawData.length());
        }
        catch (Exception e) { 
            chunk = "00";
        } 
        return chunk;
    }
    
}
