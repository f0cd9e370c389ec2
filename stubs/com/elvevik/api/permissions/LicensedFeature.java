// Host API stand-in.
package com.elvevik.api.permissions;

public @interface LicensedFeature {
	String value();
	FeatureGroup group();
}
