/*
 * Stand-in for the vendor's IT917x receiver SDK, which can't be had: the types Bridge uses.
 */
package com.it917x;

public class Type {
	public enum StreamType { StreamType_DVBT_DATAGRAM }
	
	public enum Architecture { Architecture_DCA }
	
	public static class Statistic {
		public boolean signalPresented;
		public boolean signalLocked;
		public int signalQuality;
		public int signalStrength;
		
		public Statistic(boolean signalPresented, boolean signalLocked, int signalQuality, int signalStrength) {
			this.signalPresented = signalPresented;
			this.signalLocked = signalLocked;
			this.signalQuality = signalQuality;
			this.signalStrength = signalStrength;
		}
	}
	
	/**
	 * A PID filter entry. Only the PID value reaches the stick; the other arguments are taken as
	 * Bridge passes them and not used here.
	 */
	public static class Pid {
		public int value;
		
		public Pid(int x0, int x1, int x2, int x3, int x4, int x5, boolean x6, int value) {
			this.value = value;
		}
	}
}
