package com.tortenex.rs.security;

/**
 * Request body of the changePassword call of the security REST API: the current password of the
 * logged in user and the new one.
 */
public class PasswordDto {

	private String oldPassword;

	private String newPassword;

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
