/*
 * Hands out WebDriver.Options backed by a single Client that is fixed when the object is built.
 * Only timeouts() returns a working object. Every cookie, IME, window and log accessor throws an
 * InternalException instead.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;

import java.util.Set;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.Logs;

/**
 * What manage() hands out: only timeouts are served; the rest is refused as the driver's
 * unsupported methods are.
 */
class MobileOptions implements WebDriver.Options {

    /**
     * Set once by the constructor. Each MobileTimeouts that timeouts() builds receives this same
     * client.
     */
    Client client;

    protected MobileOptions(Client client) {
        this.client = client;
    }

    @Override
    public WebDriver.Timeouts timeouts() {
        // Builds a new MobileTimeouts on every call, each bound to the same client, so this
        // options object keeps no timeout state of its own.
        return new MobileTimeouts(client);
    }

    @Override
    public void addCookie(Cookie cookie) {
        // Has a null cause, the message "method is not supported" and the USER_INPUT_ERROR code,
        // which all eight other refusing methods below repeat.
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    @Override
    public void deleteCookieNamed(String name) {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    @Override
    public void deleteCookie(Cookie cookie) {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    @Override
    public void deleteAllCookies() {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    @Override
    public Set<Cookie> getCookies() {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    @Override
    public Cookie getCookieNamed(String name) {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    @Override
    public WebDriver.ImeHandler ime() {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    @Override
    public WebDriver.Window window() {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }

    @Override
    public Logs logs() {
        throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
    }
}
