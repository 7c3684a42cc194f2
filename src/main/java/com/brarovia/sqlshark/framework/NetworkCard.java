/*
 * Describes a capture card by name, optional description and addresses, which toString joins,
 * adding "(description)" only when one is set.
 */
package com.brarovia.sqlshark.framework;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * A network card that packets can be captured on.
 */
public final class NetworkCard {

	public final String name;
	public final String description;
	public final InetAddress[] addresses;

	NetworkCard(String name, String description, InetAddress[] addresses) {
		this.name = name;
		this.description = description;
		this.addresses = addresses;
	}

	@Override
	public String toString() {
		return (description == null ? name : name + " (" + description + ")") + " " + Arrays.toString(addresses);
	}
}
