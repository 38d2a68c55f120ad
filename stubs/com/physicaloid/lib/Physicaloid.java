/*
 * Stand-in for the Physicaloid USB-serial library (no registry here serves it): a small working
 * CDC-ACM serial port over Android's USB host API, with only the members MainActivity calls.
 * open() takes the first attached device the app has permission for, claims its interfaces and
 * finds its bulk IN and OUT endpoints; a reader thread of its own receives on the IN endpoint
 * through UsbRequest, and read() hands on what has arrived.
 */
package com.physicaloid.lib;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.physicaloid.lib.usb.driver.uart.UartConfig;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class Physicaloid {
    private static final int TIMEOUT_MS = 1000;
    // CDC-ACM class requests (USB CDC PSTN subclass 6.3).
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbManager mUsbManager;
    private UsbDevice mDevice;
    private volatile UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpointOut;
    private volatile UsbRequest mRequest;
    private Thread mReader;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    public Physicaloid(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized boolean open() {
        if (isOpened()) {
            return true;
        }
        UsbDevice device = null;
        for (UsbDevice d : mUsbManager.getDeviceList().values()) {
            if (mUsbManager.hasPermission(d)) {
                device = d;
                break;
            }
        }
        if (device == null) {
            return false;
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) {
            return false;
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            connection.claimInterface(intf, true);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        if (in == null || out == null) {
            release(device, connection);
            return false;
        }
        mDevice = device;
        mConnection = connection;
        mEndpointOut = out;
        synchronized (mReceived) {
            mReceived.reset();
        }
        UsbRequest request = new UsbRequest();
        request.initialize(connection, in);
        mRequest = request;
        int packetSize = in.getMaxPacketSize();
        mReader = new Thread(() -> receive(connection, request, packetSize), "Physicaloid reader");
        mReader.start();
        return true;
    }

    public boolean isOpened() {
        return mConnection != null;
    }

    public boolean close() {
        UsbDeviceConnection connection;
        UsbRequest request;
        synchronized (this) {
            connection = mConnection;
            request = mRequest;
            mConnection = null;
            mRequest = null;
        }
        if (connection == null) {
            return true;
        }
        // Closing the request frees a reader waiting in queue().
        request.close();
        try {
            mReader.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        release(mDevice, connection);
        return true;
    }

    /** Copies what has arrived into buf; 0 when nothing has. */
    public int read(byte[] buf) {
        synchronized (mReceived) {
            byte[] data = mReceived.toByteArray();
            int len = Math.min(data.length, buf.length);
            System.arraycopy(data, 0, buf, 0, len);
            mReceived.reset();
            mReceived.write(data, len, data.length - len);
            return len;
        }
    }

    public int write(byte[] buf, int size) {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            return -1;
        }
        return connection.bulkTransfer(mEndpointOut, buf, size, TIMEOUT_MS);
    }

    /**
     * This stub sends only the CDC-ACM class requests, whatever chip the device has, while the
     * real Physicaloid library picks a driver for each adapter chip, such as FTDI or CP210x, and
     * configures each one with that chip's own requests.
     */
    public boolean setConfig(UartConfig config) {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            return false;
        }
        int baud = config.baudrate;
        byte[] lineCoding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
                (byte) config.stopBits, (byte) config.parity, (byte) config.dataBits};
        int lineState = (config.dtrOn ? 1 : 0) | (config.rtsOn ? 2 : 0);
        return connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, TIMEOUT_MS) >= 0
                && connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, lineState, 0, null, 0, TIMEOUT_MS) >= 0;
    }

    private void receive(UsbDeviceConnection connection, UsbRequest request, int packetSize) {
        ByteBuffer buffer = ByteBuffer.allocate(packetSize);
        while (request == mRequest) {
            buffer.clear();
            if (!request.queue(buffer) || connection.requestWait() != request) {
                return;
            }
            synchronized (mReceived) {
                mReceived.write(buffer.array(), 0, buffer.position());
            }
        }
    }

    private static void release(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
        connection.close();
    }
}
