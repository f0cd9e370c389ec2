// Host API stand-in.
package com.elvevik.api.user;

public interface UserService {
}
