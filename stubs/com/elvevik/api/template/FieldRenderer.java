// Host API stand-in.
package com.elvevik.api.template;

public enum FieldRenderer { SET_PASSWORD }
