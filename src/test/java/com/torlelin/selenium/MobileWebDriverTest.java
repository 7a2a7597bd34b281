package com.torlelin.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.client.Client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;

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
            + "</app>";

    @TempDir
    Path dir;

    /** Sets a device on the driver and installs and launches the test app on it. */
    private MobileWebDriver launched(MobileWebDriver driver) throws IOException {
        driver.setDevice("Pixel");
        MobileApplication app = driver.application(Files.writeString(dir.resolve("shop.xml"), APP).toString());
        app.install(false);
        app.launch(false, true);
        return driver;
    }

    private MobileWebDriver launched() throws IOException {
        return launched(new MobileWebDriver(new Client("localhost", 8889, true)));
    }

    @Test
    void reportListsTheCommandsRunAndReleaseLetsGoOfTheDevice() throws IOException {
        MobileWebDriver driver = launched(new MobileWebDriver("localhost", 8889, dir.toString(), null, null, "Flow"));
        driver.findElement(By.id("user")).sendKeys("ann");
        assertEquals("ann", driver.findElement(By.id("user")).getText());
        driver.findElement(By.id("login")).click();
        driver.close();

        String sent = "elementSendText(NATIVE, xpath=//*[@id='user' and @hidden='false'], 0, ann)";
        String report = Files.readString(dir.resolve("reports/Flow.xml"));
        assertTrue(report.contains(sent) && report.contains("click(NATIVE, xpath=//*[@id='login' and @hidden='false'], 0, 1)"), report);
        assertTrue(driver.device().getLog().contains(sent));
        assertTrue(driver.getDeviceInformation().contains("reserved=\"true\""));
        driver.generateReport(true);
        assertFalse(driver.getDeviceInformation().contains("reserved=\"true\""));
    }

    @Test
    void childLookupsLeaveTheParentItsOwnPath() throws IOException {
        MobileWebElement form = launched().findElement(By.id("form"));
        form.findElement(By.id("user")).sendKeys("ann");
        form.findElement(By.id("pass")).sendKeys("secret");
        assertEquals("Sign in", form.getText());
        assertEquals("secret", form.findElements(By.id("pass")).get(0).getText());
    }
}
