package com.vivo.upgrade.net;

/**
 * Result of one NetConnectClient request: the status code described on NetConnectClient, the HTTP
 * code for status 205 and the body for status 300.
 */
public interface NetConnectResponse {
    void response(NetConnectClient connect, int connStatus, int httpCode, String data);
}
