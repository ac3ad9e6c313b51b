package com.raldevik.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTrace {
    private StackTrace() {
    }

    /** Returns the stack trace as printStackTrace would print it. */
    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        t.printStackTrace(pw);
        pw.flush();
        return out.toString();
    }
}
