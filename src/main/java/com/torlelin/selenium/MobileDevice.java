/*
 * A thin handle on one device in which each method forwards straight to the shared client. Only
 * release and getName use the stored name; the other calls pass no device name, so they act on
 * whatever the client itself targets.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;

public class MobileDevice {

    private Client client;
    String deviceName;

    public MobileDevice(Client client, String deviceName) {
        this.client = client;
        this.deviceName = deviceName;
    }

    public String getLog() {
        return client.getDeviceLog();
    }

    public void clearLog() {
        client.clearDeviceLog();
    }

    public void closeKeyboard() {
        client.closeKeyboard();
    }

    public void release() {
        // The stored name goes with three fixed flags.
        client.releaseDevice(deviceName, false, false, true);
    }

    public String getName() {
        return deviceName;
    }

    public boolean reboot(int timeout) {
        return client.reboot(timeout);
    }

    public void sendText(String text) {
        client.sendText(text);
    }

    public String runJavascript(String script) {
        // The script is passed after an empty string and zero as the first two arguments.
        return client.hybridRunJavascript("", 0, script);
    }

    public void close() {
        client.closeDevice();
    }

    public void openScreen() {
        client.openDevice();
    }

    public void swipe(String direction, int offset, int time) {
        client.swipe(direction, offset, time);
    }

}
