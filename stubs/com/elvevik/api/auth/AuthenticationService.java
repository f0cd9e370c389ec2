// Host API stand-in.
package com.elvevik.api.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Page;
import com.elvevik.api.user.UserDatabase;

import jakarta.servlet.http.HttpSession;

import java.util.Objects;
import java.util.Optional;

public class AuthenticationService {

	public static final String STATE = "authenticationState";
	public static final String USER = "authenticatedUser";

	public AuthenticationState getCurrentState() {
		HttpSession session = Request.get().getSession();
		if(Objects.isNull(session.getAttribute(STATE))) {
			session.setAttribute(STATE, new AuthenticationState());
		}
		return (AuthenticationState) session.getAttribute(STATE);
	}

	public void reportAuthenticationFailure(AuthenticationState state, Page page) {
		state.setFailure(page);
	}

	/**
	 * Registers the login with the user database that owns the user; the browser then goes to
	 * the redirect, or home.
	 */
	public AuthenticationState completeAuthentication(AuthenticationState state, Optional<String> redirect) {
		App.beans(UserDatabase.class).filter(db -> db.getUserClass().isInstance(state.getUser()))
				.findFirst().ifPresent(db -> db.registerLogin(state.getUser()));
		state.redirect = redirect.orElse("/");
		return state;
	}
}
