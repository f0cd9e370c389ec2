// Host API stand-in.
package com.elvevik.api.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

public class App {

	/**
	 * The host's context first, then each started plug-in's.
	 */
	public static final List<ApplicationContext> CONTEXTS = new CopyOnWriteArrayList<>();

	public static <T> Stream<T> beans(Class<T> type) {
		return CONTEXTS.stream().flatMap(c -> c.getBeanProvider(type).stream()).distinct();
	}

	public static <T> T bean(Class<T> type) {
		return beans(type).findFirst().orElseThrow(() -> new NoSuchBeanDefinitionException(type));
	}
}
