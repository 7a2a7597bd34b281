package com.torlelin.selenium;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

public class MobileWebDriver extends MobileWebDriverCommon implements WebDriver, TakesScreenshot {

    /**
     * Set by setDevice and read by device(); null until setDevice is called.
     */
    protected String deviceName = null;

    /**
     * The chosen value's name is sent to the client as the zone of each element command.
     */
    public static enum IdentificationMode {NATIVE, WEB}

    public MobileWebDriver(Client client) {
        super(client);
    }

    public MobileWebDriver(String host, int port, String projectBaseDirectory, String reportFormat,
                           String reportDirectory, String testName) {
        super(host, port);
        if (projectBaseDirectory != null) {
            client.setProjectBaseDirectory(projectBaseDirectory);
        }
        // The reporter is configured only when at least one of the three report settings is given;
        // missing ones fall back to "xml", "reports" and a default test name.
        if (reportFormat != null || reportDirectory != null || testName != null) {
            client.setReporter(reportFormat != null ? reportFormat : "xml", reportDirectory != null ? reportDirectory : "reports", testName != null ? testName : "Untilted");
        }
    }

    public MobileWebDriver(String host, int port) {
        this(host, port, null, null, null, null);
    }

    /**
     * The last string passed to get; null until then.
     */
    private String currentUrl = null;

    public MobileDevice setDevice(String deviceName) {
        client.setDevice(deviceName);
        this.deviceName = deviceName;
        return new MobileDevice(client, deviceName);
    }

    public void close() {
        client.generateReport();
    }

    public void get(String url) {
        // Both flags are true, so the launch is instrumented and a running target is stopped
        // first.
        client.launch(url, true, true);
        if ((!url.contains("http://")) && (!url.contains("https://"))) {
            identificationMode = IdentificationMode.NATIVE;
        } else {
            identificationMode = IdentificationMode.WEB;
        }
        currentUrl = url;
    }

    public void useNativeIdentification() {
        identificationMode = IdentificationMode.NATIVE;
    }

    public void useWebIdentification() {
        identificationMode = IdentificationMode.WEB;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getTitle() {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    public List<WebElement> findElements(By by) {
        // The buffer is reset so that this lookup starts from the whole screen, not beneath an
        // earlier expression.
        xpath = new StringBuffer();
        return by.findElements(this);
    }

    public MobileWebElement findElement(By by) {
        // As in findElements, the reset clears any earlier path. The cast holds for the xpath, id,
        // name, link text, class and css finders, all of which build a MobileWebElement.
        xpath = new StringBuffer();
        return (MobileWebElement) by.findElement(this);
    }

    public String getPageSource() {
        // Returns the client's text for the zone named by the current mode.
        return client.getText(identificationMode.name());
    }

    public void quit() {

    }

    public Set<String> getWindowHandles() {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    public String getWindowHandle() {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    public TargetLocator switchTo() {
        // No context change takes place; alert and activeElement yield null.
        return new TargetLocator() {
            @Override
            public WebDriver window(String nameOrHandle) {
                return MobileWebDriver.this;
            }

            @Override
            public WebDriver frame(WebElement frameElement) {
                return MobileWebDriver.this;
            }

            @Override
            public WebDriver frame(String nameOrId) {
                return MobileWebDriver.this;
            }

            @Override
            public WebDriver frame(int index) {
                return MobileWebDriver.this;
            }

            @Override
            public WebDriver defaultContent() {
                return MobileWebDriver.this;
            }

            @Override
            public Alert alert() {
                return null;
            }

            @Override
            public WebElement activeElement() {
                return null;
            }

            @Override
            public WebDriver parentFrame() {
                return MobileWebDriver.this;
            }
        };
    }

    public Navigation navigate() {
        return null;
    }

    public Options manage() {
        // A new options wrapper on the same client on each call.
        return new MobileOptions(client);
    }

    public MobileDevice webForDevice(String deviceName, int timeout) {
        // The client's returned name replaces the argument, because the assignment goes to the
        // parameter, not the deviceName field, which stays as before.
        deviceName = client.waitForDevice(deviceName, timeout);
        return new MobileDevice(client, deviceName);
    }

    public MobileDevice device() {
        // Uses the name last set by setDevice, or null if it was never called.
        return new MobileDevice(client, deviceName);
    }

    public MobileApplication application(String appPath) {
        return new MobileApplication(appPath, client);
    }
    
    public void generateReport() {
        client.generateReport();
    }
    
    public void generateReport(boolean releaseClient) {
        client.generateReport(releaseClient);
    }
    
    public void releaseClient() {
    	client.releaseClient();
    }
    
    public void startVideoRecord() {
    	client.startVideoRecord();
    }
    
    public void stopVideoRecord() {
    	client.stopVideoRecord();
    }

    public String getDeviceInformation() {
        return client.getDevicesInformation();
    }
    
    @Override
	public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
		// Only FILE is handled. A capture is taken and its output path is read from the client's
		// last result map; other output types give null.
		if (target == OutputType.FILE){
			client.capture("Get Screenshot");
			return (X) new File((String) client.getLastCommandResultMap().get("outFile"));
		} else {
			return null;
		}
	}

}
