package com.fentaro.familysafe;

/**
 * A protected phone as the guardian registers it.
 */
public class PersonalLocated {

	private String name;
	private String phoneNumber;

	public PersonalLocated(String name, String phoneNumber) {
		this.name = name;
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
