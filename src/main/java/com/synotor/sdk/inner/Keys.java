/*
 * Holds fixed string constants in three enums, RECORDING, LOGZ and GEN. Each constant keeps the
 * string given in its declaration and returns it from getValue(), so callers get that string
 * rather than the constant's name().
 */
package com.synotor.sdk.inner;

public class Keys {
    public enum RECORDING{
        FILE_NAME("com.synotor.sdk.record"),
        VAR_CAPTURE_DATA("synotor.capture.uri");

        private final String value;
        RECORDING(String value) {
            this.value = value;
        }
        public String getValue() {return value;}
    }

    /**
     * Each enum mixes FILE_NAME constants and VAR constants, and every string in the class is
     * distinct.
     */
    public enum LOGZ{
        FILE_NAME_DATA("com.synotor.sdk.logz.data"),
        FILE_NAME_LOGS("com.synotor.sdk.logz.logs"),
        VAR_LOGZ_SIZE("synotor.logs.size"),
        VAR_LOGZ_SESSION("synotor.logs.session");

        private final String value;
        LOGZ(String value) {
            this.value = value;
        }
        public String getValue() {return value;}
    }

    public enum GEN{
        FILE_NAME("com.synotor.sdk.gen"),
        VAR_STARTING_TIME("synotor.starting"),
        VAR_SYSTEM_INFO("synotor.system.info");

        private final String value;
        GEN(String value) {
            this.value = value;
        }
        public String getValue() {return value;}
    }
}
