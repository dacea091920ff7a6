/*
 * Stand-in for the USB stick, which can't be had here: a Robolectric shadow of
 * UsbDeviceConnection that answers the stick's bus protocol (DESIGN.md) from a register file and
 * the channels the stick carries. One stick at a time; attach() puts a new one in its place.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbStick {
	private static final int REG_FREQUENCY = 0x0000, REG_RESET = 0x000F, REG_LOCK = 0x0010,
			REG_STRENGTH = 0x0011, REG_QUALITY = 0x0012, REG_PLP_COUNT = 0x0013, REG_RF_LEVEL = 0x001C,
			REG_PID_FILTER = 0x0020, REG_PID_TABLE = 0x0040, PID_SLOTS = 32, REG_FIRMWARE = 0x0080,
			PACKET = 188, NULL_PID = 0x1FFF;

	private record Channel(int frequency, int strength, int quality, int plpCount, int[] pids) {}

	private static UsbDevice device;
	private static final List<Channel> channels = new ArrayList<>();
	private static final byte[] registers = new byte[0x10000];
	private static final int[] firmware = new int[3];
	private static byte[] generic = new byte[0];
	private static byte[] reply;
	private static final Map<Integer, Integer> counters = new HashMap<>();
	private static int turn;
	static final BlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();

	@RealObject private UsbDeviceConnection realConnection;
	private boolean closed;

	/** Attaches a new stick to the UsbManager, with or without the app's permission. */
	public static synchronized void attach(int vendorId, int productId, boolean permission) {
		UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		if (device != null) shadowOf(manager).removeUsbDevice(device);
		UsbInterface intf = new UsbInterface(0, 0, "bus", 255, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {endpoint(0x02), endpoint(0x81), endpoint(0x84)});
		UsbConfiguration configuration = new UsbConfiguration(1, "stick", 0, 0);
		configuration.setInterfaces(new UsbInterface[] {intf});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker",
				"stick", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		channels.clear();
		Arrays.fill(registers, (byte) 0);
		Arrays.fill(firmware, 0);
		generic = new byte[0];
		reply = null;
		counters.clear();
		turn = 0;
		completed.clear();
		shadowOf(manager).addOrUpdateUsbDevice(device, permission);
	}

	private static UsbEndpoint endpoint(int address) {
		return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
	}

	/** The stick carries a channel at frequencyKHz with these readings and PIDs. */
	public static synchronized void carry(int frequencyKHz, int strength, int quality, int plpCount, int... pids) {
		channels.add(new Channel(frequencyKHz, strength, quality, plpCount, pids));
	}

	public static synchronized void setFirmware(int major, int minor, int build) {
		firmware[0] = major;
		firmware[1] = minor;
		firmware[2] = build;
	}

	boolean usable() {
		return !closed && ReflectionHelpers.getField(realConnection, "mDevice") == device;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return usable();
	}

	@Implementation
	protected void close() {
		// Android's close releases the connection's device handle; here only a flag is set, which
		// makes later transfers, claims and queued requests fail.
		closed = true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		synchronized (UsbStick.class) {
			if (!usable()) return -1;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return execute(buffer, length) ? length : -1;
			if (reply == null || reply.length != length) return -1;
			System.arraycopy(reply, 0, buffer, 0, length);
			reply = null;
			return length;
		}
	}

	/** The next completed request, or null after about 100 ms. */
	@Implementation
	protected UsbRequest requestWait() {
		try {
			// Android's no-argument requestWait blocks until a request completes; this stub stops
			// waiting after 100 ms.
			return completed.poll(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/** Runs one command [op, a1, a2, n, data...]; a read leaves its n bytes as the next reply. */
	private static boolean execute(byte[] command, int length) {
		if (length < 4) return false;
		int op = command[0], address = (command[1] & 0xFF) << 8 | command[2] & 0xFF, n = command[3] & 0xFF;
		boolean write = op == 0 || op == 2;
		if (length != (write ? 4 + n : 4) || address + n > registers.length) return false;
		switch (op) {
			case 0:
				if (address == REG_RESET) Arrays.fill(registers, (byte) 0);
				else System.arraycopy(command, 4, registers, address, n);
				return true;
			case 1:
				reply = new byte[n];
				Channel tuned = tuned();
				for (int i = 0; i < n; i++) reply[i] = (byte) value(address + i, tuned);
				return true;
			case 2:
				generic = Arrays.copyOfRange(command, 4, 4 + n);
				return true;
			case 3:
				reply = Arrays.copyOf(generic, n);
				return true;
			default:
				return false;
		}
	}

	private static int value(int address, Channel tuned) {
		switch (address) {
			case REG_LOCK: return tuned == null ? 0 : 1;
			case REG_STRENGTH: case REG_RF_LEVEL: return tuned == null ? 0 : tuned.strength();
			case REG_QUALITY: return tuned == null ? 0 : tuned.quality();
			case REG_PLP_COUNT: return tuned == null ? 0 : tuned.plpCount();
			case REG_FIRMWARE: case REG_FIRMWARE + 1: case REG_FIRMWARE + 2: return firmware[address - REG_FIRMWARE];
			default: return registers[address] & 0xFF;
		}
	}

	private static int word(int address, int n) {
		int value = 0;
		for (int i = 0; i < n; i++) value = value << 8 | registers[address + i] & 0xFF;
		return value;
	}

	private static Channel tuned() {
		int frequency = word(REG_FREQUENCY, 4);
		for (Channel channel : channels) if (channel.frequency() == frequency) return channel;
		return null;
	}

	private static boolean passes(int pid) {
		if (registers[REG_PID_FILTER] == 0) return true;
		for (int slot = 0; slot < PID_SLOTS; slot++) if (word(REG_PID_TABLE + 2 * slot, 2) == pid) return true;
		return false;
	}

	/** Writes length/188 TS packets from index 0, taking the passing PIDs of the tuned channel in turn. */
	static synchronized void fill(ByteBuffer buffer, int length) {
		List<Integer> pids = new ArrayList<>();
		Channel tuned = tuned();
		if (tuned != null) for (int pid : tuned.pids()) if (passes(pid)) pids.add(pid);
		for (int at = 0; at + PACKET <= length; at += PACKET) {
			int pid = pids.isEmpty() ? NULL_PID : pids.get(turn++ % pids.size());
			int counter = counters.merge(pid, 1, Integer::sum) - 1;
			buffer.put(at, (byte) 0x47);
			buffer.put(at + 1, (byte) (pid >> 8));
			buffer.put(at + 2, (byte) pid);
			buffer.put(at + 3, (byte) (0x10 | counter & 0x0F));
			for (int i = 4; i < PACKET; i++) buffer.put(at + i, (byte) 0);
		}
	}
}
