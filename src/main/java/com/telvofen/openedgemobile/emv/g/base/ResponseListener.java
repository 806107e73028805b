/*
 * Callback that receives the EmvTransactionFields of a gateway response.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.EmvTransactionFields;

public interface ResponseListener {

    public void onResponse(EmvTransactionFields response);

}
