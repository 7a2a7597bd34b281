/*
 * Each device command works on the device chosen by setDevice or waitForDevice and throws
 * InternalException until one is chosen; host, port and the session flag are ignored. Element
 * commands take xpath= or css= locators. They poll the zone's document every 50 ms up to the
 * default timeout, then log the command through record. record also adds the command to the report
 * steps while a test name is set, and it empties the last-result map. A launched app shows a copy
 * of its installed dump, so edits on screen leave the dump untouched. generateReport writes the
 * steps to testName.xml under the base and report directories.
 */
package com.torlelin.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for the device-automation client, written from the library's calls. Instead of a
 * device server at host:port it runs the commands in-process against simulated devices: the farm
 * is listed in devices.xml, each screen ("NATIVE", "WEB") is a jsoup document, an app is an XML
 * dump of its native screen, scripts run in Rhino, and there is no renderer.
 */
public class Client {

    /** A simulated device: its reservation, log, installed apps and screens. */
    private static class Device {
        final String name;
        final String os;
        boolean reserved = false;
        final StringBuilder log = new StringBuilder();
        // Installed apps by launch name ("package/activity"), each its native screen dump.
        final Map<String, Document> apps = new LinkedHashMap<>();
        String foreground = null;
        final Map<String, Document> screens = new HashMap<>();

        Device(String name, String os) {
            this.name = name;
            this.os = os;
            clearScreens();
        }

        void clearScreens() {
            // An empty screen keeps a root element, as xpath lookups need one.
            screens.put("NATIVE", xml("<screen/>"));
            screens.put("WEB", xml("<screen/>"));
            foreground = null;
        }
    }

    private interface Io<T> {
        T run() throws IOException;
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private Device selected = null;
    private final Map<String, Object> lastResult = new HashMap<>();
    private int defaultTimeout = 0;
    private String projectBaseDirectory = "";
    private String reportDirectory = null;
    // The reporter is on while testName is set.
    private String testName = null;
    private final List<String> steps = new ArrayList<>();

    public Client(String host, int port, boolean useSessionID) {
        // No connection is opened: the device farm comes from devices.xml on the class path.
        Document farm = io(() -> {
            try (InputStream in = Client.class.getResourceAsStream("/devices.xml")) {
                return Jsoup.parse(in, "UTF-8", "", Parser.xmlParser());
            }
        });
        for (Element device : farm.select("device")) {
            devices.put(device.attr("name"), new Device(device.attr("name"), device.attr("os")));
        }
    }

    // Devices

    public void setDevice(String deviceName) {
        waitForDevice(deviceName, 0);
    }

    public String waitForDevice(String deviceName, int timeout) {
        selected = listed(deviceName);
        selected.reserved = true;
        return deviceName;
    }

    public void releaseDevice(String deviceName, boolean releaseAgent, boolean removeFromDeviceList, boolean releaseFromCloud) {
        Device device = listed(deviceName);
        device.reserved = false;
        if (selected == device) {
            selected = null;
        }
    }

    public void releaseClient() {
        for (Device device : devices.values()) {
            device.reserved = false;
        }
        selected = null;
    }

    public String getDevicesInformation() {
        Document information = xml("");
        Element root = information.appendElement("devices");
        for (Device device : devices.values()) {
            root.appendElement("device").attr("name", device.name).attr("os", device.os).attr("reserved", String.valueOf(device.reserved));
        }
        return information.outerHtml();
    }

    public void setDefaultTimeout(int timeout) {
        defaultTimeout = timeout;
    }

    public Map<String, Object> getLastCommandResultMap() {
        return lastResult;
    }

    // Device commands

    public String getDeviceLog() {
        return device().log.toString();
    }

    public void clearDeviceLog() {
        device().log.setLength(0);
    }

    public void sendText(String text) {
        record("sendText", text);
    }

    public void swipe(String direction, int offset, int time) {
        record("swipe", direction, offset, time);
    }

    public void closeKeyboard() {
        record("closeKeyboard");
    }

    public void openDevice() {
        record("openDevice");
    }

    public void closeDevice() {
        record("closeDevice");
    }

    public void startVideoRecord() {
        record("startVideoRecord");
    }

    public void stopVideoRecord() {
        record("stopVideoRecord");
    }

    public boolean reboot(int timeout) {
        device().clearScreens();
        record("reboot", timeout);
        return true;
    }

    public String capture(String name) {
        record("capture", name);
        // No renderer: the picture is blank, of a phone screen's proportions.
        File file = io(() -> {
            File png = File.createTempFile("capture", ".png");
            ImageIO.write(new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB), "png", png);
            return png;
        });
        lastResult.put("outFile", file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    public String hybridRunJavascript(String webViewLocator, int index, String script) {
        record("hybridRunJavascript", webViewLocator, index, script);
        return runScript(script, null);
    }

    // Applications

    public boolean install(String path, boolean instrument, boolean keepData) {
        Device device = device();
        record("install", path, instrument, keepData);
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        Document dump = io(() -> Jsoup.parse(file, "UTF-8", "", Parser.xmlParser()));
        String launchName = dump.child(0).attr("package");
        device.apps.put(launchName, dump);
        lastResult.put("package", launchName);
        return true;
    }

    public void launch(String activityURL, boolean instrument, boolean stopIfRunning) {
        Device device = device();
        if (activityURL.contains("http://") || activityURL.contains("https://")) {
            Document page = io(() -> Jsoup.connect(activityURL).get());
            // No renderer: every element counts as on screen, and carries its text and tag as
            // the lookups read them.
            for (Element element : page.child(0).getAllElements()) {
                if (!element.hasAttr("text")) element.attr("text", element.ownText());
                if (!element.hasAttr("nodeName")) element.attr("nodeName", element.tagName());
                if (!element.hasAttr("onScreen")) element.attr("onScreen", "true");
            }
            device.screens.put("WEB", page);
        } else {
            String app = installed(activityURL);
            if (app == null) {
                throw new InternalException(null, "application is not installed: " + activityURL, "USER_INPUT_ERROR");
            }
            show(device, app);
        }
        record("launch", activityURL, instrument, stopIfRunning);
    }

    public void applicationClearData(String packageName) {
        Device device = device();
        String app = installed(packageName);
        if (app != null && app.equals(device.foreground)) {
            show(device, app);
        }
        record("applicationClearData", packageName);
    }

    public boolean applicationClose(String packageName) {
        Device device = device();
        String app = installed(packageName);
        boolean onScreen = app != null && app.equals(device.foreground);
        if (onScreen) {
            device.screens.put("NATIVE", xml("<screen/>"));
            device.foreground = null;
        }
        record("applicationClose", packageName);
        return onScreen;
    }

    public boolean uninstall(String packageName) {
        Device device = device();
        String app = installed(packageName);
        if (app != null) {
            device.apps.remove(app);
        }
        record("uninstall", packageName);
        return app != null;
    }

    // Elements

    public int getElementCount(String zone, String element) {
        return matches(zone, element).size();
    }

    public String getText(String zone) {
        return screen(zone).outerHtml();
    }

    public String elementGetProperty(String zone, String element, int index, String property) {
        Element found = find(zone, element, index);
        return found.hasAttr(property) ? found.attr(property) : null;
    }

    public String elementSetProperty(String zone, String element, int index, String property, String value) {
        return act("elementSetProperty", zone, element, index, property, value).attr(property, value).attr(property);
    }

    public void elementSendText(String zone, String element, int index, String text) {
        act("elementSendText", zone, element, index, text).attr("text", text);
    }

    public void click(String zone, String element, int index, int clickCount) {
        act("click", zone, element, index, clickCount);
    }

    public void click(String zone, String element, int index, int clickCount, int x, int y) {
        act("click", zone, element, index, clickCount, x, y);
    }

    public void longClick(String zone, String element, int index, int clickCount, int x, int y) {
        act("longClick", zone, element, index, clickCount, x, y);
    }

    public void clickIn(String zone, String searchElement, int index, String direction, String clickElementZone, String clickElement,
                        int clickElementIndex, int width, int height, int clickCount) {
        find(clickElementZone, clickElement, clickElementIndex);
        act("clickIn", zone, searchElement, index, direction, clickElementZone, clickElement, clickElementIndex, width, height, clickCount);
    }

    public void drag(String zone, String element, int index, int xOffset, int yOffset) {
        act("drag", zone, element, index, xOffset, yOffset);
    }

    public void elementSwipe(String zone, String element, int index, String direction, int offset, int time) {
        act("elementSwipe", zone, element, index, direction, offset, time);
    }

    public void verifyElementFound(String zone, String element, int index) {
        find(zone, element, index);
    }

    public void verifyElementNotFound(String zone, String element, int index) {
        if (lookup(zone, element, index, 0) != null) {
            throw new InternalException(null, "element found", "USER_INPUT_ERROR");
        }
    }

    public boolean waitForElement(String zone, String element, int index, int timeout) {
        return lookup(zone, element, index, timeout) != null;
    }

    public String runNativeAPICall(String zone, String element, int index, String script) {
        return runScript(script, act("runNativeAPICall", zone, element, index, script));
    }

    // Tables and lists: the commands take no zone, they act on the NATIVE screen.

    public int elementGetTableRowsCount(String element, int index, boolean visible) {
        int count = 0;
        for (Element row : find("NATIVE", element, index).children()) {
            if (!visible || "true".equals(row.attr("onScreen"))) {
                count++;
            }
        }
        return count;
    }

    public void elementScrollToTableRow(String element, int index, int row) {
        Elements rows = find("NATIVE", element, index).children();
        if (row < 0 || row >= rows.size()) {
            throw new InternalException(null, "no such row: " + row, "USER_INPUT_ERROR");
        }
        rows.get(row).attr("onScreen", "true");
        record("elementScrollToTableRow", element, index, row);
    }

    public void elementListSelect(String listElement, String elementText, int index, boolean click) {
        // The item is named as "text=T".
        String text = elementText.substring(elementText.indexOf('=') + 1);
        Elements items = find("NATIVE", listElement, 0).getElementsByAttributeValue("text", text);
        if (index < 0 || index >= items.size()) {
            throw new InternalException(null, "no list item " + elementText + " at " + index, "USER_INPUT_ERROR");
        }
        items.get(index).attr("onScreen", "true");
        record("elementListSelect", listElement, elementText, index, click);
        if (click) {
            record("click", elementText, index);
        }
    }

    // Reports

    public void setProjectBaseDirectory(String projectBaseDirectory) {
        this.projectBaseDirectory = projectBaseDirectory;
    }

    public void setReporter(String reporterName, String directory, String testName) {
        if (!"xml".equals(reporterName)) {
            throw new InternalException(null, "unknown report format: " + reporterName, "USER_INPUT_ERROR");
        }
        this.reportDirectory = directory;
        this.testName = testName;
    }

    public String generateReport() {
        if (testName == null) {
            return null;
        }
        Document report = xml("");
        Element root = report.appendElement("report").attr("name", testName);
        for (String step : steps) {
            root.appendElement("step").text(step);
        }
        Path file = Path.of(projectBaseDirectory).resolve(reportDirectory).resolve(testName + ".xml");
        io(() -> {
            Files.createDirectories(file.getParent());
            return Files.writeString(file, report.outerHtml());
        });
        return file.toAbsolutePath().toString();
    }

    public String generateReport(boolean releaseClient) {
        String path = generateReport();
        if (releaseClient) {
            releaseClient();
        }
        return path;
    }

    // Helpers

    private static Document xml(String markup) {
        return Jsoup.parse(markup, "", Parser.xmlParser());
    }

    private static <T> T io(Io<T> action) {
        try {
            return action.run();
        } catch (IOException e) {
            throw new InternalException(e, e.getMessage(), "INTERNAL_ERROR");
        }
    }

    private Device listed(String deviceName) {
        Device device = devices.get(deviceName);
        if (device == null) {
            throw new InternalException(null, "no such device: " + deviceName, "USER_INPUT_ERROR");
        }
        return device;
    }

    private Device device() {
        if (selected == null) {
            throw new InternalException(null, "no device is set", "USER_INPUT_ERROR");
        }
        return selected;
    }

    /** Appends the command to the device log and, while the reporter is on, to the report. */
    private void record(String command, Object... args) {
        String line = command + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")";
        device().log.append(line).append('\n');
        if (testName != null) {
            steps.add(line);
        }
        lastResult.clear();
    }

    /** The launch name of the installed app named by its launch name or its package. */
    private String installed(String name) {
        for (String launchName : device().apps.keySet()) {
            if (launchName.equals(name) || launchName.split("/")[0].equals(name)) {
                return launchName;
            }
        }
        return null;
    }

    private static void show(Device device, String app) {
        device.screens.put("NATIVE", device.apps.get(app).clone());
        device.foreground = app;
    }

    private Document screen(String zone) {
        Document screen = device().screens.get(zone);
        if (screen == null) {
            throw new InternalException(null, "no such zone: " + zone, "USER_INPUT_ERROR");
        }
        return screen;
    }

    private Elements matches(String zone, String element) {
        Document screen = screen(zone);
        if (element.startsWith("xpath=")) {
            return screen.selectXpath(element.substring("xpath=".length()));
        } else if (element.startsWith("css=")) {
            return screen.select(element.substring("css=".length()));
        }
        throw new InternalException(null, "element must be xpath=… or css=…: " + element, "USER_INPUT_ERROR");
    }

    /** The index-th match, waited for up to timeout ms; null when it did not come. */
    private Element lookup(String zone, String element, int index, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            Elements found = matches(zone, element);
            if (index < found.size()) {
                return found.get(index);
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private Element find(String zone, String element, int index) {
        Element found = lookup(zone, element, index, defaultTimeout);
        if (found == null) {
            throw new InternalException(null, "element not found", "USER_INPUT_ERROR");
        }
        return found;
    }

    /** Finds the element of args (zone, element, index, …) and records the command. */
    private Element act(String command, Object... args) {
        Element found = find((String) args[0], (String) args[1], (Integer) args[2]);
        record(command, args);
        return found;
    }

    private static String runScript(String script, Element view) {
        Context context = Context.enter();
        try {
            Scriptable scope = context.initSafeStandardObjects();
            Scriptable attributes = context.newObject(scope);
            if (view != null) {
                for (Attribute attribute : view.attributes()) {
                    ScriptableObject.putProperty(attributes, attribute.getKey(), attribute.getValue());
                }
            }
            ScriptableObject.putProperty(scope, "view", attributes);
            return Context.toString(context.evaluateString(scope, script, "script", 1, null));
        } finally {
            Context.exit();
        }
    }
}
