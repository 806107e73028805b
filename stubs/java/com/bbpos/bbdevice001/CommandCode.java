/*
 * Stand-in for the BBPOS reader SDK, written from the calls that ParameterSetTask and
 * StartTransactionTask make; not the vendor's code. No device is driven: nothing in the app
 * constructs these tasks.
 */
package com.bbpos.bbdevice001;

enum CommandCode {
    START_TRANSACTION
}
