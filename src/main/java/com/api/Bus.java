package com.api;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The USB bus to the stick: commands go out on the bulk OUT endpoint, replies come back on the
 * bulk IN endpoint, and TS data arrives on endpoint 0x84.
 */
public class Bus {
	public static UsbDeviceConnection connection = null;
	public static UsbEndpoint ep4TSRead = null;
	private static UsbEndpoint epCmdWrite = null;
	private static UsbEndpoint epCmdRead = null;
	
	private static final int TS_ENDPOINT = 0x84;
	private static final int TIMEOUT = 1000;
	private static final long ERROR = 1;
	
	/**
	 * Opens the first attached device that has permission and claims its interface 0. Returns 0,
	 * or ERROR while no device can be opened.
	 */
	public static synchronized long initial(UsbManager usbMgr, Context ctxt, int vitVerDev) {
		for (UsbDevice device : usbMgr.getDeviceList().values()) {
			if (!usbMgr.hasPermission(device) || device.getInterfaceCount() == 0)
				continue;
			UsbInterface intf = device.getInterface(0);
			UsbDeviceConnection conn = usbMgr.openDevice(device);
			if (conn == null)
				continue;
			if (!conn.claimInterface(intf, true)) {
				conn.close();
				continue;
			}
			for (int i = 0; i < intf.getEndpointCount(); i++) {
				UsbEndpoint ep = intf.getEndpoint(i);
				if (ep.getAddress() == TS_ENDPOINT)
					ep4TSRead = ep;
				else if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
					epCmdWrite = ep;
				else
					epCmdRead = ep;
			}
			if (connection != null)
				connection.close();
			connection = conn;
			return 0;
		}
		return ERROR;
	}
	
	/**
	 * Sends txLength bytes, given as ints 0..255, on the command endpoint.
	 */
	public static synchronized long busTx(int txLength, int[] txBuffer) {
		if (connection == null)
			return ERROR;
		byte[] data = new byte[txLength];
		for (int i = 0; i < txLength; i++)
			data[i] = (byte) txBuffer[i];
		return connection.bulkTransfer(epCmdWrite, data, txLength, TIMEOUT) == txLength ? 0 : ERROR;
	}
	
	/**
	 * Reads rxLength bytes from the reply endpoint into rxBuffer as ints 0..255.
	 */
	public static synchronized long busRx(int rxLength, int[] rxBuffer) {
		if (connection == null)
			return ERROR;
		byte[] data = new byte[rxLength];
		if (connection.bulkTransfer(epCmdRead, data, rxLength, TIMEOUT) != rxLength)
			return ERROR;
		for (int i = 0; i < rxLength; i++)
			rxBuffer[i] = data[i] & 0xFF;
		return 0;
	}
}
