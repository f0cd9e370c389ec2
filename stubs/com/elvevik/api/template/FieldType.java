// Host API stand-in.
package com.elvevik.api.template;

public enum FieldType { TEXT, TEXT_AREA, PASSWORD, BOOL }
