// Host API stand-in.
package com.elvevik.api.template;

public class TemplateService {

	public ObjectTemplate get(String resourceKey) {
		return new ObjectTemplate(resourceKey);
	}
}
