// Host API stand-in.
package com.elvevik.api.auth;

import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Objects;
import java.util.Optional;

/**
 * One browser's sign-in, kept on its session; it starts on the login page.
 */
public class AuthenticationState {

	private User user;
	private Page failure;
	String redirect;

	public Optional<String> getCurrentPage() {
		return Optional.of("login");
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Page getFailure() {
		return failure;
	}

	void setFailure(Page failure) {
		this.failure = failure;
	}

	/**
	 * Puts the signed-in user on the session, which then expires after the timeout in minutes.
	 */
	public UriRedirect maybeAttachToSession(HttpServletRequest request, int timeout) {
		if(Objects.nonNull(user)) {
			HttpSession session = request.getSession();
			session.setAttribute(AuthenticationService.USER, user);
			session.setMaxInactiveInterval(timeout * 60);
		}
		return new UriRedirect(redirect);
	}
}
