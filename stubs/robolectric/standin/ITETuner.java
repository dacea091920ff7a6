/*
 * Stand-in for the native library ITETuner, the player-side consumer, which can't be had: a
 * Robolectric shadow of Bridge's NInitLibrary/NDeInitLibrary that keeps the bridge and its
 * buffers while a session is open, and the consumer's read of buffers[bridge.ReadData()].
 */
package standin;

import com.soldalio.usbtuner.Bridge;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.TreeSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Bridge.class)
public class ITETuner {
	private static Bridge bridge;
	private static ByteBuffer[] buffers;

	@Implementation
	protected static int NInitLibrary(Bridge b, ByteBuffer[] bufferList) {
		bridge = b;
		buffers = bufferList;
		return 0;
	}

	@Implementation
	protected static int NDeInitLibrary() {
		bridge = null;
		buffers = null;
		return 0;
	}

	/** Waits up to 2 s for ReadData to hand over a buffer; gives the PIDs of its packets, or null. */
	public static Set<Integer> readPids() throws InterruptedException {
		for (int wait = 0; wait < 200 && bridge != null; wait++) {
			int index = bridge.ReadData();
			if (index >= 0) {
				ByteBuffer buffer = buffers[index];
				Set<Integer> pids = new TreeSet<>();
				for (int at = 0; at + 188 <= buffer.capacity(); at += 188)
					pids.add((buffer.get(at + 1) & 0x1F) << 8 | buffer.get(at + 2) & 0xFF);
				return pids;
			}
			Thread.sleep(10);
		}
		return null;
	}
}
