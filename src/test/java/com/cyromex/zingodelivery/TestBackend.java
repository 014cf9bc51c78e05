/*
 * One backend replacement for the whole test run, pointed at by the app's settings before any of
 * its API classes reads them; each test starts from the seed again.
 */
package com.cyromex.zingodelivery;

import localbackend.LocalBackend;

public final class TestBackend {
    private static LocalBackend backend;

    private TestBackend() {}

    public static synchronized LocalBackend fresh() {
        if (backend == null) {
            System.setProperty("localbackend.start", "10:00");
            backend = LocalBackend.start(0);
            System.setProperty("driver.api.base", backend.baseUrl());
            System.setProperty("driver.update.manifest", backend.manifestUrl());
        }
        backend.reset();
        return backend;
    }
}
