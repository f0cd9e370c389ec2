// Host API stand-in.
package com.elvevik.api.template;

public record ObjectTemplate(String resourceKey) {
}
