/*
 * Links handlers into a doubly linked list in the order they are appended. Writes enter at the
 * first appended handler and reads at the last one. execute calls only that one handler, so moving
 * along the next or previous links is left to the handlers themselves.
 */
package com.brasavo.framework.communication;

public class ReadWriteProtocolHandlerChain implements ProtocolHandlerChain {
	private ProtocolHandler readTailHandler;
	private ProtocolHandler writeHeadHandler;

	public ReadWriteProtocolHandlerChain appendNextProtocolHandler(
			ProtocolHandler nextProtocolHandler) {

		// Null, and any handler already linked (found by identity walking from the write head),
		// are ignored; returning this lets appends be chained.
		if (nextProtocolHandler != null && !isExist(nextProtocolHandler)) {

			if (writeHeadHandler == null) {
				writeHeadHandler = nextProtocolHandler;
			}

			if (readTailHandler != null) {
				readTailHandler.setNextProtocolHandler(nextProtocolHandler);
				nextProtocolHandler
						.setPreviousProtocolHandler(readTailHandler);
			}
			readTailHandler = nextProtocolHandler;
		}

		return this;
	}

	private boolean isExist(ProtocolHandler nextProtocolHandler) {
		ProtocolHandler tmpProtocolHandler = writeHeadHandler;

		while (tmpProtocolHandler != null) {
			if (tmpProtocolHandler == nextProtocolHandler) {
				return true;
			}

			tmpProtocolHandler = tmpProtocolHandler.getNextProtocolHandler();
		}

		return false;
	}

	@Override
	public void execute(ProtocolContext ctx) throws Exception {
		OpType opType = ctx.getOpType();

		if (opType == OpType.OP_READ) {
			if (readTailHandler != null) {
				readTailHandler.protocolHandle(ctx);
			}
		} else if (opType == OpType.OP_WRITE) {
			if (writeHeadHandler != null) {
				writeHeadHandler.protocolHandle(ctx);
			}
		} else {
			// OpType has only two values, so only a null OpType reaches this line.
			throw new Exception("Unknown OpType!");
		}
	}

}
