/*
 * Holds one shared string constant for the TCP connection handler.
 */
package com.brasavo.framework.communication.tcp;

/**
 * TcpConnection Constants
 *
 */
public class TcpConnConstants {
	
	public static final String TCPCONNECTIOHANLER = "BRASAVO_TCPCONNECTIOHANLER";
	
}
