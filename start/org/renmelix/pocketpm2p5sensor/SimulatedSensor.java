/*
 * Stand-in for the pocket PM2.5/PM10 sensor, used by the start and the tests: a shadow of the USB
 * connection the app opens (Robolectric's ShadowUsbDeviceConnection plays the wire). It records
 * the command lines the app sends and sends the app the lines it is given. Robolectric hands what
 * the sensor sends to the app's UsbRequest within a second.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class SimulatedSensor extends ShadowUsbDeviceConnection {
	/** Every command line the app has sent, without its line ending. */
	public static final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	/** The last line coding the app set: baud rate, stop bits, parity, data bits; then DTR|RTS<<1. */
	public static volatile int[] lineCoding;
	private static volatile SimulatedSensor connected;
	private static UsbDevice device;

	/** Plugs the sensor in: a USB device with one bulk IN and one bulk OUT endpoint. */
	public static void attach(Context context) {
		commands.clear();
		// A packet size of 1 hands every byte to the app as soon as it is sent.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new UsbEndpoint[] {in, out});
		UsbConfiguration configuration = new UsbConfiguration(1, "sensor", 0, 0);
		configuration.setInterfaces(new UsbInterface[] {data});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6015, 0, 0, 0, "sensor", "PM2.5/PM10",
				"1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED);
	}

	public static void detach(Context context) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).removeUsbDevice(device);
		broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED);
	}

	private static void broadcast(Context context, String action) {
		context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends text as the sensor would, to the connection the app has open. */
	public static void send(String text) {
		connected.writeIncomingData(text.getBytes(StandardCharsets.US_ASCII));
	}

	public static void sendLine(String line) {
		send(line + "\r\n");
	}

	/** Waits until the app has sent the command, or fails after five seconds. */
	public static void awaitCommand(String command) throws InterruptedException {
		for (int i = 0; i < 500 && !commands.contains(command); i++) {
			Thread.sleep(10);
		}
		if (!commands.contains(command)) {
			throw new AssertionError(command + " not sent; sent: " + commands);
		}
	}

	@Override
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		connected = this;
		if (request == 0x20) {
			lineCoding = new int[] {(buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24,
					buffer[4], buffer[5], buffer[6], 0};
		} else if (request == 0x22) {
			lineCoding[4] = value;
		}
		return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
	}

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		for (String line : new String(buffer, 0, length, StandardCharsets.US_ASCII).split("[\r\n]+")) {
			if (!line.isEmpty()) commands.add(line);
		}
		return length;
	}
}
