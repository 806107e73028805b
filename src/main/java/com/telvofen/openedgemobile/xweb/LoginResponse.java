/*
 * Plain holder of a user's per-terminal settings as strings; every field is public, mutable and
 * null until filled, with no parsing here.
 */
package com.telvofen.openedgemobile.xweb;

/**
 * Per-terminal settings of a user, as the local database keeps them (DatabaseHelper.loadTerminalSettings).
 */
public class LoginResponse {
    public String id;
    public String userName;
    public String defaultTerminal;
    public String enableTerminal;
    public String terminalName;
    public String receiptHeader;
    public String receiptFooter;
    public String showSignature;
    public String promptSignature;
    public String partialApproval;
    public String promptTerminal;
}
