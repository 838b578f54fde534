/*
 * Kinds of short message the passenger sends, by name, in "passenger/Sms" messages.
 */
package com.technorides.common.trip;

public enum SmsType { OK, WAIT, ON_MY_WAY, WAITING }
