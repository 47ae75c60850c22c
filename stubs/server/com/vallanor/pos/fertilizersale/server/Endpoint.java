/*
 * One service of the replacement server that stands in for the fertilizer management server
 * (tests only): takes the parsed request and returns the answer XML.
 */
package com.vallanor.pos.fertilizersale.server;

@FunctionalInterface
public interface Endpoint {
    String answer(Request request) throws Exception;
}
