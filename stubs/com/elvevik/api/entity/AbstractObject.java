// Host API stand-in.
package com.elvevik.api.entity;

import java.io.Serializable;

public abstract class AbstractObject implements Serializable {

	public abstract String getResourceKey();
}
