package com.telsatia.lib.ws.response;

/**
 * The container for managing a successful service call result.
 */
public abstract class WSResult {

}
