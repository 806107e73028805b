package com.telvofen.openedgemobile.util;

/**
 * Implemented by a screen hosting a TransactionHistoryAdapter, which then keeps it as its listener.
 * Declares no members.
 */

public interface TransactionHistoryListener {}
