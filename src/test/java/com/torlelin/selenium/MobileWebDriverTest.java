/*
 * Drives MobileWebDriver, its devices, applications, elements and options against the in-process
 * Client, which simulates the device farm from devices.xml and keeps each screen as a jsoup
 * document. Most tests begin with launched(), which selects the Pixel device and installs and
 * launches APP from a temp file. The web tests serve PAGE through open(), and the page is read in
 * before the server stops. Assertions mostly read back what the Client recorded: each command as a
 * name(args) line in the device log or report, and reservation flags in getDeviceInformation.
 */
package com.torlelin.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.client.Client;
import com.torlelin.client.InternalException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;

/** The library's jobs through MobileWebDriver, with the client stand-in as the device server. */
class MobileWebDriverTest {

    // The native screen of the test app.
    private static final String APP = "<app package=\"com.example.shop/.Main\">"
            + "<view id=\"form\" class=\"Form\" text=\"Sign in\" hidden=\"false\" onScreen=\"true\">"
            + "<view id=\"user\" class=\"EditText\" text=\"\" hidden=\"false\" onScreen=\"true\" enabled=\"true\" selected=\"false\" locationSize=\"10,20,300,40\"/>"
            + "<view id=\"pass\" class=\"EditText\" text=\"\" hidden=\"false\" onScreen=\"true\" enabled=\"false\" selected=\"true\"/>"
            + "</view>"
            + "<view id=\"login\" name=\"login\" class=\"Button\" text=\"Log in\" hidden=\"false\" onScreen=\"true\"/>"
            + "<view id=\"secret\" name=\"secret\" class=\"Button\" text=\"Secret\" hidden=\"true\" onScreen=\"true\"/>"
            + "<view id=\"list\" class=\"List\" hidden=\"false\" onScreen=\"true\">"
            + "<view text=\"Apples\" onScreen=\"true\"/><view text=\"Pears\" onScreen=\"false\"/><view text=\"Plums\" onScreen=\"false\"/>"
            + "</view></app>";

    /**
     * Body holds exactly three elements (a, p, input), which the css count in
     * webLookupsReadTheWebScreenWithoutAskingHidden relies on. The p is hidden only by the HTML
     * hidden attribute, not by a hidden="true" value.
     */
    private static final String PAGE = "<html><body><a id=\"home\" href=\"/\">Home page</a>"
            + "<p id=\"h\" hidden>Hidden</p><input id=\"q\" class=\"q\"></body></html>";

    /**
     * Locator the driver logs for By.id("user") in native mode: zone, then an xpath that adds a
     * hidden='false' filter. actionsReachTheElement replaces it with the word user to keep its
     * expected log short.
     */
    private static final String USER = "NATIVE, xpath=//*[@id='user' and @hidden='false']";

    /**
     * JUnit gives each test a new folder, so app dumps and reports written here don't carry over
     * between tests.
     */
    @TempDir
    Path dir;

    /** Sets a device on the driver and installs and launches the test app on it. */
    private MobileWebDriver launched(MobileWebDriver driver) throws IOException {
        // A device must be selected first: the Client's install and launch act on the selected
        // device and throw when none is set.
        driver.setDevice("Pixel");
        // Writes APP to shop.xml and installs from that path. The Client takes the root's package
        // attribute, com.example.shop/.Main, as the app's launch name.
        MobileApplication app = driver.application(Files.writeString(dir.resolve("shop.xml"), APP).toString());
        app.install(false);
        app.launch(false, true);
        return driver;
    }

    private MobileWebDriver launched() throws IOException {
        // Wraps a Client built here, with no project folder, report format or test name passed to
        // the driver.
        return launched(new MobileWebDriver(new Client("localhost", 8889, true)));
    }

    /** Serves the page on the loopback interface while the driver gets it; returns its url. */
    private static String open(MobileWebDriver driver, String page) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Built from the bound address, because the chosen port is known only after the server
            // has started.
            String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
            // The page is fetched during get while the server is still up. The tests that call
            // open() then look up its elements after stop, so get must already have read the page
            // in.
            driver.get(url);
            return url;
        } finally {
            // A delay of 0 stops the server at once, without waiting for exchanges still open.
            server.stop(0);
        }
    }

    @Test
    void reportListsTheCommandsRunAndReleaseLetsGoOfTheDevice() throws IOException {
        // Project folder dir, xml reports, and null for both report folder and test name. The
        // report is then read from dir/reports/Untilted.xml, so those two nulls led to reports and
        // Untilted.
        MobileWebDriver driver = launched(new MobileWebDriver("localhost", 8889, dir.toString(), "xml", null, null));
        driver.findElement(By.id("user")).sendKeys("ann");
        assertEquals("ann", driver.findElement(By.id("user")).getText());
        driver.findElement(By.id("login")).click();
        // The report is read only after close, so close must write it. The Pixel is still reserved
        // afterwards, as the assertion on reserved="true" below shows.
        driver.close();

        // Zone NATIVE, the id turned into an xpath with the hidden filter, index 0, then the typed
        // text.
        String sent = "elementSendText(NATIVE, xpath=//*[@id='user' and @hidden='false'], 0, ann)";
        String report = Files.readString(dir.resolve("reports/Untilted.xml"));
        // The trailing 0, 1 of the click line are the index and a click count of 1, since click()
        // takes no count.
        assertTrue(report.contains(sent) && report.contains("click(NATIVE, xpath=//*[@id='login' and @hidden='false'], 0, 1)"), report);
        assertTrue(driver.device().getLog().contains(sent));
        assertTrue(driver.getDeviceInformation().contains("reserved=\"true\""));
        // Releasing the client through generateReport(true) clears every reservation flag,
        // including the Pixel's.
        driver.generateReport(true);
        assertFalse(driver.getDeviceInformation().contains("reserved=\"true\""));
    }

    @Test
    void childLookupsLeaveTheParentItsOwnPath() throws IOException {
        MobileWebElement form = launched().findElement(By.id("form"));
        form.findElement(By.id("user")).sendKeys("ann");
        form.findElement(By.id("pass")).sendKeys("secret");
        // The form still reads its own text "Sign in" after two child lookups, so finding children
        // did not change the locator the parent uses.
        assertEquals("Sign in", form.getText());
        // findElements under the parent reaches the same pass field that sendKeys filled above.
        assertEquals("secret", form.findElements(By.id("pass")).get(0).getText());
    }

    @Test
    void devicesAreSetWaitedForAndReleased() {
        MobileWebDriver driver = new MobileWebDriver("localhost", 8889);
        // With no device set, the lookup or the click fails before any element can be reached.
        assertThrows(InternalException.class, () -> driver.findElement(By.id("user")).click());
        // Nokia is refused because it is not in the device farm.
        assertThrows(InternalException.class, () -> driver.setDevice("Nokia"));

        assertEquals("Pixel", driver.setDevice("Pixel").getName());
        // webForDevice reserves the iPhone, waiting up to 1000 ms, and returns it.
        assertEquals("iPhone", driver.webForDevice("iPhone", 1000).getName());
        // The driver's own device is still the Pixel after webForDevice, so that call does not
        // replace it.
        assertEquals("Pixel", driver.device().getName());
        assertTrue(driver.getDeviceInformation().contains("name=\"Pixel\" os=\"android\" reserved=\"true\""));
        // Releasing one device turns only its flag to false.
        driver.device().release();
        assertTrue(driver.getDeviceInformation().contains("name=\"Pixel\" os=\"android\" reserved=\"false\""));
        // releaseClient frees every device, including the iPhone that webForDevice still holds.
        driver.releaseClient();
        assertFalse(driver.getDeviceInformation().contains("reserved=\"true\""));
    }

    @Test
    void deviceCommandsAreLoggedAndRun() throws IOException {
        MobileWebDriver driver = launched();
        MobileDevice device = driver.device();
        device.sendText("hi");
        device.swipe("Down", 100, 500);
        device.closeKeyboard();
        device.openScreen();
        device.close();
        // openScreen and close are logged under the Client's command names, openDevice and
        // closeDevice.
        assertTrue(device.getLog().endsWith("sendText(hi)\nswipe(Down, 100, 500)\ncloseKeyboard()\nopenDevice()\ncloseDevice()\n"));
        device.clearLog();
        assertEquals("", device.getLog());
        // The script is evaluated and its result returned as text: 1 + 2 comes back as "3".
        assertEquals("3", device.runJavascript("1 + 2"));
        assertTrue(device.reboot(1000));
        // A reboot empties the device's screens, so the launched app's login button is gone from
        // the page source.
        assertFalse(driver.getPageSource().contains("login"));
    }

    @Test
    void applicationsAreInstalledLaunchedClearedClosedAndUninstalled() throws IOException {
        MobileWebDriver driver = launched();
        MobileApplication app = driver.application(dir.resolve("shop.xml").toString());
        // Installing the same dump again still returns true and keeps the same launch name.
        assertTrue(app.install(false));
        app.launch(false, true);
        driver.findElement(By.id("user")).sendKeys("ann");
        // Clearing the app's data on screen shows a fresh copy of its dump, so the text typed
        // above is gone.
        app.clear();
        assertEquals("", driver.findElement(By.id("user")).getText());
        // close is true only because the app was in the foreground. After it, the native screen is
        // empty, which the next line's count of 0 shows.
        assertTrue(app.close());
        assertEquals(0, driver.findElements(By.id("user")).size());
        assertTrue(app.uninstall());
        // The log names the package, com.example.shop, which is the launch name up to its "/", not
        // the full launch name.
        assertTrue(driver.device().getLog().endsWith("applicationClearData(com.example.shop)\napplicationClose(com.example.shop)\nuninstall(com.example.shop)\n"));
        // After uninstall the launch name is no longer installed, so launch throws.
        assertThrows(InternalException.class, () -> app.launch(false, true));
    }

    @Test
    void withoutAnInstallThePathIsTheLaunchNameAndItsPackage() throws IOException {
        MobileWebDriver driver = launched();
        driver.findElement(By.id("user")).sendKeys("ann");
        // Given the launch name of an already installed app rather than a file path, the
        // application launches straight from it.
        MobileApplication app = driver.application("com.example.shop/.Main");
        app.launch(false, true);
        // Relaunching puts a fresh copy of the dump on screen, which clears the "ann" typed
        // before.
        assertEquals("", driver.findElement(By.id("user")).getText());
        assertTrue(app.close());
        // launch logs the launch name as given, while close logs only the package part:
        // com.example.shop/.Main split at "/" gives com.example.shop.
        assertTrue(driver.device().getLog().endsWith("launch(com.example.shop/.Main, false, true)\napplicationClose(com.example.shop)\n"));
    }

    @Test
    void getOpensAPageInWebModeAndAnAppInNativeMode() throws IOException {
        MobileWebDriver driver = launched();
        String url = open(driver, PAGE);
        // A url passed to get becomes the current url, and the driver switches to web lookups, as
        // the next line finds the page's anchor.
        assertEquals(url, driver.getCurrentUrl());
        assertEquals("Home page", driver.findElement(By.id("home")).getText());
        driver.useNativeIdentification();
        assertEquals("Sign in", driver.findElement(By.id("form")).getText());
        // Switching modes only changes which screen lookups read. The page stays loaded, so home
        // is found again.
        driver.useWebIdentification();
        assertEquals("Home page", driver.findElement(By.id("home")).getText());
        driver.get("com.example.shop/.Main");
        // get with an app name rather than a url launches it and moves lookups back to native,
        // since form exists only on the native screen.
        assertEquals("Sign in", driver.findElement(By.id("form")).getText());
    }

    @Test
    void findsByEveryLocatorAndNativeLookupsSkipHiddenElements() throws IOException {
        MobileWebDriver driver = launched();
        // By.name, By.linkText and By.partialLinkText each resolve to the same Log in button in
        // native mode.
        assertEquals("Log in", driver.findElement(By.name("login")).getText());
        assertEquals("Log in", driver.findElement(By.linkText("Log in")).getText());
        assertEquals("Log in", driver.findElement(By.partialLinkText("Log")).getText());
        // Class names match in document order inside the form, giving user then pass.
        assertEquals(List.of("user", "pass"), driver.findElement(By.xpath("//*[@id='form']")).findElements(By.className("EditText"))
                .stream().map(element -> element.getAttribute("id")).toList());
        // By.id adds the hidden='false' filter, so secret, which is hidden="true", is not found.
        assertEquals(0, driver.findElements(By.id("secret")).size());
        // A raw xpath gets no hidden filter, so the same element is counted once.
        assertEquals(1, driver.findElements(By.xpath("//*[@id='secret']")).size());
        // Lookups called on the driver directly each start from the whole screen.
        assertEquals("Log in", driver.findElementById("login").getText());
        assertEquals(1, driver.findElementsByXPath("//*[@id='user']").size());
    }

    @Test
    void webLookupsReadTheWebScreenWithoutAskingHidden() throws IOException {
        MobileWebDriver driver = launched();
        open(driver, PAGE);
        // In web mode, the HTML hidden attribute does not stop h from being found.
        assertEquals("Hidden", driver.findElement(By.id("h")).getText());
        // The anchor has no name attribute, yet By.name("Home page") reaches it through its text,
        // and its tag name is the HTML tag a.
        assertEquals("a", driver.findElement(By.name("Home page")).getTagName());
        driver.findElement(By.className("q")).sendKeys("shoes");
        // Typing into a web field is followed by closeKeyboard in the log.
        assertTrue(driver.device().getLog().endsWith("shoes)\ncloseKeyboard()\n"));

        driver.useNativeIdentification();
        // CSS lookups read the web page even in native mode.
        assertEquals("Home page", driver.findElement(By.cssSelector("#home")).getText());
        // body * matches exactly a, p and input from PAGE.
        assertEquals(3, driver.findElements(By.cssSelector("body *")).size());
        MobileWebElement form = driver.findElement(By.id("form"));
        // A native parent refuses CSS child lookups.
        assertThrows(InternalException.class, () -> form.findElements(By.cssSelector("a")));
    }

    @Test
    void actionsReachTheElement() throws IOException {
        MobileWebDriver driver = launched();
        MobileWebElement user = driver.findElement(By.id("user"));
        // click(n) logs index 0 and click count n: here click(user, 0, 2).
        user.click(2);
        // The coordinate forms log a click count of 1 before x and y.
        user.click(3, 4);
        user.longClick(5, 6);
        // The target of clickIn is logged in the NATIVE zone as a bare xpath, followed by index 0,
        // width 0, height 0 and click count 1.
        user.clickIn("Right", "//*[@id='login']", 0);
        user.drag(7, 8);
        user.swipe("Up", 9, 10);
        // submit is sent to the device as an ENTER key, not as an element command.
        user.submit();
        user.verify();
        assertTrue(user.waitFor(0));
        // verify and waitFor(0) are lookups that log nothing, so the log still ends with sendText.
        assertTrue(driver.device().getLog().replace(USER, "user").endsWith("click(user, 0, 2)\nclick(user, 0, 1, 3, 4)\nlongClick(user, 0, 1, 5, 6)\n"
                + "clickIn(user, 0, Right, NATIVE, xpath=//*[@id='login'], 0, 0, 0, 1)\ndrag(user, 0, 7, 8)\nelementSwipe(user, 0, Up, 9, 10)\nsendText({ENTER})\n"));
    }

    @Test
    void typedTextAndPropertiesReadBack() throws IOException {
        MobileWebDriver driver = launched();
        MobileWebElement user = driver.findElement(By.id("user"));
        user.sendKeys("ann");
        assertEquals("ann", user.getText());
        user.clear();
        assertEquals("", user.getText());
        assertEquals("blue", user.setProperty("color", "blue"));
        // The property set above reads back as an attribute, since both use the same element
        // attribute.
        assertEquals("blue", user.getAttribute("color"));
        // The tag name of a native element is its class attribute, here EditText.
        assertEquals("EditText", user.getTagName());
        assertTrue(user.isDisplayed() && user.isEnabled() && !user.isSelected());
        // locationSize "10,20,300,40" gives location (10, 20) and size 300 by 40.
        assertEquals(new Point(10, 20), user.getLocation());
        assertEquals(new Dimension(300, 40), user.getSize());

        MobileWebElement pass = driver.findElement(By.id("pass"));
        assertTrue(pass.isSelected() && !pass.isEnabled());
        // pass has no locationSize attribute, so both location and size are null.
        assertNull(pass.getLocation());
        assertNull(pass.getSize());
    }

    @Test
    void tableRowsAreCountedAndScrolledTo() throws IOException {
        MobileWebElement list = launched().findElement(By.id("list"));
        // Counts the list's direct children: 3 in all, of which only Apples is on screen.
        assertEquals(3, list.rowCount(false));
        assertEquals(1, list.rowCount(true));
        // Scrolling to row 1 brings Pears on screen, raising the visible count to 2.
        list.scrollToRow(1);
        assertEquals(2, list.rowCount(true));
        // Making Plums visible returns its element and brings the third row on screen.
        assertEquals("Plums", list.makeTextVisable("Plums", 0).getText());
        assertEquals(3, list.rowCount(true));
    }

    @Test
    void runNativeSeesTheElement() throws IOException {
        // The script sees the element's attributes as view, so view.text is "Log in" and the
        // result is "Log in!".
        assertEquals("Log in!", launched().findElement(By.id("login")).runNative("view.text + '!'"));
    }

    @Test
    void pageSourceIsTheScreenOfTheMode() throws IOException {
        assertTrue(launched().getPageSource().contains("id=\"login\""));
    }

    @Test
    void screenshotIsAPictureFile() throws IOException {
        MobileWebDriver driver = launched();
        // The screenshot file must decode as an image. ImageIO.read returns null for a file it
        // cannot read.
        assertNotNull(ImageIO.read(driver.getScreenshotAs(OutputType.FILE)));
        assertTrue(driver.device().getLog().endsWith("capture(Get Screenshot)\n"));
    }

    @Test
    void implicitWaitHoldsActionsOnAMissingElement() throws IOException {
        MobileWebDriver driver = launched();
        // Finding the hidden secret does not throw; only acting on it does, so the lookup is
        // deferred until an action.
        MobileWebElement secret = driver.findElement(By.id("secret"));
        assertThrows(InternalException.class, secret::click);
        assertFalse(secret.waitFor(100));
        secret.verifyNotFound();

        // implicitlyWait returns a Timeouts object, which the chained calls further down reuse.
        WebDriver.Timeouts timeouts = driver.manage().timeouts().implicitlyWait(300, TimeUnit.MILLISECONDS);
        long start = System.nanoTime();
        assertThrows(InternalException.class, secret::click);
        // With a 300 ms implicit wait, the failing click keeps retrying for at least that long
        // before it throws.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));

        // System.err is swapped for a buffer to catch the warnings. The finally block restores it
        // even if the call throws, so later output isn't swallowed.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try {
            // Both unsupported setters return a Timeouts so they chain, and each prints a warning
            // instead of throwing.
            timeouts.setScriptTimeout(1, TimeUnit.SECONDS).pageLoadTimeout(1, TimeUnit.SECONDS);
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("setScriptTimeout is not supported") && printed.toString().contains("pageLoadTimeout is not supported"));
    }

    @Test
    void videoRecordingIsStartedAndStopped() throws IOException {
        MobileWebDriver driver = launched();
        driver.startVideoRecord();
        driver.stopVideoRecord();
        assertTrue(driver.device().getLog().endsWith("startVideoRecord()\nstopVideoRecord()\n"));
    }

    @Test
    void switchToGivesTheSameDriver() {
        MobileWebDriver driver = new MobileWebDriver("localhost", 8889);
        // switchTo works without a device and returns the driver itself for both frames and
        // windows.
        assertSame(driver, driver.switchTo().frame(0));
        assertSame(driver, driver.switchTo().window("main"));
    }

    @Test
    void unsupportedCommandsAreRefused() throws IOException {
        MobileWebDriver driver = launched();
        // A CSS lookup in native mode gives an element on the web page.
        MobileWebElement object = driver.findElement(By.cssSelector("a"));
        driver.useWebIdentification();
        // By.id in web mode, for an element that exists only on the native screen.
        MobileWebElement web = driver.findElement(By.id("list"));
        List<Executable> refused = List.of(driver::getTitle, driver::getWindowHandles, driver::getWindowHandle, () -> object.getCssValue("color"),
                () -> object.rowCount(true), () -> object.scrollToRow(0), object::getTagName, () -> object.runNative("1"),
                () -> object.makeTextVisable("Plums", 0), () -> web.makeTextVisable("Plums", 0));
        // Each command is checked separately, so one failure names the command that did not throw.
        for (Executable command : refused) {
            assertThrows(InternalException.class, command);
        }
    }
}
