/*
 * Operation states sent by name in the "state" field of "passenger/Sms".
 */
package com.technorides.common.trip;

public enum TypeOperation { INTRANSACTION, HOLDINGUSER }
