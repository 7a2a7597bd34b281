import com.torlelin.selenium.MobileApplication;
import com.torlelin.selenium.MobileWebDriver;

import org.openqa.selenium.By;

/**
 * Writes a note in the sample app on a device, reads it back and prints the device log; the
 * report of the commands goes to target/reports/Example.xml.
 */
public class Example {

    public static void main(String[] args) {
        MobileWebDriver driver = new MobileWebDriver("localhost", 8889, ".", "xml", "target/reports", "Example");
        driver.setDevice("Pixel");
        MobileApplication notes = driver.application("example/notes.xml");
        notes.install(false);
        notes.launch(false, true);

        driver.findElement(By.id("title")).sendKeys("Groceries");
        driver.findElement(By.id("body")).sendKeys("milk, eggs");
        System.out.println("title: " + driver.findElement(By.id("title")).getText());
        System.out.println("body: " + driver.findElement(By.id("body")).getText());
        driver.findElement(By.id("save")).click();

        System.out.println("device log:");
        System.out.print(driver.device().getLog());
        driver.close();
    }
}
