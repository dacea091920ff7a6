/*
 * Stand-in for the vendor's IT917x receiver SDK, which can't be had: the tuner id Bridge uses.
 */
package com.it917x.tuner;

public class Afatech_SAMBA {
	public static class TunerID {
		public final int id;
		
		public TunerID(int id) {
			this.id = id;
		}
	}
}
