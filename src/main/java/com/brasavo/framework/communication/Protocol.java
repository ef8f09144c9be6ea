/*
 * Marker interface with no members; ParkingProtocol implements it.
 */
package com.brasavo.framework.communication;

public interface Protocol {
}
