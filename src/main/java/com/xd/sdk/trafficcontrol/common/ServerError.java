/*
 * A checked exception that carries a message and a public integer code set at construction.
 */
package com.xd.sdk.trafficcontrol.common;

public class ServerError extends Exception {
    public int serverCode;

    public ServerError(final String message, final int serverCode) {
        super(message);

        this.serverCode = serverCode;
    }
}
