// Host API stand-in.
package com.elvevik.api.template;

public enum FieldOptions { AUTOMATIC_ENCRYPTION }
