/*
 * Hands out java.util.logging loggers by name through Logger.getLogger.
 */
package com.raldevik.util.tracelogging;

import java.util.logging.Logger;

public final class APLogManager {
    private APLogManager() {
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
