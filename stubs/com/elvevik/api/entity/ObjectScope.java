// Host API stand-in.
package com.elvevik.api.entity;

public enum ObjectScope { GLOBAL }
