package com.app;

/**
 * Login name and password handed to Client.
 */
public class User {
	public String name;
	public String password;
}
