/*
 * Card fields read from a reader, each starting as an empty string rather than null.
 */
package com.telvofen.openedgemobile.legacy.cardreader;

public abstract class ReaderInfo {

	public String encryptedData = new String();
	public String maskedAcctNum = new String();
	public String expDate = new String();
	public String cardBrand = new String();
	public String cardholderName = new String();

}
