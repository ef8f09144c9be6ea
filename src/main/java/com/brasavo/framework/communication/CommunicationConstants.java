/*
 * Collects shared constants as plain static finals. The CXT_ strings are keys for send and receive
 * settings such as ack, encryption, attempt count, ack timeout, target address and id fields. The
 * CONFIG_ strings name properties for listening ports, a group address, the server host and server
 * ports. The DEFAULT_ and PC_ values pair by name with some of those properties. Nothing here
 * reads configuration; other code decides which key goes with which value.
 */
package com.brasavo.framework.communication;

public class CommunicationConstants {
	public static final String CXT_SEND_CALLBACK_HANDLER = "send.callback.handler";
	public static final String CXT_SEND_NEED_ACK = "send.need.ack";
	public static final String CXT_SEND_NEED_ENCRYPT = "send.need.encrypt";
	public static final String CXT_SEND_ATTEMPT_TIMES = "send.attempt.times";
	public static final String CXT_SEND_WAIT_ACK_TIMEOUT = "send.wait.ack.timeout";
	public static final String CXT_SEND_TARGET_ADDRESS = "send.target.address";
	public static final String CXT_SEND_ID = "send.id";
	public static final String CXT_SEND_ID_HEAD = "send.id.head";
	public static final String CXT_SEND_ID_TAG = "send.id.tag";
	public static final String CXT_SEND_ID_DIR = "send.id.dir";
	public static final String CXT_SEND_ACK_KEY = "send.ack.key";
	public static final String CXT_SEND_DIRECT_PRIORITY = "send.direct.priority";
	public static final String CXT_SEND_SEQUENCE = "send.packet.sequence";
	public static final String CXT_RECEIVE_SOURCE_ADDRESS = "receive.source.address";
	public static final String CXT_RECEIVE_RQUEST_ID = "receive.request.id";

	/**
	 * The three numbered accept-port keys are separate strings from accept.udp.port in
	 * CONFIG_UDP_INET_PORT, so setting one property does not set the others.
	 */
	public static final String CONFIG_UDP_CONTROLLER_PORT = "accept.udp.port1";
	public static final String CONFIG_UDP_CONTROLLER_MUTI_PORT = "accept.udp.port2";
	public static final String CONFIG_UDP_PC_PORT = "accept.udp.port3";
	public static final String CONFIG_UDP_CONTROLLER_GROUP_ADDRESS = "accept.group.address";
	public static final String CONFIG_WEBSERVICE_PUBLISH_PORT = "webservice.publish.port";
	
	/**
	 * Each DEFAULT_ port pairs by name with a CONFIG_ key, except the send-to-controller port,
	 * which has no CONFIG_ key in this class.
	 */
	public static final int DEFAULT_WEBSERVICE_PUBLISH_PORT = 8972;
	public static final int DEFAULT_SENDTO_CONTROLLER_PORT = 3271;
	public static final int DEFAULT_UDP_CONTROLLER_PORT = 3275;
	public static final int DEFAULT_UDP_CONTROLLER_MUTI_PORT = 3276;
	public static final int DEFAULT_UDP_PC_PORT = 3277;
	/**
	 * Holds the same group address string as PC_ACCEPT_DP706_GROUPADDRESS, while the PC send group
	 * address is a different string.
	 */
	public static final String DEFAULT_UDP_SERVICE_MUTI_INET_ADDRESS = "224.211.6.28";
	
	public static final String CONFIG_UDP_INET_PORT = "accept.udp.port";
	public static final String NAME_UDP_CONTROLLER_HANDLE = "UDP_Controller_Handle";
	public static final String NAME_UDP_PC_HANDLE = "UDP_PC_Handle";
	
	public static final String CONFIG_ACCEPT_TCP_PORT = "accept.tcp.port";
	public static final int DEFAULT_ACCEPT_TCP_PORT = 5521;
	
	public static final String CONFIG_SERVER_HOSET = "server.host";
	public static final String DEFAULT_SERVER_HOSET = "127.0.0.1";
	public static final String CONFIG_SERVER_HTTP_PORT = "server.http.port";
	public static final int DEFAULT_SERVER_HTTP_PORT = 80;
	public static final String CONFIG_SERVER_TCP_PORT = "server.tcp.port";
	public static final String CONFIG_IP_NAME = "ip";
	
	/**
	 * Only the DP706 accept port has a property key, CONFIG_UDP_DP706_PORT; the other DP706 values
	 * are fixed here.
	 */
	public static final int PC_ACCEPT_DP706_PORT = 3942;
	public static final String PC_ACCEPT_DP706_GROUPADDRESS = "224.211.6.28";
	public static final int PC_SEND_DP706_PORT = 5000;
	public static final String PC_SEND_DP706_GROUPADDRESS = "224.211.6.29";
	public static final String NAME_UDP_PC_DP706_HANDLE = "UDP_PC_DP706_Handle";
	public static final String CONFIG_UDP_DP706_PORT = "accept.udp.dp706.port";
	public static final int DEFAULT_UDP_PC_DP706_PORT = 3947;
	
	/**
	 * Four consecutive int values, 0 to 3, with no further meaning given in this class.
	 */
	public static final int CONNECTION_USE_0 = 0;
	public static final int CONNECTION_USE_1 = 1;
	public static final int CONNECTION_USE_2 = 2;
	public static final int CONNECTION_USE_3 = 3;
}
