/*
 * Stand-in for the BBPOS reader SDK, written from the calls that ParameterSetTask and
 * StartTransactionTask make; not the vendor's code. No device is driven: nothing in the app
 * constructs these tasks.
 */
package com.bbpos.bbdevice001;

import com.bbpos.a.EmvSwipeTypes;

/**
 * Case tables indexed by ordinal (case numbers start at 1, in declaration order) and the check-card
 * mode mapping used by StartTransactionTask.
 */
final class ParameterMapper {
    private static final int[] emvOptionCases = caseNumbers(EmvTerminal.EmvOptionMode.values().length);
    private static final int[] transactionKindCases = caseNumbers(EmvTerminal.TransactionKind.values().length);

    private ParameterMapper() {
    }

    static int[] access$3500() {
        return emvOptionCases;
    }

    static int[] access$3600() {
        return transactionKindCases;
    }

    static Object mapCheckCardMode(EmvTerminal.CheckCardMode mode) {
        return EmvSwipeTypes.CheckCardMode.valueOf(mode.name());
    }

    private static int[] caseNumbers(int count) {
        int[] cases = new int[count];
        for (int i = 0; i < count; i++) {
            cases[i] = i + 1;
        }
        return cases;
    }
}
