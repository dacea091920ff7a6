/*
 * Stand-in for the native library EndeavourT2-jni (the DVB-T2 driver), which can't be had: a
 * Robolectric shadow of the EndeavourT2 natives that Bridge calls. Like the driver, each one
 * talks to the stick only through EndeavourT2.busTx/busRx, in the bus protocol of DESIGN.md, and
 * returns 0 or the bus's error.
 */
package standin;

import com.api.EndeavourT2;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EndeavourT2.class)
public class EndeavourT2Jni {
	private static final int OP_WRITE = 0, OP_READ = 1;
	private static final int REG_FREQUENCY = 0x0000, REG_INIT = 0x000A, REG_RESET = 0x000F,
			REG_LOCK = 0x0010, REG_STRENGTH = 0x0011, REG_BER = 0x0014, REG_UBC = 0x0018,
			REG_PLP_COUNT = 0x0013, REG_RF_LEVEL = 0x001C, REG_PID_FILTER = 0x0020,
			REG_PID_TABLE = 0x0040, PID_SLOTS = 32, REG_FIRMWARE = 0x0080;

	private static long transfer(int op, int address, int n, int[] data) {
		int[] command = new int[op == OP_WRITE ? 4 + n : 4];
		command[0] = op;
		command[1] = address >> 8 & 0xFF;
		command[2] = address & 0xFF;
		command[3] = n;
		for (int i = 4; i < command.length; i++) command[i] = data[i - 4] & 0xFF;
		long result = EndeavourT2.busTx(command.length, command);
		return result != 0 || op == OP_WRITE ? result : EndeavourT2.busRx(n, data);
	}

	private static long write(int address, int... data) {
		return transfer(OP_WRITE, address, data.length, data);
	}

	private static long read(int address, int[] data) {
		return transfer(OP_READ, address, data.length, data);
	}

	private static long word(int[] bytes) {
		long value = 0;
		for (int b : bytes) value = value << 8 | b;
		return value;
	}

	private static long writePidTable(int count, int[] pids) {
		int[] table = new int[2 * PID_SLOTS];
		Arrays.fill(table, 0xFF);
		for (int i = 0; i < count; i++) {
			table[2 * i] = pids[i] >> 8;
			table[2 * i + 1] = pids[i];
		}
		return write(REG_PID_TABLE, table);
	}

	@Implementation
	protected long init() {
		return write(REG_INIT, 1);
	}

	@Implementation
	protected long IT9300_reboot(int reset) {
		return write(REG_RESET, 1);
	}

	@Implementation
	protected long set_DVBT2(int frequencyKHz, int bandwidth, int plpId, boolean[] locked) {
		long result = write(REG_FREQUENCY, frequencyKHz >> 24, frequencyKHz >> 16, frequencyKHz >> 8,
				frequencyKHz, bandwidth >> 8, bandwidth, plpId);
		return result != 0 ? result : checkLock(locked);
	}

	@Implementation
	protected long checkLock(boolean[] locked) {
		int[] lock = new int[1];
		long result = read(REG_LOCK, lock);
		locked[0] = lock[0] == 1;
		return result;
	}

	@Implementation
	protected long getBER(double[] ber) {
		int[] bytes = new int[4];
		long result = read(REG_BER, bytes);
		ber[0] = word(bytes) / 1e9;
		return result;
	}

	@Implementation
	protected long getUBC(long[] ubc) {
		int[] bytes = new int[4];
		long result = read(REG_UBC, bytes);
		ubc[0] = word(bytes);
		return result;
	}

	@Implementation
	protected long getSS(int[] signalStrength, int[] signalQuality, int[] rfStrength) {
		int[] bytes = new int[2];
		long result = read(REG_STRENGTH, bytes);
		signalStrength[0] = bytes[0];
		signalQuality[0] = bytes[1];
		return result != 0 ? result : read(REG_RF_LEVEL, rfStrength);
	}

	@Implementation
	protected long enPidFilter(int pidNum, int[] pid) {
		long result = writePidTable(pidNum, pid);
		return result != 0 ? result : write(REG_PID_FILTER, 1);
	}

	@Implementation
	protected long disPidFilter() {
		long result = write(REG_PID_FILTER, 0);
		return result != 0 ? result : writePidTable(0, null);
	}

	@Implementation
	protected long getT2PlpNum(int[] plpNum) {
		return read(REG_PLP_COUNT, plpNum);
	}

	@Implementation
	protected long getDriverVersion(int[] version) {
		return read(REG_FIRMWARE, version);
	}
}
