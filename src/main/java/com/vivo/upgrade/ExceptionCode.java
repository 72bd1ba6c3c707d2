/*
 * Holds the integer state codes the update flow switches on: 200 to 210 are update results, 400
 * and 500 are server errors, and 1001 means no network.
 */
package com.vivo.upgrade;

/**
 * Server state code.
 */
public class ExceptionCode {
    public final static int MSG_LATEAST_VERSION = 200;

    public final static int FORCE_UPDATE = 201;
    public final static int SUGGEST_UPDATE = 202;

    public final static int SELF_UPDATE = 210;

    public final static int PARAM_ERROR = 400;

    public final static int INTERNAL_SERVER_ERROR = 500;

    public final static int NET_UNCONNECTED = 1001;

}
