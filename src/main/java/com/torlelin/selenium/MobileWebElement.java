/*
 * A handle on one matching node, addressed either by an xpath in the inherited buffer plus an
 * index and mode, or by a zone and element string in object form. Each action chooses the client
 * call for the form it holds, and several commands throw on object form. Lookups from an element
 * reuse the inherited finders, which append to this element's path. Location and size are fetched
 * together and cached after the first successful read.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;
import com.torlelin.selenium.MobileWebDriver.IdentificationMode;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class MobileWebElement extends MobileWebDriverCommon implements WebElement {

	/**
	 * The zero-based match of the path that this handle targets; it is passed to every client
	 * call.
	 */
	protected int index = 0;
	/**
	 * True only for the zone/element constructor. In that form xpath stays empty and
	 * identificationMode keeps the inherited NATIVE default.
	 */
	private boolean object = false;
	private String zone = null;
	private String element = null;
	/**
	 * Filled by initLocationSize; stays null if the client returns no value, so the query is
	 * repeated on the next call.
	 */
	private Point location = null;
	private Dimension dimension = null;

	public MobileWebElement(Client client, String xpath, int index, MobileWebDriver.IdentificationMode mode) {
		super(client);
		this.client = client;
		// Appended to the superclass's fresh empty buffer, so the buffer holds exactly this
		// element's path.
		this.xpath.append(xpath);
		this.index = index;
		this.identificationMode = mode;
	}

	public MobileWebElement(Client client, String zone, String element, int index) {
		super(client);
		this.client = client;
		this.zone = zone;
		this.element = element;
		this.index = index;
		this.object = true;
	}

	@Override
	public void click() {
		click(1);
	}

	public void click(int count) {
		if (object){
			client.click(zone, element, index, count);
		} else {
			client.click(identificationMode.name(), "xpath=" + xpath.toString(), index, count);
		}
	}

	public void click(int xOffset, int yOffset) {
		click(1, xOffset, yOffset);
	}

	public void click(int count, int xOffset, int yOffset) {
		if (object){
			client.click(zone, element, index, count, xOffset, yOffset);
		} else {
			client.click(identificationMode.name(), "xpath=" + xpath.toString(), index, count, xOffset, yOffset);
		}
	}

	public void longClick(int xOffset, int yOffset) {
		longClick(1, xOffset, yOffset);
	}

	public void longClick(int count, int xOffset, int yOffset) {
		if (object){
			client.longClick(zone, element, index, count, xOffset, yOffset);
		} else {
			client.longClick(identificationMode.name(), "xpath=" + xpath.toString(), index, count, xOffset, yOffset);
		}
	}

	public void clickIn(String direction, String secondElementXpath, int secondElementIndex) {
		clickIn(direction, secondElementXpath, secondElementIndex, 1);
	}

	public void clickIn(String direction, String secondElementXpath, int secondElementIndex, int count) {
		if (object){
			// The second element is always given as an xpath in this element's mode, even in
			// object form, where that mode is the NATIVE default.
			client.clickIn(zone, element, index, direction, identificationMode.name(), "xpath=" + secondElementXpath, secondElementIndex, 0, 0, count);
		} else {
			client.clickIn(identificationMode.name(), "xpath=" + xpath.toString(), index, direction, identificationMode.name(), "xpath=" + secondElementXpath,
					secondElementIndex, 0, 0, count);
		}

	}

	public int rowCount(boolean visible) {
		if (object){
			throw new InternalException(null, "This command cannot work with object repository", "USER_INPUT_ERROR");
		}
		// Table commands take no zone, only the xpath and index.
		return client.elementGetTableRowsCount("xpath=" + xpath.toString(), index, visible);
	}

	public void scrollToRow(int row) {
		if (object){
			throw new InternalException(null, "This command cannot work with object repository", "USER_INPUT_ERROR");
		}
		client.elementScrollToTableRow("xpath=" + xpath.toString(), index, row);
	}

	public String setProperty(String property, String value) {
		if (object){
			return client.elementSetProperty(zone, element, index, property, value);
		} else {
			return client.elementSetProperty(identificationMode.name(), "xpath=" + xpath.toString(), index, property, value);
		}
	}

	public void verify() {
		if (object){
			client.verifyElementFound(zone, element, index);
		} else {
			client.verifyElementFound(identificationMode.name(), "xpath=" + xpath.toString(), index);
		}
	}

	public void verifyNotFound() {
		if (object){
			client.verifyElementNotFound(zone, element, index);
		} else {
			client.verifyElementNotFound(identificationMode.name(), "xpath=" + xpath.toString(), index);
		}
	}

	public void submit() {
		// The ENTER key goes through the client's general text input rather than to this element's
		// locator.
		client.sendText("{ENTER}");
	}

	public void sendKeys(CharSequence... keysToSend) {
		if (object){
			// Each sequence is a separate send, made in order.
			for (CharSequence text : keysToSend) {
				client.elementSendText(zone, element, index, text.toString());
			}
		} else {
			for (CharSequence text : keysToSend) {
				client.elementSendText(identificationMode.name(), "xpath=" + xpath.toString(), index, text.toString());
			}
		}
		// The keyboard is closed after typing only in WEB mode, so object-form elements, which
		// keep the NATIVE default, do not close it.
		if (identificationMode==IdentificationMode.WEB){
			client.closeKeyboard();
		}
	}

	public void swipe(String direction, int offset, int time) {
		if (object){
			client.elementSwipe(zone, element, index, direction, offset, time);
		} else {
			client.elementSwipe(identificationMode.name(), "xpath=" + xpath.toString(), index, direction, offset, time);
		}
	}

	public void clear() {
		// Sends an empty string through sendKeys, so in WEB mode the keyboard is closed as well.
		sendKeys("");
	}

	public String getTagName() {
		if (object){
			throw new InternalException(null, "This command cannot work with object repository", "USER_INPUT_ERROR");
		}
		// The tag name is the class property for native elements and nodeName otherwise.
		if (identificationMode==IdentificationMode.NATIVE){
			return client.elementGetProperty(identificationMode.name(), "xpath=" + xpath.toString(), index, "class");
		} else {
			return client.elementGetProperty(identificationMode.name(), "xpath=" + xpath.toString(), index, "nodeName");
		}
	}

	public String getAttribute(String name) {
		if (object){
			return client.elementGetProperty(zone, element, index, name);
		} else {
			return client.elementGetProperty(identificationMode.name(), "xpath=" + xpath.toString(), index, name);
		}
	}

	public boolean isSelected() {
		// The property text is compared case-insensitively; any other value, null included, gives
		// false.
		return "true".equalsIgnoreCase(getAttribute("selected"));
	}

	public boolean isEnabled() {
		return "true".equalsIgnoreCase(getAttribute("enabled"));
	}

	public String runNative(String script) {
		if (object){
			throw new InternalException(null, "This command cannot work with object repository", "USER_INPUT_ERROR");
		}
		// Always runs in the NATIVE zone, whatever this element's mode.
		return client.runNativeAPICall("NATIVE", "xpath=" + xpath.toString(), index, script);
	}

	public void drag(int xOffset, int yOffset) {
		if (object){
			client.drag(zone, element, index, xOffset, yOffset);
		} else {
			client.drag(identificationMode.name(), "xpath=" + xpath.toString(), index, xOffset, yOffset);
		}
	}

	public MobileWebElement makeTextVisable(String text, int index) {
		if (object){
			throw new InternalException(null, "This command cannot work with object repository", "USER_INPUT_ERROR");
		}
		if (identificationMode==IdentificationMode.WEB){
			throw new InternalException(null, "This option is only available for NATIVE elements", "USER_INPUT_ERROR");
		}
	    // The list at this element is scrolled to the given text. The index parameter shadows this
	    // element's index, and it is the parameter that the client receives.
	    client.elementListSelect("xpath=" + xpath.toString(), "text=" + text, index, false);
	    // xpath has no escape inside a literal, so a text with an apostrophe goes in double quotes.
	    String quote = text.contains("'") ? "\"" : "'";
	    // The returned element is a new top-level lookup that is not scoped under this list, and
	    // it matches the text only where onScreen is true.
	    return new MobileWebElement(client, "//*[@text="+quote+text+quote+" and @onScreen='true']", 0, identificationMode);	    
	}

	public String getText() {
		return getAttribute("text");
	}

	public List<WebElement> findElements(By by) {
		// The buffer is not reset, so each new path starts with this element's path.
		return by.findElements(this);
	}

	public WebElement findElement(By by) {
		return by.findElement(this);
	}

	public boolean isDisplayed() {
		return "true".equalsIgnoreCase(getAttribute("onScreen"));
	}

	private void initLocationSize() {
		// Once a location is cached, the client is not asked again, so an element that later moves
		// still reports its first position and size.
		if (location != null) {
			return;
		}
		String locSize = null;
		if (object){
			locSize = client.elementGetProperty(zone, element, index, "locationSize");
		} else {
			locSize = client.elementGetProperty(identificationMode.name(), "xpath=" + xpath.toString(), index, "locationSize");
		}
		if (locSize != null) {
			// The value is four comma-separated integers; e.g. "10,20,100,40" gives point (10,20)
			// and size 100 by 40.
			String[] locSizeValues = locSize.split(",");
			location = new Point(Integer.parseInt(locSizeValues[0]), Integer.parseInt(locSizeValues[1]));
			dimension = new Dimension(Integer.parseInt(locSizeValues[2]), Integer.parseInt(locSizeValues[3]));
		}
	}

	public Point getLocation() {
		initLocationSize();
		return location;
	}

	public Dimension getSize() {
		initLocationSize();
		return dimension;
	}

	public String getCssValue(String propertyName) {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}

	/**
	 * Waits up to the given timeout for this element to be found.
	 * 
	 * @param timeout how long to wait
	 */
	public boolean waitFor(int timeout) {
		// Object form waits on the zone and element; otherwise it waits on the xpath in this
		// element's mode.
		if (object){
			return client.waitForElement(zone, element, index, timeout);
		} else {
			return client.waitForElement(identificationMode.name(), "xpath=" + xpath.toString(), index, timeout);
		}
	}
}
