// Host API stand-in.
package com.elvevik.api.servlet;

import org.pf4j.ExtensionPoint;

public interface PluginController extends ExtensionPoint {
}
