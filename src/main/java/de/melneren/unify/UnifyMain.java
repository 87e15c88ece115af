/*
 * Drives a Chrome browser through Selenium to log into a web management dashboard on HOST. It then
 * loops forever, scraping an overall status headline and a device table and pushing each value to
 * an HTTP set endpoint on port 8087. main parses the single platform argument, builds the Chrome
 * options and a local driver service, logs in once, and then calls doSingleCheck every 150
 * seconds. Every check reuses that one logged-in driver session, so the login must succeed before
 * the loop starts.
 */
package de.melneren.unify;

import de.melneren.unify.util.Device;
import de.melneren.unify.util.ProjectUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class UnifyMain {

	private static final Logger log = Logger.getLogger(UnifyMain.class);

	/**
	 * Read once when the class loads, so overriding it takes -Dunify.host on the command line. The
	 * same host serves both the dashboard on 8443 and the set endpoint on 8087.
	 */
	private static final String HOST = System.getProperty("unify.host", "203.0.113.10");

	public static void main(String[] args) {

		PropertyConfigurator.configure("log4j.properties");

		// Exactly one argument is accepted. "windows" gives a visible 1920x1200 window, "linux"
		// runs headless, and any other value logs the usage line and returns before any browser
		// starts.
		if (args == null || args.length != 1) {

			log.error("Please run the application like this: 'java -jar unify.jar linux' or 'java -jar unify.jar windows'");
			return;

		}

		boolean headless = true;
		boolean isWindows = true;

		if (args[0].equalsIgnoreCase("windows")) {
			isWindows = true;
			headless = false;

		} else if (args[0].equalsIgnoreCase("linux")) {

			isWindows = false;
			headless = true;

		} else {
			log.error("Please run the application like this: 'java -jar unify.jar linux' or 'java -jar unify.jar windows'");
			return;
		}

		// Chrome Setup
		ChromeOptions options = new ChromeOptions();

		if (headless) {
			// headless
			options.addArguments("--headless");
		} else {
			options.addArguments("--window-size=1920,1200");
		}

		options.addArguments("--ignore-certificate-errors");
		options.addArguments("--no-sandbox");
		options.addArguments("--disable-gpu");

		DesiredCapabilities crcapabilities = DesiredCapabilities.chrome();
		crcapabilities.setCapability("goog:chromeOptions", options);
		
		// These capabilities, together with --ignore-certificate-errors, let the driver open the
		// https dashboard even when its certificate would not validate.
		crcapabilities.setCapability("acceptSslCerts", true);
		crcapabilities.setCapability("acceptInsecureCerts", true);

		if (isWindows) {
			System.setProperty("webdriver.chrome.driver", "C:\\Projects\\Unfi\\unify\\chromedriver.exe");
		} else {
			System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		}

		ChromeDriverService service = null;
		try {
			// usingAnyFreePort picks a free local port, and service.getUrl() later hands that
			// address to RemoteWebDriver, so start must finish first. On IOException main returns
			// before any page is loaded.
			service = new ChromeDriverService.Builder().usingAnyFreePort().withVerbose(false)
					.build();

			service.start();
		} catch (IOException e) {

			e.printStackTrace();
			return;
		}
		RemoteWebDriver driver = new RemoteWebDriver(service.getUrl(), crcapabilities);
		
		driver.get("https://" + HOST + ":8443/manage/site/default/dashboard");
		
		ProjectUtil.get().wait(driver, 5, 5);

		WebElement loginTF = driver.findElement(By.name("username"));
		loginTF.sendKeys("admin@mail.example");

		WebElement passwordTF = driver.findElement(By.name("password"));
		passwordTF.sendKeys("YOUR_PASSWORD");

		WebElement loginButton = driver.findElement(By.id("loginButton"));
		loginButton.click();

		ProjectUtil.get().wait(driver, 5, 5);

		// Never exits. Failures inside a check are caught in doSingleCheck, so one failed scrape
		// does not end the loop.
		while (true) {
			doSingleCheck(isWindows, driver);
			ProjectUtil.get().wait_ms( 150 * 1000, 150 * 1000); // every 2.5 min

		}
	}

	private static void doSingleCheck(boolean isWindows, RemoteWebDriver driver) {
		log.info("");
		log.info(">>>> New Check <<<");
		log.info("----------------------------------------------------------");
		try {
			// grep overall status
			driver.get("https://" + HOST + ":8443/manage/site/default/dashboard");

			ProjectUtil.get().wait(driver, 10, 10);

			WebElement statusDif = driver.findElement(By.className("unifiStatusMegaHeadline__status"));

			try {
				String status = statusDif.getText();
				// Spaces become underscores and ö becomes oe before encoding, so "Alles in
				// Ordnung" is sent as Alles_in_Ordnung.
				status = status.replaceAll(" ", "_");
				status = status.replaceAll("ö", "oe");
				new URL("http://" + HOST + ":8087/set/0_userdata.0.home.unify.status_from_unify_as_text?value=" + encode(status))
						.openStream().close();
				log.info(">>> [Gesamt-Status] " + status);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// grep all status devices
			driver.get("https://" + HOST + ":8443/manage/site/default/devices/1/50/uap,ubb");
			ProjectUtil.get().wait(driver, 7, 7);
			
			List<Device> deviceList = new ArrayList<Device>();
					
			// Names and states are matched by class name and paired by position. The state at
			// index i is given to the device added from name index i, stored at deviceList index
			// i-1, because index 0 is skipped in both lists.
			List<WebElement> cellNameRows = driver.findElements(By.className("deviceName"));

			// the first row is the table header
			for (int i = 0; i < cellNameRows.size(); i++) {
				if (i != 0) {
					WebElement element = cellNameRows.get(i);
					deviceList.add(new Device(element.getText()));
				}

			}
			
			List<WebElement> cellStatusRows = driver.findElements(By.className("deviceState"));
			for (int i = 0; i < cellStatusRows.size(); i++) {
				if (i != 0) {
					WebElement element = cellStatusRows.get(i);
					Device device = deviceList.get(i-1);
					device.setStatus(element.getText());
				}

			}
			
			for (Device d : deviceList) {
				

				log.info(">>> Device Status" + d.getName() + " ---> " + d.getStatus());
				
				try {
					// The lowercased, encoded name becomes the last segment of the key, so a
					// device "AP Flur" sets 0_userdata.0.home.unify.ap%20flur.
					new URL("http://" + HOST + ":8087/set/0_userdata.0.home.unify." +  encode(d.getName().toLowerCase()) + "?value=" + encode(d.getStatus()))
							.openStream().close();
				} catch (Exception e) {
					
					e.printStackTrace();
				} 
				
			}
			
			// set last time update
			try {
				// Sends epoch milliseconds after all device pushes, so the value marks the end of
				// a pass.
				new URL("http://" + HOST + ":8087/set/0_userdata.0.home.unify.last_update?value=" + System.currentTimeMillis())
						.openStream().close();
			} catch (Exception e) {
				
				e.printStackTrace();
			} 

		} catch (Exception ex) {
			// A navigation or lookup failure, such as a missing headline element, logs the error
			// and skips the rest of this pass.
			log.error("", ex);
		}
	}

	// spaces as %20, which reads the same in a path and in a query
	private static String encode(String value) throws IOException {
		// URLEncoder writes a space as + and a literal plus as %2B, so this replace changes only
		// spaces: "a b+c" becomes a+b%2Bc and then a%20b%2Bc.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

}
