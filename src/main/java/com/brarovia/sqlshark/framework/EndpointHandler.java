package com.brarovia.sqlshark.framework;

/**
 * Receives discovered endpoints.
 */
public interface EndpointHandler {
    /**
     * Receives one discovered endpoint as its address string and port number.
     */
    void handleEndpoint(String ip, int port);
}
