/*
 * Loops until the engine stops, taking raw TCP segments from the capture queue and reassembling
 * them with the engine's shared ack and stream maps. Segments with a payload are tagged with a
 * database server type, a client key and a flow key. The tags come from the engine's idsByHash and
 * namesByHash maps, keyed by the hashCode of a "host:port" string. The source endpoint is tried
 * first and the destination only if the source has no entry. A segment is put on the analyzer
 * queue only when its server type has a registered analyzer; others are dropped.
 */
package com.brarovia.sqlshark.framework;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Reads Captured TCP segments and helps reassemble them to be passed to analyzers
 */
final class CaptureConsumer implements Runnable {
    private CaptureFramework engine;
    CaptureConsumer(CaptureFramework engine) {
        this.engine = engine;
    }
    
    public final void run() {
        engine.initThread();
        while(!engine.stopping) {
            try {
                TcpSegment tcpSegment = engine.captureQueue.take();

                // reassemble returns null while a segment cannot yet be passed on, so the loop
                // moves to the next one. On IOException the warning is logged and processing goes
                // on with the segment as taken from the queue, because the assignment did not
                // happen.
                try { if ((tcpSegment = tcpSegment.reassemble(engine.ackMap, engine.streamMapWindow, engine.streamMapSegments)) == null) continue; } 
                catch(IOException ee) { Logger.getLogger("com.brarovia.sqlshark").warning("captureThreadConsumer: validateAndPost2 encountered exception " + ee.getMessage());}
                
                if (tcpSegment.isPayloadSet()) {
                    Integer dbServerType = null;

                    synchronized(engine.idsByHash) {
                        dbServerType = engine.idsByHash.get((tcpSegment.getSrcHost() + ":" + tcpSegment.getSrcPort()).hashCode());
                        dbServerType = (dbServerType == null) ? engine.idsByHash.get((tcpSegment.getDestHost() + ":" + tcpSegment.getDestPort()).hashCode()) : dbServerType;
                    }

                    synchronized(engine.namesByHash) {
                        String clientKey = engine.namesByHash.get((tcpSegment.getSrcHost() + ":" + tcpSegment.getSrcPort()).hashCode());
                        clientKey = (clientKey == null) ? engine.namesByHash.get((tcpSegment.getDestHost() + ":" + tcpSegment.getDestPort()).hashCode()) : clientKey;
                        tcpSegment.setClientKey(clientKey);
                    }
                    
                    
                    // Segments whose endpoints match no map entry, or map to a type with no
                    // registered analyzer, are dropped silently here.
                    if ((dbServerType != null) && (CaptureFramework.analyzers.containsKey(dbServerType))) {
                        tcpSegment.setDbServerType(dbServerType.intValue());
                        
                        //TODO: really confirm the flowkey is set...
                        if (engine.idsByHash.containsKey((tcpSegment.getSrcHost() + ":" + tcpSegment.getSrcPort()).hashCode()))
                            tcpSegment.setFlowKey(tcpSegment.getSrcHost() + ":" + tcpSegment.getSrcPort());
                        else
                            tcpSegment.setFlowKey(tcpSegment.getDestHost() + ":" + tcpSegment.getDestPort());
                        engine.analyzerQueue.put(tcpSegment);
                    }
                } else {
                    Logger.getLogger("com.brarovia.sqlshark").finest("Invalid Packet !!! ... skipping byteBuffer is " + tcpSegment.getData());
                }
            } catch(InterruptedException ie) {Logger.getLogger("com.brarovia.sqlshark").info("captureThreadConsumer: run encountered interrupted exception in captureQueue.take..."); }
        }
    }
}
