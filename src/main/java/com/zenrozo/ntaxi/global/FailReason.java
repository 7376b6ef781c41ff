/*
 * Maps an integer failure code to a string resource id for display. getReason first finds the Fail
 * constant whose code matches, by a linear search over the enum values. It then looks that
 * constant up in the shared static error table, which it refills on every call. Any code without a
 * constant, such as 7 or -1, yields the fail_reason_0 resource.
 */
package com.zenrozo.ntaxi.global;

import com.zenrozo.ntaxi.R;

import java.util.Hashtable;

public class FailReason {
    private enum Fail {
        RIDE_FAILED_UNKNOWN_REASON(0),
        RIDE_FAILED_USER_BLACK_LIST(1),
        RIDE_FAILED_CITY_WITHOUT_PARTNER(2),
        RIDE_FAILED_THERE_ARE_NO_CARS_NEAR_YOU(3);

        private int code;

        private Fail(int code) {
            this.code = code;
        }

        /**
         * Returns null when no constant carries the code, which is why getReason checks f before
         * using it as a table key.
         */
        private static Fail getByCode(int code) {
            for (Fail e : values()) {
                if (e.code() == code)
                    return e;
            }
            return null;
        }

        public int code() {
            return code;
        }
    }

    static Hashtable<Enum, Integer> error = new Hashtable<Enum, Integer>();

    private static void setReasonList() {
        error.put(Fail.RIDE_FAILED_UNKNOWN_REASON, R.string.fail_reason_0);
        error.put(Fail.RIDE_FAILED_USER_BLACK_LIST, R.string.fail_reason_1);
        error.put(Fail.RIDE_FAILED_CITY_WITHOUT_PARTNER, R.string.fail_reason_2);
        error.put(Fail.RIDE_FAILED_THERE_ARE_NO_CARS_NEAR_YOU, R.string.fail_reason_3);
    }

    public static int getReason(int code) {
        // Refilling on every call only overwrites the same four entries, so the table never grows
        // past four.
        setReasonList();
        Fail f = Fail.getByCode(code);
        int message = R.string.fail_reason_0;
        // Hashtable rejects null keys, so unknown codes fall back to the default reason
        return f != null && error.get(f) != null ? error.get(f) : message;
    }
}
