// Host API stand-in.
package com.elvevik.api.permissions;

public class AccessDeniedException extends RuntimeException {
}
