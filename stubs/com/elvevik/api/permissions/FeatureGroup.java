// Host API stand-in.
package com.elvevik.api.permissions;

public enum FeatureGroup { PROFESSIONAL }
