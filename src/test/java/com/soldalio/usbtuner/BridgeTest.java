package com.soldalio.usbtuner;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.UsbManager;
import com.api.Bus;
import com.api.EndeavourT2;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ITETuner;
import standin.UsbStick;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * Vendor and product id pairs of the two supported sticks; ids 1 and 2 later stand for an
	 * unsupported one.
	 */
	private static final int[] ISDBT = {1165, 37237}, DVBT2 = {1994, 1296};
	private static final int CARRIED = 473143, EMPTY = 479143, BANDWIDTH = 6000;
	private static final Set<Integer> PIDS = Set.of(256, 257, 8136);

	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = context.getSystemService(UsbManager.class);
	private final Bridge bridge = Bridge.getBridge();

	@After
	public void endSession() {
		// Runs after every test so the next attach starts with no open session; after a SetDetach
		// it just returns false.
		bridge.DeInit();
	}

	/** Attaches a stick carrying one channel (strength 80, quality 70, 2 PLPs) and opens it. */
	private void open(int[] stick) {
		UsbStick.attach(stick[0], stick[1], true);
		UsbStick.carry(CARRIED, 80, 70, 2, 256, 257, 8136);
		assertTrue(bridge.Init(usbManager, context, 0, 0));
	}

	/** Reads a stick register over the bus, as the native driver does. */
	private static int register(int address) {
		int[] value = new int[1];
		// Command is [op 1 = read, address high byte, low byte, count]; for 0x000A it is {1, 0,
		// 10, 1}, and the one-byte reply lands in value[0].
		assertEquals(0, EndeavourT2.busTx(4, new int[] {1, address >> 8, address & 0xFF, 1}));
		assertEquals(0, EndeavourT2.busRx(1, value));
		return value[0];
	}

	private Set<Integer> stream() throws InterruptedException {
		assertTrue(bridge.StartTSData());
		Thread.sleep(100); // the dump thread drops the buffers of the last run
		Set<Integer> pids = ITETuner.readPids();
		assertTrue(bridge.StopTSData());
		return pids;
	}

	@Test
	public void checkDeviceFindsSupportedStickWithPermission() {
		UsbStick.attach(ISDBT[0], ISDBT[1], true);
		assertEquals(0, bridge.CheckDevice(usbManager));
		assertEquals(Bridge.TUNER_TYPE_ISDBT, bridge.GetDeviceType());

		UsbStick.attach(DVBT2[0], DVBT2[1], false);
		// A supported stick without permission gives -2 yet still reports its type; Init then
		// fails and each session call returns its failure value.
		assertEquals(-2, bridge.CheckDevice(usbManager));
		assertEquals(Bridge.TUNER_TYPE_DVBT2, bridge.GetDeviceType());
		assertFalse(bridge.Init(usbManager, context, 0, 0));
		assertFalse(bridge.StartTSData());
		assertEquals(-1, bridge.GetSignalQuality());
		assertEquals(0, bridge.GetT2PlpNumbers(new int[0]));
		assertNull(bridge.GetDriverVersion());

		UsbStick.attach(1, 2, true);
		assertEquals(-1, bridge.CheckDevice(usbManager));
		assertEquals(Bridge.TUNER_TYPE_ERROR, bridge.GetDeviceType());
		assertFalse(bridge.Init(usbManager, context, 0, 0));
		assertEquals(-1, bridge.CheckDevice(null));
	}

	@Test
	public void initOpensAndInitializesTheStick() {
		open(ISDBT);
		assertTrue(bridge.IsAttached());
		// 0x0009 is the register the ISDB-T path writes its tuner id to; 0x000A, the init
		// register, holds 1 on both stick types.
		assertEquals(112, register(0x0009));
		assertEquals(1, register(0x000A));
		bridge.DeInit();
		open(DVBT2);
		assertTrue(bridge.IsAttached());
		assertEquals(1, register(0x000A));
	}

	@Test
	public void detachEndsTheSessionAndResetsTheStick() {
		for (int[] stick : new int[][] {ISDBT, DVBT2}) {
			open(stick);
			assertTrue(bridge.Tune(CARRIED, BANDWIDTH, 0));
			bridge.SetDetach();
			assertFalse(bridge.IsAttached());
			// Tune wrote 0x37 to 0x0003, the low frequency byte (473143 = 0x073837); 0 shows the
			// detach reset the stick, which zeroes all registers on a write to 0x000F.
			assertEquals(0, register(0x0003));
			assertFalse(bridge.Tune(CARRIED, BANDWIDTH, 0));
			assertFalse(bridge.StartTSData());
			assertFalse(bridge.StopTSData());
			assertFalse(bridge.DeInit());
		}
	}

	@Test
	public void tuneLocksOnlyOnACarriedChannel() {
		open(ISDBT);
		// open() carries only CARRIED, so EMPTY reads lock 0 and Tune fails.
		assertFalse(bridge.Tune(EMPTY, BANDWIDTH, 0));
		assertTrue(bridge.Tune(CARRIED, BANDWIDTH, 0));
		assertTrue(bridge.CheckLock());
		bridge.DeInit();
		open(DVBT2);
		assertTrue(bridge.Tune(CARRIED, BANDWIDTH, 1));
		// 0x0006 follows the 4 frequency and 2 bandwidth bytes of the DVB-T2 tune write, where the
		// PLP id lands; PLP 300 must leave 0 there, not its low byte 44.
		assertEquals(1, register(0x0006));
		assertTrue(bridge.Tune(CARRIED, BANDWIDTH, 300));
		assertEquals(0, register(0x0006));
		assertFalse(bridge.Tune(EMPTY, BANDWIDTH, 1));
		assertFalse(bridge.CheckLock());
	}

	@Test
	public void t2PlpNumbersListTheTunedChannelsPlps() {
		open(DVBT2);
		bridge.Tune(CARRIED, BANDWIDTH, 0);
		int[] plp = {-1, -1, -1};
		assertEquals(2, bridge.GetT2PlpNumbers(plp));
		// The count is the channel's 2 PLPs; entries past it stay untouched.
		assertArrayEquals(new int[] {0, 1, -1}, plp);
	}

	@Test
	public void streamsTheTunedChannelsPackets() throws InterruptedException {
		for (int[] stick : new int[][] {ISDBT, DVBT2}) {
			open(stick);
			assertTrue(bridge.Tune(CARRIED, BANDWIDTH, 0));
			assertEquals(-1, bridge.ReadData());
			assertEquals(PIDS, stream());
			bridge.DeInit();
		}
	}

	@Test
	public void pidFilterReplacesTheLastOneAndCanBeDisabled() throws InterruptedException {
		for (int[] stick : new int[][] {ISDBT, DVBT2}) {
			open(stick);
			bridge.Tune(CARRIED, BANDWIDTH, 0);
			// 33 PIDs exceed the 32 slots of the stick's PID table.
			assertFalse(bridge.SetPIDFilter(new int[33]));
			assertTrue(bridge.SetPIDFilter(new int[] {256, 8136}));
			assertTrue(bridge.SetPIDFilter(new int[] {257}));
			// Only 257 comes through, so each SetPIDFilter replaces the previous table rather than
			// adding to it.
			assertEquals(Set.of(257), stream());
			bridge.SetEnablePidFilter(0);
			// With filtering disabled the call still succeeds, but all three carried PIDs pass.
			assertTrue(bridge.SetPIDFilter(new int[] {257}));
			assertEquals(PIDS, stream());
			bridge.DeInit();
		}
	}

	@Test
	public void oneSegModeTakesExactlyOneOneSegPid() {
		open(ISDBT);
		bridge.SetPIDFilter(new int[] {8143});
		// 0x0008 is the one-seg register: one PID such as 8143 sets it, two PIDs or 8144 clear it.
		assertEquals(1, register(0x0008));
		bridge.SetPIDFilter(new int[] {8136, 8137});
		assertEquals(0, register(0x0008));
		bridge.SetPIDFilter(new int[] {8144});
		assertEquals(0, register(0x0008));
		bridge.SetPIDFilter(new int[] {8136});
		bridge.SetDetach();
		open(ISDBT);
		bridge.SetPIDFilter(new int[] {8136});
		assertEquals(1, register(0x0008));
	}

	@Test
	public void signalQualityComesFromTheTunedChannel() {
		open(ISDBT);
		bridge.Tune(CARRIED, BANDWIDTH, 0);
		// ISDB-T takes the third byte read from 0x0010, DVB-T2 the second from 0x0011; both are
		// register 0x0012, giving the 70 of open().
		assertEquals(70, bridge.GetSignalQuality());
		bridge.DeInit();
		open(DVBT2);
		bridge.Tune(CARRIED, BANDWIDTH, 0);
		assertEquals(70, bridge.GetSignalQuality());
	}

	@Test
	public void driverVersionIsTheSticksFirmware() {
		open(DVBT2);
		UsbStick.setFirmware(3, 1, 4);
		assertEquals("3.1.4", bridge.GetDriverVersion());
	}

	@Test
	public void extraDataExReadsBackTheCommand() {
		// Null before any session and on the DVB-T2 stick; only an open ISDB-T session answers.
		assertNull(bridge.GetExtraDataEx(new byte[] {1}));
		open(ISDBT);
		assertArrayEquals(new byte[] {(byte) 160, 1, (byte) 0xF0, 0, 0, 0, 0, 0, 0, 0},
				bridge.GetExtraDataEx(new byte[] {1, (byte) 0xF0}));
		bridge.DeInit();
		open(DVBT2);
		assertNull(bridge.GetExtraDataEx(new byte[] {1}));
	}

	@Test
	public void busFailsWithNoStickOpen() {
		assertEquals(5, EndeavourT2.Add(2, 3));
		UsbStick.attach(DVBT2[0], DVBT2[1], false);
		assertNotEquals(0, Bus.initial(usbManager, context, 0));
		assertNotEquals(0, EndeavourT2.busTx(4, new int[] {1, 0, 0x10, 1}));
		assertNotEquals(0, EndeavourT2.busRx(1, new int[1]));
	}
}
