/*
 * Adapts the WebDriver timeouts interface to the client. Only the implicit wait takes effect, as
 * the client's default timeout in milliseconds; the script and page-load timeouts just print a
 * notice to standard error. Every method returns this for chaining.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;

import java.util.concurrent.TimeUnit;

import org.openqa.selenium.WebDriver;

class MobileTimeouts implements WebDriver.Timeouts {

    Client client;

    protected MobileTimeouts(Client client) {
        this.client = client;
    }

    @Override
    public WebDriver.Timeouts implicitlyWait(long time, TimeUnit unit) {
        // 5 SECONDS becomes 5000.
        client.setDefaultTimeout((int) unit.toMillis(time));
        return this;
    }

    @Override
    public WebDriver.Timeouts setScriptTimeout(long time, TimeUnit unit) {
        System.err.println("setScriptTimeout is not supported");
        return this;
    }

    @Override
    public WebDriver.Timeouts pageLoadTimeout(long time, TimeUnit unit) {
        System.err.println("pageLoadTimeout is not supported");
        return this;
    }

}
