package com.telvofen.openedgemobile.legacy.cardreader;

/**
 * Fields start as empty strings rather than null.
 */
public abstract class ReaderInfo {

	public String data = new String();
	public String buffer= new String();
	public String tag = new String();
	public String digest = new String();
	public String extra = new String();

}
