/*
 * Capture request identical to CaptureTransaction, adding no fields or behavior.
 */
package com.telvofen.openedgemobile.emv.g.base;

public class CaptureOnly extends CaptureTransaction {
    public CaptureOnly() {
    }
}
