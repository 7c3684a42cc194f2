/*
 * Handles an uncaught exception on the threads it is installed on. It logs the thread and the
 * exception at SEVERE, then calls terminate on the capture engine, so a single failing worker
 * shuts the whole framework down.
 */
package com.brarovia.sqlshark.framework;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Intercepts termination due to uncaught exceptions and initiates a clean up
 */
final class TerminationHandler implements Thread.UncaughtExceptionHandler {
    private CaptureFramework engine;
    TerminationHandler(CaptureFramework cd) {
        this.engine = cd;
    }
    public final void uncaughtException(Thread thr, Throwable ex) {
        Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Uncaught Exception and hence termination occured in "+thr.toString(), ex);
        Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Terminating Framework.");
        engine.terminate();
    }
}
