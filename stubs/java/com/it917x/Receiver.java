/*
 * Stand-in for the vendor's IT917x receiver SDK, which can't be had: only the members that
 * Bridge calls. Each one is a command on the stick's bus (com.api.Bus), in the protocol that
 * DESIGN.md gives, and returns 0 or the bus's positive error.
 */
package com.it917x;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.api.Bus;
import com.it917x.tuner.Afatech_SAMBA;

public class Receiver {
	public static class Command {
		public UsbDeviceConnection connection;
		public UsbEndpoint ep4TSRead;
	}
	
	public static final Command cmd = new Command();
	
	private static final int OP_WRITE = 0, OP_READ = 1, OP_GENERIC_WRITE = 2, OP_GENERIC_READ = 3;
	private static final int REG_FREQUENCY = 0x0000, REG_ONE_SEG = 0x0008, REG_TUNER = 0x0009,
			REG_INIT = 0x000A, REG_RESET = 0x000F, REG_LOCK = 0x0010, REG_PID_FILTER = 0x0020,
			REG_PID_TABLE = 0x0040, PID_SLOTS = 32;
	
	/**
	 * Sends [op, a1, a2, n, data...]; for a read, the n bytes of the reply go into data.
	 */
	private static long transfer(int op, int a1, int a2, int n, int[] data) {
		boolean read = op == OP_READ || op == OP_GENERIC_READ;
		int[] command = new int[read ? 4 : 4 + n];
		command[0] = op;
		command[1] = a1 & 0xFF;
		command[2] = a2 & 0xFF;
		command[3] = n;
		for (int i = 4; i < command.length; i++)
			command[i] = data[i - 4] & 0xFF;
		long result = Bus.busTx(command.length, command);
		return result != 0 || !read ? result : Bus.busRx(n, data);
	}
	
	private static long write(int address, int... data) {
		return transfer(OP_WRITE, address >> 8, address, data.length, data);
	}
	
	private static long read(int address, int[] data) {
		return transfer(OP_READ, address >> 8, address, data.length, data);
	}
	
	public long open(UsbManager usbMgr, Context context, int version) {
		long result = Bus.initial(usbMgr, context, version);
		cmd.connection = Bus.connection;
		cmd.ep4TSRead = Bus.ep4TSRead;
		return result;
	}
	
	public long setBusTuner(Afatech_SAMBA.TunerID tunerId) {
		return write(REG_TUNER, tunerId.id);
	}
	
	public long initializeDevice(int chipNumber, int sawBandwidth, Type.StreamType streamType, Type.Architecture architecture) {
		return write(REG_INIT, chipNumber, streamType.ordinal(), architecture.ordinal());
	}
	
	public long acquireChannel(int chip, int bandwidth, int frequency) {
		return write(REG_FREQUENCY, frequency >> 24, frequency >> 16, frequency >> 8, frequency, bandwidth >> 8, bandwidth);
	}
	
	public long isLocked(int chip, boolean[] locked) {
		int[] lock = new int[1];
		long result = read(REG_LOCK, lock);
		locked[0] = lock[0] == 1;
		return result;
	}
	
	/**
	 * Reads lock, strength and quality into statistic[0].
	 */
	public long getStatistic(int chip, Type.Statistic[] statistic) {
		int[] status = new int[3];
		long result = read(REG_LOCK, status);
		if (result == 0)
			statistic[0] = new Type.Statistic(status[1] > 0, status[0] == 1, status[2], status[1]);
		return result;
	}
	
	public long addPidToFilter(int chip, int index, Type.Pid pid) {
		return write(REG_PID_TABLE + 2 * index, pid.value >> 8, pid.value);
	}
	
	public long controlPidFilter(int chip, int control) {
		return write(REG_PID_FILTER, control);
	}
	
	public long resetPidFilter(int chip) {
		int[] empty = new int[2 * PID_SLOTS];
		java.util.Arrays.fill(empty, 0xFF);
		return write(REG_PID_TABLE, empty);
	}
	
	public long setOneSeg(int chip, int oneSeg) {
		return write(REG_ONE_SEG, oneSeg);
	}
	
	public static long writeRegisters(int chip, int processor, int address, int length, int[] data) {
		return transfer(OP_WRITE, address >> 8, address, length, data);
	}
	
	public long writeGenericRegisters(int chip, int bus, int slaveAddress, int length, int[] data) {
		return transfer(OP_GENERIC_WRITE, bus, slaveAddress, length, data);
	}
	
	public long readGenericRegisters(int chip, int bus, int slaveAddress, int length, int[] data) {
		return transfer(OP_GENERIC_READ, bus, slaveAddress, length, data);
	}
	
	public long exitDevice() {
		return write(REG_INIT, 0);
	}
	
	public long reset() {
		return write(REG_RESET, 1);
	}
}
