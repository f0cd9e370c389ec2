// Host API stand-in.
package com.elvevik.api.entity;

public enum ObjectType { COLLECTION, SINGLETON }
