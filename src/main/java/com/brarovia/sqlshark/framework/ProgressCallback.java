package com.brarovia.sqlshark.framework;

/**
 * Receives the start-up progress.
 */
public interface ProgressCallback {
    /**
     * Receives one progress message and the percentage it adds.
     */
    void onProgress(String message, int percent);
}
