/*
 * Condition that judges received packets: whether reception is complete and whether a packet is
 * awaited data.
 */
package com.brasavo.framework.communication;

public interface AppReceiveCondition extends Condition {

	public Condition.Result checkReceiveCompleted(AppProtocolPacket receivePacket);
	public boolean checkReceiveDataIsWaitData(AppProtocolPacket receivePacket);

}
