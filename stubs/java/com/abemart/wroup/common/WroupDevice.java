// Stand-in for wroup's WroupDevice (com.abemart.wroup, Wi-Fi P2P groups, not on Maven Central): a
// member of a group, with the address its messages reach it at. Devices are equal when their MAC is.
package com.abemart.wroup.common;

import java.util.Objects;

public class WroupDevice {
    private String deviceName;
    private String deviceMac;
    private String deviceServerSocketIP;
    private int deviceServerSocketPort;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceServerSocketIP() {
        return deviceServerSocketIP;
    }

    public void setDeviceServerSocketIP(String deviceServerSocketIP) {
        this.deviceServerSocketIP = deviceServerSocketIP;
    }

    public int getDeviceServerSocketPort() {
        return deviceServerSocketPort;
    }

    public void setDeviceServerSocketPort(int deviceServerSocketPort) {
        this.deviceServerSocketPort = deviceServerSocketPort;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WroupDevice && Objects.equals(deviceMac, ((WroupDevice) o).deviceMac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceMac);
    }

    @Override
    public String toString() {
        return "WroupDevice{" + deviceName + ", " + deviceMac + ", " + deviceServerSocketIP + ":" + deviceServerSocketPort + "}";
    }
}
