// Stand-in for the jNetPcap class org.jnetpcap.Pcap, handing on to pcap4j (and through it to libpcap).
package org.jnetpcap;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

import org.jnetpcap.packet.JRegistry;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.packet.PcapPacketHandler;
import org.pcap4j.core.BpfProgram.BpfCompileMode;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapHandle.BlockingMode;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.core.Pcaps;
import org.pcap4j.core.RawPacketListener;

/**
 * A capture handle opened on one device.
 */
public class Pcap {

	public static final int MODE_PROMISCUOUS = 1;
	public static final int DLT_EN10MB = 1;

	private final PcapHandle handle;
	private final int timeoutMs;
	private boolean nonBlock;
	private volatile boolean broken;

	protected Pcap(PcapHandle handle, int timeoutMs) {
		this.handle = handle;
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Returns 0 and fills the list, or -1 with the message in err.
	 */
	public static int findAllDevs(List<PcapIf> devices, StringBuilder err) {
		try {
			for (PcapNetworkInterface nif : Pcaps.findAllDevs()) {
				devices.add(new PcapIf(nif));
			}
			return 0;
		} catch (Exception e) {
			err.append(e.getMessage());
			return -1;
		}
	}

	/**
	 * Returns null with the message in err when the device cannot be opened.
	 */
	public static Pcap openLive(String device, int snaplen, int flags, int timeoutMs, StringBuilder err) {
		try {
			PromiscuousMode mode = (flags & MODE_PROMISCUOUS) != 0 ? PromiscuousMode.PROMISCUOUS : PromiscuousMode.NONPROMISCUOUS;
			PcapHandle handle = new PcapHandle.Builder(device).snaplen(snaplen).promiscuousMode(mode)
					.timeoutMillis(timeoutMs).immediateMode(true).build();
			// Linux libpcap does not end a blocking read at the timeout while no packet comes, so
			// the handle stays non-blocking and dispatch does the waiting.
			handle.setBlockingMode(BlockingMode.NONBLOCKING);
			return new Pcap(handle, timeoutMs);
		} catch (Exception e) {
			err.append(e.getMessage());
			return null;
		}
	}

	/**
	 * Compiles expr into program; "" matches every packet. Returns 0, or -1 (see getErr).
	 */
	public int compile(PcapBpfProgram program, String expr, int optimize, int netmask) {
		try {
			InetAddress mask = Inet4Address.getByAddress(new byte[] { (byte) (netmask >>> 24), (byte) (netmask >>> 16),
					(byte) (netmask >>> 8), (byte) netmask });
			program.program = handle.compileFilter(expr,
					optimize != 0 ? BpfCompileMode.OPTIMIZE : BpfCompileMode.NONOPTIMIZE, (Inet4Address) mask);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public int setFilter(PcapBpfProgram program) {
		try {
			handle.setFilter(program.program);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Frees the native program that compile filled in.
	 */
	public static void freecode(PcapBpfProgram program) {
		program.program.free();
	}

	/**
	 * In blocking mode (0) dispatch waits up to the read timeout for packets.
	 */
	public int setNonBlock(int nonBlock, StringBuilder err) {
		this.nonBlock = nonBlock != 0;
		return 0;
	}

	/**
	 * The last libpcap error text of this handle.
	 */
	public String getErr() {
		try {
			return handle.getError();
		} catch (Exception e) {
			return e.toString();
		}
	}

	public int datalink() {
		return handle.getDlt().value();
	}

	/**
	 * Returns null for an unknown link type.
	 */
	public static String datalinkValToName(int dlt) {
		try {
			return Pcaps.dataLinkValToName(dlt);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Hands up to cnt packets to handler, each decoded as the handle's link type. Returns the
	 * number handled (0 when the read timeout passes with none), -1 on error, -2 after breakloop.
	 */
	public <T> int dispatch(int cnt, PcapPacketHandler<T> handler, T user) {
		int id = JRegistry.mapDLTToId(datalink());
		RawPacketListener listener = bytes -> {
			PcapPacket packet = new PcapPacket(new PcapHeader(handle.getTimestamp().getTime()), bytes);
			packet.scan(id);
			handler.nextPacket(packet, user);
		};
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				if (broken) {
					broken = false;
					return -2;
				}
				int count = handle.dispatch(cnt, listener);
				if (count != 0 || nonBlock || System.currentTimeMillis() >= deadline) {
					return count;
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -2;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Makes the running dispatch, or else the next one, return -2.
	 */
	public void breakloop() {
		broken = true;
	}

	public void close() {
		handle.close();
	}
}
