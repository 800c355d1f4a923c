/*
 * Hands out a single shared Otto event bus for the whole process.
 */
package com.teltalin.teltalin;

import com.squareup.otto.Bus;

public class BusStation {
	private static Bus bus = new Bus();
	
	public static Bus getBus() {
		return bus;
	}

}
