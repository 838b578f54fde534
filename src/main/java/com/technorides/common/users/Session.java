/*
 * Holds the session token that opens the socket and goes into each passenger ping.
 */
package com.technorides.common.users;

public class Session {
    public String token;
}
