// Host API stand-in.
package com.elvevik.api.template;

public enum ValidationType { DOMAIN, EMAIL, REQUIRED }
