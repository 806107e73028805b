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
    final CommandCode code;
    final byte flag1;
    final byte flag2;
    final byte[] payload;

    CommandMessage(CommandCode code, byte flag1, byte flag2, byte[] payload) {
        this.code = code;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.payload = payload;
    }
}
