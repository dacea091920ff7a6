/*
 * Stand-in for the USB stick's TS endpoint: a Robolectric shadow of UsbRequest. A queued request
 * is filled by the stick (UsbStick) at once and waits in its completed list for requestWait().
 */
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class UsbStickRequest {
	@RealObject private UsbRequest realRequest;
	private UsbDeviceConnection connection;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		this.connection = connection;
		return true;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		if (connection == null || !((UsbStick) Shadow.extract(connection)).usable()) return false;
		UsbStick.fill(buffer, length);
		UsbStick.completed.add(realRequest);
		return true;
	}

	@Implementation
	protected boolean cancel() {
		return UsbStick.completed.remove(realRequest);
	}

	@Implementation
	protected void close() {
		UsbStick.completed.remove(realRequest);
		connection = null;
	}
}
