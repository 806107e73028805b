/*
 * Stand-in for the BBPOS reader SDK, written from the calls that ParameterSetTask and
 * StartTransactionTask make; not the vendor's code. No device is driven: nothing in the app
 * constructs these tasks.
 */
package com.bbpos.bbdevice001;

/**
 * One command to the reader: its code, two flag bytes and the TLV payload bytes.
 */
final class CommandMessage {
    CommandMessage(CommandCode code, byte flag1, byte flag2, byte[] payload) {
    }
}
