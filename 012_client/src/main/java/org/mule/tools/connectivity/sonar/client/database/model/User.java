/*
 * Holds a user's id, name, email and login. Each setter returns the same instance, so new
 * User().setId(id) builds a lookup or permission target in one expression while the fields left
 * unset stay empty strings.
 */
package org.mule.tools.connectivity.sonar.client.database.model;

/**
 * Fields default to "" so the LIKE patterns never contain "null". Setters return this so calls can
 * be chained.
 */
public class User {

	private String id="";

	private String name="";

	private String email="";

	private String login="";

	public String getId() {
		return id;
	}

	public User setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public User setName(String name) {
		this.name = name;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public User setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getLogin() {
		return login;
	}

	public User setLogin(String login) {
		this.login = login;
		return this;
	}

}
