package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar runtime that Android's build adds to the app: it only prints the
 * stack trace.
 */
public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
