/*
 * Stores the settings for Google sign-in and Google user import as a singleton entity whose key is
 * RESOURCE_KEY. Every annotated field names one of three view constants, which groups it with the
 * OAuth client credentials, the sign-in domain rules or the import settings. The same annotations
 * declare field types, defaults, encryption options and validators. Plain getters and setters
 * expose each field, and PasswordResetEnabledFilter reads the import flag through
 * getImportEnabled.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Persisted configuration for the Google users plugin (OAuth 2.0 Web Client
 * credentials, domain allow-list, optional user-import settings).
 */
@ObjectDefinition(resourceKey = GoogleUsersConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@AuthenticationConfig(resourceKey = GoogleUsersConfiguration.RESOURCE_KEY, icon = "fa-google", iconGroup = "fa-brands")
public class GoogleUsersConfiguration extends SingletonUUIDEntity {
	private static final long serialVersionUID = -1512014864377672044L;
	/**
	 * Used by both class annotations and returned by getResourceKey, so a change here moves all
	 * three together.
	 */
	public static final String RESOURCE_KEY = "googleUsersConfiguration";

	/**
	 * Each field's annotation refers to one of these constants by name; the names differ from
	 * their string values, for example SIGNIN holds "domainsView".
	 */
	public static final String OAUTH = "oauth";
	public static final String IMPORT = "importView";
	public static final String SIGNIN = "domainsView";

	@ObjectField(type = FieldType.TEXT, view = OAUTH)
	String clientId;

	/**
	 * Marked with the AUTOMATIC_ENCRYPTION option and the SET_PASSWORD renderer; the getter and
	 * setter themselves pass the value through unchanged.
	 */
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, renderer = FieldRenderer.SET_PASSWORD, view = OAUTH)
	String clientSecret;

	/**
	 * The false default lives only in the annotation: the Java field has no initializer, so a new
	 * instance holds null here until something sets it; the same holds for importEnabled.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = SIGNIN)
	Boolean enabled;

	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = IMPORT)
	Boolean importEnabled;

	/**
	 * Multi-line text field carrying the same AUTOMATIC_ENCRYPTION option as clientSecret.
	 */
	@ObjectField(type = FieldType.TEXT_AREA, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = IMPORT)
	String serviceAccountJson;

	@ObjectField(type = FieldType.TEXT, view = IMPORT)
	String delegatedAdminEmail;

	/**
	 * The only field here that pairs REQUIRED with the DOMAIN check; importDomains has the DOMAIN
	 * check alone.
	 */
	@ObjectField(type = FieldType.TEXT, view = SIGNIN)
	@Validators({
			@Validator(type = ValidationType.DOMAIN),
			@Validator(type = ValidationType.REQUIRED) })
	Collection<String> authorizedDomains = new ArrayList<>();

	@ObjectField(type = FieldType.TEXT, view = IMPORT)
	@Validator(type = ValidationType.DOMAIN)
	Collection<String> importDomains = new ArrayList<>();

	@ObjectField(type = FieldType.TEXT, view = IMPORT)
	Collection<String> importGroupEmails = new ArrayList<>();

	@ObjectField(type = FieldType.TEXT, view = IMPORT)
	String importCustomerId;

	@ObjectField(type = FieldType.TEXT, view = SIGNIN)
	@Validator(type = ValidationType.EMAIL)
	Collection<String> excludedIdentities = new ArrayList<>();

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public Boolean getImportEnabled() {
		return importEnabled;
	}

	public void setImportEnabled(Boolean importEnabled) {
		this.importEnabled = importEnabled;
	}

	public Collection<String> getAuthorizedDomains() {
		return authorizedDomains;
	}

	/**
	 * Keeps the caller's collection itself rather than a copy, and the getter returns that same
	 * object, so later changes through either reference alter the stored value; passing null
	 * replaces the empty default with null. The other collection setters behave the same way.
	 */
	public void setAuthorizedDomains(Collection<String> authorizedDomains) {
		this.authorizedDomains = authorizedDomains;
	}

	public Collection<String> getImportDomains() {
		return importDomains;
	}

	public void setImportDomains(Collection<String> importDomains) {
		this.importDomains = importDomains;
	}

	public Collection<String> getImportGroupEmails() {
		return importGroupEmails;
	}

	public void setImportGroupEmails(Collection<String> importGroupEmails) {
		this.importGroupEmails = importGroupEmails;
	}

	public String getImportCustomerId() {
		return importCustomerId;
	}

	public void setImportCustomerId(String importCustomerId) {
		this.importCustomerId = importCustomerId;
	}

	public Collection<String> getExcludedIdentities() {
		return excludedIdentities;
	}

	public void setExcludedIdentities(Collection<String> excludedIdentities) {
		this.excludedIdentities = excludedIdentities;
	}

	public String getServiceAccountJson() {
		return serviceAccountJson;
	}

	public void setServiceAccountJson(String serviceAccountJson) {
		this.serviceAccountJson = serviceAccountJson;
	}

	public String getDelegatedAdminEmail() {
		return delegatedAdminEmail;
	}

	public void setDelegatedAdminEmail(String delegatedAdminEmail) {
		this.delegatedAdminEmail = delegatedAdminEmail;
	}

}
