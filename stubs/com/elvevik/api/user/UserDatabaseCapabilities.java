// Host API stand-in.
package com.elvevik.api.user;

public enum UserDatabaseCapabilities { LOGON, MODIFY_PASSWORD }
