// Host API stand-in.
package com.elvevik.api.spring;

import com.elvevik.api.app.App;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * On start, gives the plug-in a Spring context that scans its package, under the host's context.
 */
public abstract class AbstractSpringPlugin extends Plugin {

	private AnnotationConfigApplicationContext applicationContext;

	public AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	@Override
	public void start() {
		applicationContext = new AnnotationConfigApplicationContext();
		applicationContext.setParent(App.CONTEXTS.get(0));
		applicationContext.setClassLoader(getWrapper().getPluginClassLoader());
		applicationContext.scan(getClass().getPackageName());
		applicationContext.refresh();
		App.CONTEXTS.add(applicationContext);
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
