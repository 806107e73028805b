package com.telvofen.openedgemobile.emv.handler.defaults;

/**
 * Transaction handler with no behaviour of its own.
 */
public final class DefaultTransactionHandler extends SimpleTransactionHandler {

}
