package com.brarovia.sqlshark.framework;

/**
 * Responsible for emitting a stop signal when there is no more data from the source
 */
final class SourceMonitor implements Runnable {
    private CaptureFramework engine;
    SourceMonitor(CaptureFramework engine) {
        this.engine = engine;
    }
    public final void run() {
        engine.initThread();
        while (!engine.stopping) {
            // True means the source has no more data. Under the lock, the stop is signalled only
            // if no stop was already requested.
            if (engine.networkInterface.dispatchPackets(engine.captureQueue)) {
                synchronized(engine.networkInterface) {
                    if (!engine.stopRequested) engine.signalStop(true);
                }
                return;
            }
        }
    }
}
