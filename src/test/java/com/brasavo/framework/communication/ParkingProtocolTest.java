package com.brasavo.framework.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParkingProtocolTest {

	private final ParkingProtocol p = ParkingProtocol.getInstance();

	@Test
	public void generatedIdGivesItsFieldsBack() {
		int id = p.generateId(2, 1, 0, 9, 0x5A3, 17, 5, 1, ParkingProtocol.TYPE_SINGLE_FRAME_POINTTOPOINT_1, 1);
		assertEquals(2, p.getHead(id));
		assertEquals(1, p.getTag(id));
		assertEquals(0, p.getDir(id));
		assertEquals(9, p.getPriority(id));
		assertEquals(0x5A3, p.getAddress(id));
		assertEquals(17, p.getDevice(id));
		assertEquals(5, p.getPort(id));
		assertTrue(p.isNeedACK(id));
		assertEquals(ParkingProtocol.TYPE_SINGLE_FRAME_POINTTOPOINT_1, p.getType(id));
		assertTrue(p.isCrypt(id));
	}

	@Test
	public void frameTypeBitsSwitchAsNamed() {
		int id = p.generateId(0, 0, 0, 0, 1, 1, 1, 0, ParkingProtocol.TYPE_SINGLE_FRAME_POINTTOPOINT_1, 0);
		assertFalse(p.isMutiFrame(id) || p.isBroadcast(id) || p.isACK(id) || p.isCrypt(id));
		int nonEnd = p.setNonendMultiFrameBit(id);
		assertEquals(ParkingProtocol.TYPE_NONEND_MULTI_FRAME_POINTTOPOINT, p.getType(nonEnd));
		assertTrue(p.isMutiFrame(nonEnd) && !p.isEndFrame(nonEnd));
		int end = p.setEndMultiFrameBit(id);
		assertEquals(ParkingProtocol.TYPE_END_MULTI_FRAME_POINTTOPOINT, p.getType(end));
		assertTrue(p.isMutiFrame(end) && p.isEndFrame(end));
		assertEquals(ParkingProtocol.TYPE_SINGLE_FRAME_POINTTOPOINT_1, p.getType(p.setSingleFrame(nonEnd)));
		assertTrue(p.isBroadcast(p.setBroadcast(id)));
		assertFalse(p.isBroadcast(p.setPointToPoint(p.setBroadcast(id))));
		assertTrue(p.isACK(p.generateId(0, 0, 0, 0, 1, 1, 1, 0, ParkingProtocol.TYPE_SINGLE_FRAME_ACK_0, 0)));
	}
}
