// Host API stand-in.
package com.elvevik.api.repository;

import com.elvevik.api.entity.AbstractObject;

public abstract class SingletonUUIDEntity extends AbstractObject {
}
