/*
 * Thrown by an endpoint of the replacement server that stands in for the fertilizer management
 * server (tests only) to refuse a request; the server answers with the status code and description.
 */
package com.vallanor.pos.fertilizersale.server;

public class Refused extends Exception {
    public final String statusCode;

    public Refused(String description) {
        this(Answer.FAILED, description);
    }

    public Refused(String statusCode, String description) {
        super(description);
        this.statusCode = statusCode;
    }
}
