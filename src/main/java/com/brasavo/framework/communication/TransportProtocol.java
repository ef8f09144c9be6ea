/*
 * Enumerates four transport kinds: TCP, UDP, CAN and SERIAL.
 */
package com.brasavo.framework.communication;

/**
 * 传输层协议
 */
public enum TransportProtocol {
	TCP,
	UDP,
	CAN,
	SERIAL
}
