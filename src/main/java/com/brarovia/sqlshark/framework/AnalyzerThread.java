/*
 * Loops until the engine's stopping flag is set, taking each reassembled packet from the engine's
 * analyzer queue. It hands the packet to the analyzer registered for its database server type and
 * writes every returned TaskInfo to every record sink in list order. An interrupt during take is
 * logged and the loop continues.
 */
package com.brarovia.sqlshark.framework;

import java.util.List;
import java.util.logging.Logger;

/**
 * Orchestrates TCP packet processing by multiple analyzers
 */
final class AnalyzerThread implements Runnable {
    private CaptureFramework engine;
    AnalyzerThread(CaptureFramework engine) {
        this.engine = engine;
    }
    public final void run() {
        engine.initThread();
        while (!engine.stopping) {
            try {
                CapturedPacket cp = engine.analyzerQueue.take();
                Analyzer analyzer = CaptureFramework.analyzers.get(cp.getDbServerType());
                List l = analyzer.analyze(cp);
                // Holding the recordSinks lock keeps the sink list from changing while one
                // packet's records are written to all sinks.
                synchronized (CaptureFramework.recordSinks) {
                    for (int k=0;k<CaptureFramework.recordSinks.size();k++) {
                        RecordSink db = CaptureFramework.recordSinks.get(k);
                        for (int i=0;i<l.size();i++) {
                            db.write((TaskInfo) l.get(i));
                        }
                    }
                }
                // The returned list is cleared only after every sink has written its records.
                l.clear();
            } catch(InterruptedException e) {
                Logger.getLogger("com.brarovia.sqlshark").info("AnalyzerThread: run encountered interrupted exception in analyzerQueue.take...");
            }        
        }
    }
}
