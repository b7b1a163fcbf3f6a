/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.telsatia.lib.ws.response;

public class WSResponse {

}
