/*
 * Stand-in for the Physicaloid USB-serial library's UartConfig (no registry here serves that
 * library): the serial settings Physicaloid.setConfig sends to the adapter. Only the constructor
 * MainActivity calls. Stop bits and parity are the CDC line-coding codes: stop bits 0 one bit,
 * 1 one and a half, 2 two; parity 0 none, 1 odd, 2 even.
 */
package com.physicaloid.lib.usb.driver.uart;

public class UartConfig {
    public int baudrate;
    public int dataBits;
    public int stopBits;
    public int parity;
    public boolean dtrOn;
    public boolean rtsOn;

    public UartConfig(int baudrate, int dataBits, int stopBits, int parity, boolean dtrOn, boolean rtsOn) {
        this.baudrate = baudrate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.dtrOn = dtrOn;
        this.rtsOn = rtsOn;
    }
}
