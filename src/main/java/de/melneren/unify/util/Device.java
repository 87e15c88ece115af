/*
 * Holds a device's name, fixed at construction, and a status string that stays null until
 * setStatus is called.
 */
package de.melneren.unify.util;

public class Device {

	private String name;
	private String status;

	public Device(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
