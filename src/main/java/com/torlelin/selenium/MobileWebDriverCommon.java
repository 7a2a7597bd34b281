/*
 * Shared lookup logic for the driver and its elements. Id, name, link text and class searches
 * become xpath expressions appended to the xpath buffer, so an element's lookup is scoped beneath
 * its own path. Single lookups build an element without contacting the client, while list lookups
 * first ask the client for the match count and create one element per index. CSS lookups bypass
 * the buffer and mode, using the zone-and-element form with zone WEB.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;
import com.torlelin.selenium.MobileWebDriver.IdentificationMode;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.internal.FindsByClassName;
import org.openqa.selenium.internal.FindsByCssSelector;
import org.openqa.selenium.internal.FindsById;
import org.openqa.selenium.internal.FindsByLinkText;
import org.openqa.selenium.internal.FindsByName;
import org.openqa.selenium.internal.FindsByXPath;

/**
 * Every lookup becomes an xpath added after the path in the xpath buffer, which is left as it is.
 * On an element, the buffer holds that element's path, so the child path searches beneath it.
 */
public class MobileWebDriverCommon implements FindsByXPath, FindsByClassName, FindsByLinkText, FindsById, FindsByName, FindsByCssSelector {

	/**
	 * The prefix for xpath lookups: empty on the driver, which resets it before each search, and
	 * the element's own path on an element.
	 */
	protected StringBuffer xpath = new StringBuffer();
	public Client client = null;
	protected IdentificationMode identificationMode = IdentificationMode.NATIVE;
	
	public MobileWebDriverCommon(String host, int port) {
		client = new Client(host, port, true);
	}

	public MobileWebDriverCommon(Client client) {
		this.client = client;
	}

	public WebElement findElementById(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementByXPath("//*[@id='" + using + "' and @hidden='false']");
		} else {
			return findElementByXPath("//*[@id='" + using + "']");
		}
	}

	public List<WebElement> findElementsById(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementsByXPath("//*[@id='" + using + "' and @hidden='false']");
		} else {
			return findElementsByXPath("//*[@id='" + using + "']");
		}
	}

	public WebElement findElementByLinkText(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementByXPath("//*[@text='" + using + "' and @hidden='false']");
		} else {
			return findElementByXPath("//*[@text='" + using + "']");
		}
	}

	public List<WebElement> findElementsByLinkText(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementsByXPath("//*[@text='" + using + "' and @hidden='false']");
		} else {
			return findElementsByXPath("//*[@text='" + using + "']");
		}
	}

	public WebElement findElementByPartialLinkText(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementByXPath("//*[contains(@text,'" + using + "') and @hidden='false']");
		} else {
			return findElementByXPath("//*[contains(@text,'" + using + "')]");
		}
	}

	public List<WebElement> findElementsByPartialLinkText(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementsByXPath("//*[contains(@text,'" + using + "') and @hidden='false']");
		} else {
			return findElementsByXPath("//*[contains(@text,'" + using + "')]");
		}		
	}

	public WebElement findElementByClassName(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementByXPath("//*[@class='" + using + "' and @hidden='false']");
		} else {
			return findElementByXPath("//*[@class='" + using + "']");
		}
	}

	public List<WebElement> findElementsByClassName(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementsByXPath("//*[@class='" + using + "' and @hidden='false']");
		} else {
			return findElementsByXPath("//*[@class='" + using + "']");
		}
	}

	public WebElement findElementByXPath(String using) {
		String path = xpath + using;
		return new MobileWebElement(client, path, 0, identificationMode);
	}

	public List<WebElement> findElementsByXPath(String using) {
		String path = xpath + using;
		// Zero matches give an empty list; each index from 0 to count-1 addresses one match of the
		// same path.
		int count = client.getElementCount(identificationMode.name(), "xpath=" + path);
		List<WebElement> elements = new ArrayList<WebElement>(count);
		for (int i = 0; i < count; i++) {
			elements.add(new MobileWebElement(client, path, i, identificationMode));
		}
		return elements;
	}

	public WebElement findElementByName(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementByXPath("//*[@name='" + using + "' and @hidden='false']");
		} else {
			// In WEB mode the name is compared with @text, like the link text lookup.
			return findElementByXPath("//*[@text='" + using + "']");
		}		
	}

	public List<WebElement> findElementsByName(String using) {
		if (identificationMode!=IdentificationMode.WEB){
			return findElementsByXPath("//*[@name='" + using + "' and @hidden='false']");
		} else {
			return findElementsByXPath("//*[@text='" + using + "']");
		}
	}

	public WebElement findElementByCssSelector(String using) {
		// The buffer and mode are ignored, so a CSS element is never scoped under a parent element
		// and always uses zone WEB.
		return new MobileWebElement(client, "WEB", "css=" + using, 0);
	}

	public List<WebElement> findElementsByCssSelector(String using) {
		if (!(this instanceof MobileWebDriver)){
			throw new InternalException(null, "find element for object can be perfromed only on the WebDriver", "USER_INPUT_ERROR");
		}
		int count = client.getElementCount("WEB", "css=" + using);
		ArrayList<WebElement> elements = new ArrayList<WebElement>();
		for (int i = 0; i < count; i++) {
			elements.add(new MobileWebElement(client, "WEB", "css=" + using, i));
		}
		return elements;
	}

}
