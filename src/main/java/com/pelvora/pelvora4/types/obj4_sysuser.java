/*
 * Holds a system user account entity: login, active flag, password, real name, e-mail, role, last
 * login time and source, and interface language. Each setter calls setModified before assigning,
 * and toString prints every field with the password replaced.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

// sysuser
@Entity
public class obj4_sysuser extends obj4 {

	public static final String svnRevision = "$Rev: 265 $";

	private static final long serialVersionUID = -3495339126724732491L;
	public static final int IDT = 14;

	private String login; // Логин
	/**
	 * active is a plain flag, so getActive returns false on a fresh object.
	 */
	private boolean active; // Включен?
	/**
	 * The password is stored as passed in, and toString masks it.
	 */
	private String password; // Пароль
	private String real_name; // Имя сотрудника
	private String email; // E-mail сотрудника
	private String role; // Роль
	/**
	 * last_login_time and last_login_from are set separately, and nothing here updates them on
	 * login, so the caller records both.
	 */
	private long last_login_time; // Время последней успешной авторизации
	private String last_login_from; // Адрес последней успешной авторизации
	/**
	 * language is a free string, and no fixed set of values is checked here.
	 */
	private String language; // Язык интерфейса

	public String getLogin() {
		return login;
	}

	public void setLogin(String v) {
		setModified();
		this.login = v;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean v) {
		setModified();
		this.active = v;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String v) {
		setModified();
		this.password = v;
	}

	public String getReal_name() {
		return real_name;
	}

	public void setReal_name(String v) {
		setModified();
		this.real_name = v;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String v) {
		setModified();
		this.email = v;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String v) {
		setModified();
		this.role = v;
	}

	public long getLast_login_time() {
		return last_login_time;
	}

	public void setLast_login_time(long v) {
		setModified();
		this.last_login_time = v;
	}

	public String getLast_login_from() {
		return last_login_from;
	}

	public void setLast_login_from(String v) {
		setModified();
		this.last_login_from = v;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String v) {
		setModified();
		this.language = v;
	}

	/**
	 * Output masks the password field, so logging it does not expose the password.
	 */
	public String toString() {
		// A null password prints "null"; anything else, including an empty string, prints "***".
		return "ID=" + getId() + " test=" + getIs_test()
				+ " login=" + login
				+ " active=" + active
				+ " password=" + (password == null ? "null" : "***")
				+ " real_name=" + real_name
				+ " email=" + email
				+ " role=" + role
				+ " last_login_time=" + last_login_time
				+ " last_login_from=" + last_login_from
				+ " language=" + language;
	}

};
