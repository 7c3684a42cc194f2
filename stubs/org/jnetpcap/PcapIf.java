// Stand-in for the jNetPcap class org.jnetpcap.PcapIf, handing on to pcap4j.
package org.jnetpcap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapNetworkInterface;

/**
 * A network device as listed by libpcap.
 */
public class PcapIf {

	private final PcapNetworkInterface nif;

	PcapIf(PcapNetworkInterface nif) {
		this.nif = nif;
	}

	public String getName() {
		return nif.getName();
	}

	public String getDescription() {
		return nif.getDescription();
	}

	public List<PcapAddr> getAddresses() {
		List<PcapAddr> addresses = new ArrayList<PcapAddr>();
		for (PcapAddress address : nif.getAddresses()) {
			if (address.getAddress() != null) {
				addresses.add(new PcapAddr(address.getAddress().getAddress()));
			}
		}
		return addresses;
	}

	/**
	 * The first link-layer address, or null when the device has none.
	 */
	public byte[] getHardwareAddress() throws IOException {
		return nif.getLinkLayerAddresses().isEmpty() ? null : nif.getLinkLayerAddresses().get(0).getAddress();
	}

	@Override
	public String toString() {
		return getName() + " " + getDescription() + " " + getAddresses();
	}
}
