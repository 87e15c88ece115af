package de.melneren.unify.util;

import java.util.concurrent.ThreadLocalRandom;

import org.openqa.selenium.remote.RemoteWebDriver;

public class ProjectUtil {

	private static final ProjectUtil instance = new ProjectUtil();

	public static ProjectUtil get() {
		return instance;
	}

	// gives the driver's page between min and max seconds to load
	public void wait(RemoteWebDriver driver, int min, int max) {
		wait_ms(min * 1000, max * 1000);
	}

	// pauses between min and max milliseconds
	public void wait_ms(int min, int max) {
		try {
			Thread.sleep(ThreadLocalRandom.current().nextInt(min, max + 1));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
