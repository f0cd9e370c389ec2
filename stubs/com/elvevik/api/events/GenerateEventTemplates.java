// Host API stand-in.
package com.elvevik.api.events;

public @interface GenerateEventTemplates {
}
