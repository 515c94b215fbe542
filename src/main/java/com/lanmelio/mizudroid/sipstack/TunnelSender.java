package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/*
 * tunel packet sorolas
 */

public final class TunnelSender extends Thread {

	public List queue = null; // a Thread normal itemjei ide kerulnek
	public List sendBuffer = null; // a normal itemeket batch-elve ide kerulnek

	byte[] packetBuffer;
	byte[] tempBuffer;
	byte[] scratchBuffer;

	boolean stopping = false;
	boolean finished = false;
	PhoneCore owner = null;
	CallManager channel = null;
	TunnelLink Tunnel = null;
	long sendStartTime = 0;
	int backoff = 0; // grows while the tunnel is not ready to send, halves otherwise
	int headerSize = 2176;
	int payloadSize = 1024;
	boolean running = false;

	int waitRounds = 0;

	/**
	 * Waits in 10 ms rounds until the tunnel can send. The round count shrinks with each call: the
	 * first call gets 30, calls 2 and 3 get 10, calls 4 to 10 get 2, and later calls get 1. The
	 * count is tripled while backoff < 2. For example, a first call with backoff 0 waits up to 90
	 * × 10 ms = 900 ms. Returns false on timeout, on an exception, or when the queue grows too
	 * far.
	 */
	private boolean waitForSend(int maxwait) {
		try {

			waitRounds++;
			int waitcount = 1;

			if (waitRounds < 2) {
				waitcount = 30;
			}
			else
			if (waitRounds < 4) {
				waitcount = 10;
			}
			else
			if (waitRounds > 10) {
				waitcount = 1;
			}
			else
			{
				waitcount = 2;
			}

			if (backoff < 2) {
				waitcount = waitcount * 3;
			}
			else
			if (backoff > 10) {
				waitcount = waitcount / 2;
			}	

			if (waitcount <= 0) waitcount = 1;

			if (maxwait > 0) {
				if (waitcount > maxwait) {
					waitcount = maxwait;
				}
			}

			int i;
			for (i = 0; i < waitcount; i++) {

				sleep(10);

				if (Tunnel.isSendReady()) {

					if (i > 60) {
						owner.log(5, "EVENT," + "wait for send a took more then 600 msec " + PhoneCore.longToStr(i), false);
						owner.lastDelayTime = PhoneCore.now();
					}
					return true;
				}

				// Stops waiting once more than 50 items have piled up beyond the send buffer, so
				// the caller can drain them.
				if (queue.size() > sendBuffer.size() + 50) {

					if (i > 60) {
						owner.log(5, "WARNING," + "wait for send b took more then 600 msec " + PhoneCore.longToStr(i), false);
						owner.lastDelayTime = PhoneCore.now();
					}
					return false;
				}

			}

			if (i > 60) {
				owner.log(5, "WARNING," + "wait for send c took more then 600 msec " + PhoneCore.longToStr(i), false);
				owner.lastDelayTime = PhoneCore.now();
			}

		}
		catch (Throwable e) {
		}
		return false;
	}

	private boolean timedSend(TunnelClientSock socket, int type, byte[] buff, int len) {

		sendStartTime = PhoneCore.now();
		boolean ret = sendPacket(socket, type, buff, len);

		if (owner.logLevel > 3 && (PhoneCore.now() - sendStartTime) > 900 && !Tunnel.slowSendExpected) {
			owner.lastDelayTime = PhoneCore.now();
			owner.log(4, "WARNING, tunnel sender send took " + PhoneCore.longToStr((PhoneCore.now() - sendStartTime) / 1000) + " sec for " + PhoneCore.longToStr(buff.length) + " bytes", false);
		}
		// The clock is reset after the send, so sendStartTime marks when the last send finished.
		// The caching check depends on this.
		sendStartTime = PhoneCore.now();

		return ret;
	}

	private boolean sendPacket(final TunnelClientSock tunelSocket, final int type, byte[] dataBuff, int dataLen) {

		if (dataBuff == null) return false;

		int sendSize = 0;
		boolean ret = false;
		try {
			long st = PhoneCore.now();

			// This is cleared before every send, so only a slow send flagged during this call
			// suppresses the delay warnings.
			Tunnel.slowSendExpected = false;
			sendSize = Tunnel.prepareOutgoing(dataBuff, dataLen, 0);
			if (sendSize <= 0) return false;

			// sending the packet
			ret = Tunnel.send(tunelSocket, type, dataBuff, sendSize);

			if ((PhoneCore.now() - st) > 400 && !Tunnel.slowSendExpected) {
				owner.lastDelayTime = PhoneCore.now();
				owner.log(5, "WARNING," + "delayed oop SendEx " + PhoneCore.longToStr(PhoneCore.now() - st), false);
			}
		}
		catch (Throwable e) {
			owner.log(2, "senderSend", e);
		}

		return ret;
	}

	private void wakeQueue() {
		try {
			if (queue == null) return;
			queue.notifyAll();
		}
		catch (Throwable ex) {
			try {
				// The 98222 marker wakes the sender thread through enqueue. The item loop skips
				// items of that type.
				SendItem s = new SendItem(null, 98222, null, 0);
				enqueue(s);
			}
			catch (Throwable ex2) {
			}

		}
	}

	/**
	 * Sums the byte lengths still pending in both lists. Items already packed count as 0 because
	 * their length is zeroed.
	 */
	private int getCacheSize() {
		int ret = 0;
		try {
			if (sendBuffer != null) {
				if (!sendBuffer.isEmpty()) {
					int qsize = sendBuffer.size();
					for (int j = 0; j < qsize; j++) {
						SendItem si = (SendItem) sendBuffer.get(j);
						ret += si.length;
					}
				}
			}
			if (queue != null) {
				if (!queue.isEmpty()) {
					int qsize = queue.size();
					for (int j = 0; j < qsize; j++) {
						SendItem si = (SendItem) queue.get(j);
						ret += si.length;
					}
				}
			}
		}
		catch (Throwable ex) {
			owner.log(3, "Sender.GetCacheSize", ex);
		}
		return ret;
	}

	public TunnelSender(PhoneCore o) {
		owner = o;
		channel = owner.callManager;
		Tunnel = owner.tunnelLink;
		queue = Collections.synchronizedList(new LinkedList());
		sendBuffer = Collections.synchronizedList(new LinkedList());
		// Each of these is 2176 + 3 × 1024 = 5248 bytes, enough for several packed items.
		packetBuffer = new byte[headerSize + 3 * payloadSize];
		scratchBuffer = new byte[headerSize + 3 * payloadSize];
		tempBuffer = new byte[headerSize + payloadSize];
	}

	public final void shutdown() {
		try {
			stopping = true;
			wakeQueue();
		}
		catch (Throwable ex) {}
	}


	/**
	 * Queues an item for the sender thread and wakes the thread up.
	 */
	public final boolean enqueue(SendItem i) {
		if (queue == null) return false;
		// A synchronizedList locks on itself, so holding this monitor also keeps the list's own
		// methods out while the item is added.
		synchronized (queue) {
			queue.add(i); // add the provided item to a queue that the sender object drains
			queue.notifyAll(); // the sender doesn't know the object is ready until we notify all
		}
		return true;
	}

	final void resetQueues() {
		try {
			if (!queue.isEmpty()) {
				owner.log(5, "EVENT, tunnelsender reset a", false);
				synchronized (queue) {
					queue.clear();
				}
			}
			if (!sendBuffer.isEmpty()) {
				owner.log(5, "EVENT, tunnelsender reset b", false);
				sendBuffer.clear();
			}
		}
		catch (Throwable e) {
			owner.log(3, "SenderReset", e);
		}
	}

	@Override
	public final void run() {

		TunnelClientSock currentSocket = null;
		byte[] buff = null;
		int buffLen = 0;

		SendItem sit = null;
		int currentType = 0;
		boolean empty = true;
		SendItem s = null;
		int j = 0;
		int qsize = 0;
		int ssize = 0;
		int cacheLimit = 0;
		int doublesendInterval = 1;
		int keepaliveCounter = 0;
		int doublesendState = 0;
		int keepaliveMod = 15;

		int stage = 1;

		try {

			AppUtil.init();
			setName("tunnelsender");

			running = true;

			// These limits are drawn once per thread, within 800 to 1300 bytes and 1 to 300
			// passes.
			cacheLimit = owner.random(800, 1300);
			doublesendInterval = owner.random(1, 300);
			boolean clearflag = true;

			buff = new byte[headerSize + payloadSize];
			// This buffer holds 2176 + 1024 = 3200 bytes, of which the first 1500 are randomized.
			// Every keepalive sent from it is at most 1455 bytes, so it never reaches the
			// unrandomized tail.
			for (int i = 0; i < 1500; i++) {
				buff[i] = (byte) owner.random.nextInt();
			}

			currentType = keepaliveMod;
			buff[0] = 0x02;
			buff[1] = 0x1f;
			buff[2] = 0x43;
			buff[3] = 0x51;
			buff[4] = 0x46;

		loop:
			while (true) {

				if (finished) break loop;

				try {

					// While stopping, the loop exits once the queue is empty. Otherwise the else
					// branch below ends it without sending.
					if (stopping) {
						finished = true;
						if (queue.isEmpty()) break loop;
					}

					// At most one state transition happens per pass. Each state is entered once
					// when it is first wanted, and doublesendState remembers the current one.
					stateCheck: {
						if (doublesendState != 1) {
							stage = 2;
							if (owner.isStateOneWanted() && !owner.stateThreeWanted) {
								doublesendState = 1;
								owner.enterStateOne("ts1");
								break stateCheck;
							}
						}
						if (doublesendState != 3) {
							stage = 2;
							if (owner.stateThreeWanted) {
								doublesendState = 3;
								owner.enterStateThree("ts2");
								break stateCheck;
							}
						}
						if (doublesendState != 2) {
							stage = 2;
							if (!owner.isStateOneWanted() && !owner.stateThreeWanted) {
								doublesendState = 2;
								owner.enterStateTwo("ts3");
							}
						}
					}
					stage = 2;

					if (!stopping) {

						long startTime = PhoneCore.now();
						boolean delayed = false;
						int queueLevel;

						// move the queued items into the send buffer
						synchronized (queue) {

							if ((PhoneCore.now() - startTime) > 400 && !Tunnel.slowSendExpected) {
								if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop synchronized list get1 " + PhoneCore.longToStr(PhoneCore.now() - startTime), false);
							}
							stage = 6;
							// Blocks until an item arrives, rechecking every 400 ms when stopping
							// or in short-wait mode and every 2 s otherwise.
							while (queue.isEmpty()) {
								if (stopping || owner == null || owner.shortWait) {
									queue.wait(400);
								}
								else {
									queue.wait(2000);
								}
							}

							if (queue.isEmpty()) {
								PhoneCore.sleepMs(10);
								stage = 6;
								continue;
							}

							startTime = PhoneCore.now();

							// clearflag is false only after a caching pass. In that case the
							// earlier items stay in sendBuffer and the new ones are appended
							// behind them, so nothing is lost.
							if (clearflag && !sendBuffer.isEmpty()) {
								stage = 2501;
								sendBuffer.clear();
							}

							stage = 2501;
							qsize = queue.size();

							// After the loop, queueLevel is 2 if every item is type 5, 0 if none
							// is, and 1 if they are mixed.
							queueLevel = -1; // default level

							for (j = 0; j < qsize; j++) {

								s = (SendItem) queue.get(j);
								int st = s.type;
								if (st == 5) {
									if (queueLevel == -1) queueLevel = 2;
									else
									if (queueLevel == 0) queueLevel = 1;
								}
								else {
									if (queueLevel == -1) queueLevel = 0;
									else
									if (queueLevel == 2) queueLevel = 1;
								}

								sendBuffer.add(s);
							}
							stage = 2502;
							queue.clear();
						}

						if ((PhoneCore.now() - startTime) > 400 && !Tunnel.slowSendExpected) {
							delayed = (PhoneCore.now() - startTime) > 800;
							owner.lastDelayTime = PhoneCore.now();
							if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop synchronized list get2 " + PhoneCore.longToStr(PhoneCore.now() - startTime), false);
						}

						ssize = sendBuffer.size();

						if (ssize <= 0) queueLevel = 0;

						stage = 2503;

						// The sender waits only while backoff is under 50 and fewer than 30 items
						// are buffered. Otherwise backoff halves, for example from 40 to 20.
						if (backoff < 50 && !Tunnel.isSendReady() && sendBuffer.size() < 30) {

							stage = 2504;

							if (owner.traceLevel >= 5) owner.log(5, "WARNING, waiting for tunnel send state", false);
							backoff++;

							// The argument caps the wait in 10 ms rounds, so 200 means at most 2
							// s.
							if (queueLevel == 2) {
								waitForSend(200);

							}
							else
							if (queueLevel == 1) {
								waitForSend(400);
							}
							else {
								waitForSend(9000);
							}
						}
						else {
							if (backoff > 0) {
								backoff = backoff / 2;
							}
						}

						stage = 2505;

						// This holds items back to batch them when all of these are true: the
						// pending level is high, every item is type 5, there are at most 20 items,
						// the previous send ended less than 10 ms ago, the cached bytes are under
						// cacheLimit, and no delay was seen in the last 60 s (a negative
						// difference counts as "long ago").
						if (owner.getPendingLevel() >= owner.cachingThreshold && queueLevel >= 2 && ssize <= 20 && sendStartTime != 0 && (PhoneCore.now() - sendStartTime) < 10 && (PhoneCore.now() - sendStartTime) >= 0 && getCacheSize() < cacheLimit && (owner.lastDelayTime == 0 || ((PhoneCore.now() - owner.lastDelayTime) >= 60000 || (PhoneCore.now() - owner.lastDelayTime) < 0))) {
							stage = 2506;
							if (owner.traceLevel >= 9) owner.log(9, "EVENT, kkkkkk caching on send " + PhoneCore.longToStr(getCacheSize()), false);
							owner.sleepMs(3);
							clearflag = false;
							continue;
						}

						//
						// ITEM LOOP
						//

						empty = true;
						buffLen = 0;

						for (j = 0; j < ssize; j++) {

							stage = 8;
							clearflag = true;

							sit = (SendItem) sendBuffer.get(j);

							stage = 8001;

							// Null items and 98222 wake-up markers carry no data.
							if (sit == null || sit.type == 98222) {
								stage = 9;
								if (owner.traceLevel >= 4) owner.log(4, "WARNING, sender buff null", false);
								continue;
							}

							if (delayed && (currentType == 5 || currentType == 6)) {
								stage = 8002;
								if (owner.traceLevel >= 9) owner.log(9, "WARNING, skip rtp on bigdelay", false);
								continue;
							}

							if (buffLen > 0) {
								stage = 8003;

								// The packed packet is flushed before adding this item when any of
								// these holds: the socket or type changes, forced double send is
								// on for type 5 (one item per packet), or the item would overflow
								// the limit for the transport mode. Mode 2 has no size check here.
								if (currentSocket != sit.socket
									   || currentType != sit.type
									   || (owner.forcedDoubleSend > 0 && currentType == 5)
									   || (Tunnel.transportMode < 2 && (sit.length + buffLen + 8) > owner.maxTcpPacketSize)
									   || (Tunnel.transportMode > 2 && (sit.length + buffLen + 12) > headerSize)) {

									stage = 8004;

									long st = PhoneCore.now();

									// send out the packet
									timedSend(currentSocket, currentType, packetBuffer, buffLen);

									if ((PhoneCore.now() - st) > 400 && !Tunnel.slowSendExpected) {
										if (!delayed && (PhoneCore.now() - st) > 800) delayed = true;
										owner.lastDelayTime = PhoneCore.now();
										if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop sender Send1 " + PhoneCore.longToStr(PhoneCore.now() - st), false);
									}
									PhoneCore.tunnelBytesSent += buffLen;

									stage = 8005;

									// The packet is resent only if it is 21 to 610 bytes long and
									// no delay was seen in the last 60 s.
									if (owner.forcedDoubleSend > 0 && currentType == 5 && buffLen > 20 && buffLen < 611 && (owner.lastDelayTime == 0 || ((PhoneCore.now() - owner.lastDelayTime) > 60000 || (PhoneCore.now() - owner.lastDelayTime) < 0))) {
										stage = 8006;
										st = PhoneCore.now();
										if (owner.logLevel >= 10) owner.log(9, "EVENT,tttttuuuuu double send b", false);
										timedSend(currentSocket, currentType, packetBuffer, buffLen);
										if ((PhoneCore.now() - st) > 400 && !Tunnel.slowSendExpected) {
											if (!delayed && (PhoneCore.now() - st) > 800) delayed = true;
											owner.lastDelayTime = PhoneCore.now();
											if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop sender Send2 " + PhoneCore.longToStr(PhoneCore.now() - st), false);
										}
									}
									else
									if (owner.forcedDoubleSend <= 0
										   && Tunnel.linkQuality >= 100
										   && owner.doubleSendDisabled <= 0
										   && currentType == 5 && buffLen > 20 && buffLen < 611
										   && Tunnel.transportMode <= 5
										   && (Tunnel.upstreamLevel > 0 && Tunnel.getDelayMetric() > 1400)
										   && (owner.random(0, 100) > 93 || (Tunnel.upstreamLevel > 1 && (owner.random(0, 100) > 85)))
										   && (owner.lastDelayTime == 0 || ((PhoneCore.now() - owner.lastDelayTime) > 60000 || (PhoneCore.now() - owner.lastDelayTime) < 0))
										   && queue.isEmpty()

									) {
										stage = 8007;
										st = PhoneCore.now();
										if (owner.logLevel >= 10) owner.log(9, "EVENT,tttttuuuuu double send c", false);
										timedSend(currentSocket, currentType, packetBuffer, buffLen);
										if ((PhoneCore.now() - st) > 400 && !Tunnel.slowSendExpected) {
											if (!delayed && (PhoneCore.now() - st) > 800) delayed = true;
											owner.lastDelayTime = PhoneCore.now();
											if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop sender Send2 " + PhoneCore.longToStr(PhoneCore.now() - st), false);
										}
									}

									buffLen = 0;
									empty = false;

								}
							}

							stage = 8008;

							currentSocket = sit.socket;
							currentType = sit.type;

							if (buffLen > 0) {
								stage = 8009;
								// A two-byte separator goes between packed items, so each item
								// after the first costs length + 2 bytes.
								packetBuffer[buffLen] = 2;
								buffLen = buffLen + 1;
								packetBuffer[buffLen] = 30;
								buffLen = buffLen + 1;
							}

							stage = 8010;

							System.arraycopy(sit.data, 0, packetBuffer, buffLen, sit.length);
							buffLen = buffLen + sit.length;

							// Zeroing the length means getCacheSize no longer counts an item once
							// it is copied into packetBuffer.
							sit.length = 0;

							if (!delayed && (PhoneCore.now() - sit.createdTime) > 900) {
								stage = 8011;
								delayed = true;
								owner.lastDelayTime = PhoneCore.now();

								if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop for buff item a " + PhoneCore.longToStr(PhoneCore.now() - sit.createdTime) + " " + PhoneCore.longToStr(ssize), false);
							}

						} // buff for

						// When the pass is delayed, leftover type 5 and 6 data is dropped instead
						// of sent late.
						if (buffLen > 0 && (!delayed || (currentType != 5 && currentType != 6))) { // send out the left-over packets
							clearflag = true;

							stage = 8013;

							long st = PhoneCore.now();
							timedSend(currentSocket, currentType, packetBuffer, buffLen);
							if ((PhoneCore.now() - st) > 400 && !Tunnel.slowSendExpected) {
								if (!delayed && (PhoneCore.now() - st) > 800) delayed = true;
								owner.lastDelayTime = PhoneCore.now();
								if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop sender Send3 " + PhoneCore.longToStr(PhoneCore.now() - st), false);
							}
							PhoneCore.tunnelBytesSent += buffLen;

							// empty is still true only if no flush happened in this pass, that is,
							// when the whole pass fitted in one packet.
							if (empty && owner.forcedDoubleSend > 0 && currentType == 5 && buffLen > 20 && buffLen < 611 && (owner.lastDelayTime == 0 || ((PhoneCore.now() - owner.lastDelayTime) > 60000 || (PhoneCore.now() - owner.lastDelayTime) < 0))) {
								stage = 8014;
								st = PhoneCore.now();
								if (owner.logLevel >= 10) owner.log(9, "EVENT,tttttuuuuu double send e", false);
								timedSend(currentSocket, currentType, packetBuffer, buffLen);
								if ((PhoneCore.now() - st) > 400 && !Tunnel.slowSendExpected) {
									if (!delayed && (PhoneCore.now() - st) > 800) delayed = true;
									owner.lastDelayTime = PhoneCore.now();
									if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop sender Send2 " + PhoneCore.longToStr(PhoneCore.now() - st), false);
								}
							}
							else
							if (empty && owner.forcedDoubleSend <= 0
								   && Tunnel.linkQuality >= 100
								   && owner.doubleSendDisabled <= 0
								   && currentType == 5 && buffLen > 20 && buffLen < 611
								   && Tunnel.transportMode <= 5
								   && (Tunnel.upstreamLevel > 0 && Tunnel.getDelayMetric() > 1400)
								   && (owner.random(0, 100) > 93 || (Tunnel.upstreamLevel > 1 && (owner.random(0, 100) > 85)))
								   && (owner.lastDelayTime == 0 || ((PhoneCore.now() - owner.lastDelayTime) > 60000 || (PhoneCore.now() - owner.lastDelayTime) < 0))
								   && queue.isEmpty()

							) {
								stage = 8015;
								st = PhoneCore.now();
								if (owner.logLevel >= 10) owner.log(10, "EVENT,tttttuuuuu double send f", false);
								timedSend(currentSocket, currentType, packetBuffer, buffLen);
								if ((PhoneCore.now() - st) > 400 && !Tunnel.slowSendExpected) {
									if (!delayed && (PhoneCore.now() - st) > 800) delayed = true;
									owner.lastDelayTime = PhoneCore.now();
									if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop sender Send2 " + PhoneCore.longToStr(PhoneCore.now() - st), false);
								}
							}
							else
							if (currentType == 5 && !delayed && Tunnel.linkQuality >= 70 && (owner.lastDelayTime == 0 || ((PhoneCore.now() - owner.lastDelayTime) > 60000 || (PhoneCore.now() - owner.lastDelayTime) < 0)) && queue.isEmpty() && ++keepaliveCounter == doublesendInterval) {
								keepaliveCounter = 0;
								stage = 8400;
								if (Tunnel.linkQuality >= 110) doublesendInterval = owner.random(1, 8);
								else
								if (Tunnel.linkQuality >= 100) doublesendInterval = owner.random(1, 14);
								else
								if (Tunnel.linkQuality >= 85) doublesendInterval = owner.random(1, 20);
								else
									doublesendInterval = owner.random(1, 30);

								// With weak upstream the interval grows. For example, a draw of 5
								// with upstreamLevel 0 gives 30 qualifying passes between
								// keepalives, and with upstreamLevel 1 it gives 15.
								if (Tunnel.upstreamLevel <= 0) doublesendInterval = doublesendInterval * 6;
								else
								if (Tunnel.upstreamLevel < 2) doublesendInterval = doublesendInterval * 3;

								stage = 8401;

								int r = owner.random(1, 100);
								int rand = 0;
								if (r > 95) rand = owner.random(1, 1450);
								else
								if (r > 78) rand = owner.random(690, 1450);
								else
								if (r < 4) rand = owner.random(1, 100);
								else
									rand = owner.random(1, 14);

								stage = 8402;
								// Any non-zero transport mode overrides both draws above with
								// small packets and an interval of 1 to 80.
								if (Tunnel.transportMode != 0) {
									rand = owner.random(1, 14);
									doublesendInterval = owner.random(1, 80);
								}

								// delayed packet
								if (Tunnel.delayMode > 1 && owner.random(0, 100) > 84 && Tunnel.transportMode < 2 && queue.isEmpty()) {
									stage = 8403;
									if (owner.random(0, 100) > 50) {
										if (owner.logLevel >= 9) owner.log(10, "EVENT,tttttuuuuu send fk packet delayed 1 " + PhoneCore.longToStr(rand), false);
										Thread.sleep(1);
									}
									else {
										if (owner.logLevel >= 9) owner.log(10, "EVENT,tttttuuuuu send fk packet delayed 0 " + PhoneCore.longToStr(rand), false);
										Thread.sleep(0);
									}
								}
								else
								if (owner.logLevel >= 9) owner.log(10, "EVENT,tttttuuuuu send fk packet " + PhoneCore.longToStr(rand), false);

								stage = 807;

								st = PhoneCore.now();

								// scatter random bytes over the packet
								int k = owner.random(6, 10);
								int size = owner.random(1, 20);
								// The scatter starts at offset 6 to 10, so the five fixed leading
								// bytes stay intact. The packet is at most 1450 + 5 = 1455 bytes,
								// which stays inside the 1500 bytes randomized at startup.
								for (int i = k; i < rand; i = i + size) {
									buff[i] = (byte) owner.random.nextInt();
								}

								// Adding 5 means every keepalive carries the five fixed leading
								// bytes and is at least 6 bytes long.
								rand += 5;

								timedSend(currentSocket, 15, buff, rand);

								stage = 8405;

								if ((PhoneCore.now() - st) > 400 && !Tunnel.slowSendExpected) {
									if (!delayed && (PhoneCore.now() - st) > 800) {
										stage = 8407;
										delayed = true;
									}
									stage = 8407;
									owner.lastDelayTime = PhoneCore.now();
									if (owner.traceLevel >= 5) owner.log(5, "WARNING," + "delayed oop sender Send5 " + PhoneCore.longToStr(PhoneCore.now() - st), false);
								}
								keepaliveCounter = 0;
							}

						}

						clearflag = true;
						stage = 8018;
						sendBuffer.clear();
						stage = 16;

					}
					else {
						break loop;
					}

				}

				catch (Throwable ex) {

					// The stage value tells which step threw.
					owner.log(3, "tsenderthread " + PhoneCore.longToStr(stage), ex);

					if (!stopping) PhoneCore.sleepMs(20);

					// After an error, all pending items in both lists are discarded.
					resetQueues();

					try {
						sendBuffer.clear();
					}
					catch (Throwable ex2) {
					}
				}

			} // while

			shutdown();
		}
		catch (Throwable ex) {
			PhoneCore.logFatal("FATALCATCH: jhfsd56gf");
		}

		running = false;

	}
}
