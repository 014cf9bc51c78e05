/*
 * Shared key names: Params holds the request form fields and intent extras that the screens and
 * the push runtime send and read (request_id, status).
 */
package com.cyromex.zingodelivery.Common;

public final class CONST {
    private CONST() {
    }

    public static final class Params {
        public static final String request_id = "request_id";
        public static final String status = "status";

        private Params() {
        }
    }
}
