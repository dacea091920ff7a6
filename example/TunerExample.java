/*
 * Example: what a player app gets from Bridge, run under Robolectric on the stand-ins of stubs/
 * (a stick carrying channels, and the two native libraries). Run it with
 *   mvn -q test -Dtest=TunerExample
 */
import android.content.Context;
import android.hardware.usb.UsbManager;
import com.soldalio.usbtuner.Bridge;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ITETuner;
import standin.UsbStick;

@RunWith(RobolectricTestRunner.class)
public class TunerExample {
	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = context.getSystemService(UsbManager.class);
	private final Bridge bridge = Bridge.getBridge();

	@Test
	public void run() throws InterruptedException {
		System.out.println("== ISDB-T stick carrying 473143 and 479143 kHz");
		// Attaching replaces any stick already present and clears its registers, channels and
		// firmware, so each block starts from a blank stick.
		UsbStick.attach(1165, 37237, true);
		// Arguments are the frequency in kHz, strength 80, quality 72 and one PLP, then the PIDs
		// the channel sends: 256, 257 and 8136.
		UsbStick.carry(473143, 80, 72, 1, 256, 257, 8136);
		UsbStick.carry(479143, 55, 40, 1, 512, 513);
		// 485143 kHz matches no carried channel, so its Tune shows the failing case before 473143
		// locks; the filter {256, 8136} should leave 257 out of the streamed buffers.
		session(473143, 485143, 6000, new int[] {256, 8136});
		System.out.println("GetExtraDataEx {1, 2, 3}: " + Arrays.toString(bridge.GetExtraDataEx(new byte[] {1, 2, 3})));
		bridge.SetDetach();
		System.out.println("SetDetach: IsAttached " + bridge.IsAttached());

		System.out.println("== DVB-T2 stick carrying 602000 kHz, firmware 3.1.4");
		UsbStick.attach(1994, 1296, true);
		UsbStick.carry(602000, 91, 83, 3, 4096, 4097, 4098);
		// Set after attach, which zeroes the firmware bytes; the stick answers those bytes at each
		// read, so GetDriverVersion in the session sees 3.1.4.
		UsbStick.setFirmware(3, 1, 4);
		session(602000, 610000, 8000, new int[] {4097});
		bridge.SetDetach();
		System.out.println("SetDetach: IsAttached " + bridge.IsAttached());
	}

	private void session(int carried, int empty, int bandwidth, int[] pids) throws InterruptedException {
		System.out.println("CheckDevice: " + bridge.CheckDevice(usbManager) + ", type " + bridge.GetDeviceType());
		System.out.println("Init: " + bridge.Init(usbManager, context, 0, 0) + ", IsAttached " + bridge.IsAttached());
		System.out.println("Tune " + empty + ": " + bridge.Tune(empty, bandwidth, 0));
		System.out.println("Tune " + carried + ": " + bridge.Tune(carried, bandwidth, 0));
		System.out.println("GetSignalQuality: " + bridge.GetSignalQuality());
		int[] plp = new int[256];
		// The count bounds the copy below, so entries past it in the 256-slot array are not
		// printed.
		long plpCount = bridge.GetT2PlpNumbers(plp);
		System.out.println("GetT2PlpNumbers: " + plpCount + " " + Arrays.toString(Arrays.copyOf(plp, (int) plpCount)));
		System.out.println("GetDriverVersion: " + bridge.GetDriverVersion());
		System.out.println("SetPIDFilter " + Arrays.toString(pids) + ": " + bridge.SetPIDFilter(pids));
		bridge.StartTSData();
		Thread.sleep(100); // the dump thread drops the buffers of the last run
		// Each read waits up to 2 s for ReadData to hand over a buffer, and prints null if none
		// comes.
		for (int i = 0; i < 3; i++)
			System.out.println("ReadData buffer, PIDs: " + ITETuner.readPids());
		System.out.println("StopTSData: " + bridge.StopTSData());
	}
}
