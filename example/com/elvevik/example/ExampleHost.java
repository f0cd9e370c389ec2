/*
 * Wraps one plug-in in a Spring host context, a PF4J plug-in manager and a MockMvc front end, so
 * its login-page extension, sign-in controllers, import task and password action can be driven
 * from a command line or from tests. The constructor works in a fixed order: Google URLs go into
 * system properties, the host context goes into App.CONTEXTS, the plug-in is loaded and started,
 * the configuration is saved, the tenant is initialized, and only then is MockMvc built over the
 * plug-in's controllers. Commands share one MockHttpSession, which signin replaces before each
 * attempt. Requests to the tenant's own domain go through MockMvc, and every other URL goes over
 * real HTTP.
 */
package com.elvevik.example;

import com.elvevik.api.app.App;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.avatar.AvatarProvider;
import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.spring.AbstractSpringPlugin;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.plugins.users.google.GoogleUser;
import com.elvevik.plugins.users.google.GoogleUsersConfiguration;
import com.elvevik.utils.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.DefaultPluginManager;
import org.pf4j.ExtensionFactory;
import org.pf4j.PluginDescriptor;
import org.pf4j.PluginLoader;
import org.pf4j.PluginManager;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.servlet.ModelAndView;

import standin.GoogleStandIn;

/**
 * Plays the host platform: starts the Google stand-in, the host's Spring context and PF4J with the
 * plug-in in target/classes, saves the settings as the plug-in's configuration and initializes the
 * tenant, then runs the commands login, signin EMAIL, import and set-password EMAIL PASSWORD.
 */
public class ExampleHost implements AutoCloseable {

	private final GoogleStandIn google;
	private final AnnotationConfigApplicationContext host;
	private final PluginManager plugins;
	private final String pluginId;
	/**
	 * The started plug-in's Spring context, which create uses to supply extensions and
	 * table-action filters.
	 */
	private final ApplicationContext pluginContext;
	private final MockMvc mvc;
	/**
	 * Shared by browse and signin, and not final because signin starts each sign-in on a fresh
	 * session.
	 */
	private MockHttpSession session = new MockHttpSession();

	/**
	 * args[0] is a properties file of settings, args[1] is the JSON file given to GoogleStandIn,
	 * and any further arguments are commands; with exactly two arguments, copyOfRange gives an
	 * empty command list.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
			settings.load(reader);
		}
		try (ExampleHost host = new ExampleHost(settings, Path.of(args[1]))) {
			host.run(Arrays.copyOfRange(args, 2, args.length));
		}
	}

	public ExampleHost(Properties settings, Path googleJson) throws Exception {
		google = new GoogleStandIn(googleJson);
		// These are set before the plug-in is loaded; GoogleDirectoryImportHelper.directory()
		// reads google.directoryUrl on every call.
		System.setProperty("google.authUrl", google.url() + "/o/oauth2/v2/auth");
		System.setProperty("google.tokenUrl", google.url() + "/token");
		System.setProperty("google.userInfoUrl", google.url() + "/oauth2/v2/userinfo");
		System.setProperty("google.directoryUrl", google.url() + "/");
		host = new AnnotationConfigApplicationContext(SingletonObjectDatabase.class, TenantAwareObjectDatabase.class,
				TenantService.class, RoleService.class, TemplateService.class, AuthenticationService.class, PageCache.class,
				CacheService.class);
		// Clearing drops contexts left by an earlier ExampleHost in the same JVM, as each test
		// builds a new one, so App.bean and App.beans search this host's context.
		App.CONTEXTS.clear();
		App.CONTEXTS.add(host);
		// Plug-in classes share this class's loader, and extensions are obtained through create
		// from the plug-in's context.
		plugins = new DefaultPluginManager() {
			@Override
			protected PluginLoader createPluginLoader() {
				// Classes come from the application class path, so each API class loads once.
				return new PluginLoader() {
					@Override
					public boolean isApplicable(Path pluginPath) {
						// Any path is accepted, since target/classes is the only path loaded.
						return true;
					}

					@Override
					public ClassLoader loadPlugin(Path pluginPath, PluginDescriptor descriptor) {
						return ExampleHost.class.getClassLoader();
					}
				};
			}

			@Override
			protected ExtensionFactory createExtensionFactory() {
				return new ExtensionFactory() {
					@Override
					public <T> T create(Class<T> type) {
						return ExampleHost.this.create(type);
					}
				};
			}
		};
		// The plug-in must already be compiled into target/classes.
		pluginId = plugins.loadPlugin(Path.of("target/classes"));
		plugins.startPlugin(pluginId);
		// The cast requires the plug-in class to extend AbstractSpringPlugin, otherwise it throws
		// ClassCastException.
		pluginContext = ((AbstractSpringPlugin) plugins.getPlugin(pluginId).getPlugin()).getApplicationContext();
		// The settings are stored before initializeTenant, so the plug-in's TenantAware beans run
		// against the saved configuration.
		saveSettings(settings);
		initializeTenant();
		// MockMvc serves only the plug-in's PluginController extensions, and resolveException
		// keeps redirects and refusals from surfacing as errors.
		mvc = MockMvcBuilders.standaloneSetup(plugins.getExtensions(PluginController.class, pluginId).toArray())
				.setHandlerExceptionResolvers(this::resolveException).build();
	}

	public GoogleStandIn google() {
		return google;
	}

	/**
	 * Commands are consumed left to right: signin advances i by one for its email and set-password
	 * by two, so a missing argument throws ArrayIndexOutOfBoundsException. For example, "login
	 * signin a@x import" runs three commands.
	 */
	public void run(String... commands) throws Exception {
		for (int i = 0; i < commands.length; i++) {
			switch (commands[i]) {
			case "login" -> {
				System.out.println(loginPage().outerHtml());
				// loginPage empties the policy set first, so this line shows only what the
				// extenders added for this render.
				System.out.println("Content-Security-Policy added: " + PageHelper.CONTENT_SECURITY_POLICY);
			}
			case "signin" -> signin(commands[++i]);
			case "import" -> importUsers();
			case "set-password" -> setPassword(commands[++i], commands[++i]);
			default -> throw new IllegalArgumentException("Unknown command " + commands[i]);
			}
		}
	}

	/**
	 * Initializes the tenant through the plug-in's TenantAware beans, then prints its roles.
	 */
	public void initializeTenant() {
		// Every TenantAware bean gets the same tenant; ExampleHostTest calls this a second time
		// and expects the same role object back.
		Tenant tenant = host.getBean(TenantService.class).getCurrentTenant();
		App.beans(TenantAware.class).forEach(t -> t.initializeTenant(tenant, false));
		printRoles();
	}

	/**
	 * Follows the URL and its redirects as a browser would, with one session, choosing the account
	 * at Google's sign-in page; returns the last status.
	 */
	public int browse(String url, String email) throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		while (true) {
			int status;
			String location;
			// Only https URLs on the current tenant's domain go to MockMvc with the shared
			// session. Anything else is fetched over the network with login_hint appended after
			// "&", so such a URL must already carry a query string.
			if (url.startsWith("https://" + host.getBean(TenantService.class).getCurrentTenant().getDomain() + "/")) {
				// The builder leaves the default port 80 when the URI names none, so 443 is set to
				// match https.
				MockHttpServletResponse response = mvc.perform(MockMvcRequestBuilders.get(URI.create(url)).session(session).with(r -> {
					r.setServerPort(443);
					return r;
				}))
						.andReturn().getResponse();
				status = response.getStatus();
				location = response.getHeader("Location");
			} else {
				// HttpClient.newHttpClient does not follow redirects, so each 302 returns here and
				// its Location drives the next pass.
				HttpResponse<Void> response = http.send(HttpRequest.newBuilder(URI.create(url + "&login_hint=" + Utils.urlEncode(email)))
						.build(), HttpResponse.BodyHandlers.discarding());
				status = response.statusCode();
				location = response.headers().firstValue("Location").orElse(null);
			}
			System.out.println("GET " + url + " -> " + status + (Objects.isNull(location) ? "" : " " + location));
			// The walk stops on any status other than 302, or on a relative Location, which this
			// loop cannot fetch. For example, a 302 to /app/ui/login ends it and 302 is returned.
			if (status != 302 || location.startsWith("/")) {
				return status;
			}
			url = location;
		}
	}

	private Document loginPage() throws Exception {
		// Extenders add to this shared set, so it is emptied before each render.
		PageHelper.CONTENT_SECURITY_POLICY.clear();
		// A minimal login form whose #actions element gives extenders a fixed place to insert
		// content.
		Document doc = Jsoup.parse("<html><head><title>Sign in</title></head><body><form method=\"post\">"
				+ "<input name=\"username\"><input name=\"password\" type=\"password\">"
				+ "<div id=\"actions\"><button type=\"submit\">Sign in</button></div></form></body></html>");
		Page page = host.getBean(PageCache.class).resolvePage("login");
		// Each of the plug-in's HtmlPageExtender extensions decides through isExtending whether to
		// act, and processEnd edits doc in place.
		for (HtmlPageExtender extender : plugins.getExtensions(HtmlPageExtender.class, pluginId)) {
			if (extender.isExtending(page, "/app/ui/login")) {
				extender.processEnd(doc, "/app/ui/login", page);
			}
		}
		return doc;
	}

	private void signin(String email) throws Exception {
		// The button's href is where sign-in starts; when the extenders added no button, nothing
		// is requested.
		Element button = loginPage().selectFirst("#googleButton");
		if (Objects.isNull(button)) {
			System.out.println("No Google button on the login page");
			return;
		}
		// A fresh session makes the USER and STATE attributes read below belong only to this
		// attempt.
		session = new MockHttpSession();
		browse(button.attr("href"), email);
		// The outcome is read from the session attributes, not from browse's return value.
		User user = (User) session.getAttribute(AuthenticationService.USER);
		AuthenticationState state = (AuthenticationState) session.getAttribute(AuthenticationService.STATE);
		if (Objects.nonNull(user)) {
			System.out.println("Signed in: " + describe(user));
			// Providers are tried from the lowest avatarWeight upward, and the first one that
			// finds an avatar for the user is printed.
			App.beans(AvatarProvider.class).sorted(Comparator.comparingInt(AvatarProvider::avatarWeight))
					.map(p -> p.find(new AvatarRequest(Optional.of(user)))).flatMap(Optional::stream).findFirst()
					.ifPresent(avatar -> System.out.println("Avatar: " + avatar.render()));
		} else if (Objects.nonNull(state) && Objects.nonNull(state.getFailure())) {
			System.out.println("Sign-in failed, reported on the " + state.getFailure().getUri() + " page");
		}
	}

	/**
	 * The scheduler's "run now" of the plug-in's import job.
	 */
	private void importUsers() throws Exception {
		// Runs the plug-in's first TenantTask extension; if there is none, get(0) throws
		// IndexOutOfBoundsException.
		plugins.getExtensions(TenantTask.class, pluginId).get(0).execute();
		// Lists every stored User after the run, then the roles, so a repeated import shows
		// updated rows rather than new ones.
		host.getBean(TenantAwareObjectDatabase.class).stream(User.class).forEach(u -> System.out.println(describe((User) u)));
		printRoles();
	}

	/**
	 * The user table's setPassword row action.
	 */
	private void setPassword(String email, String password) {
		UserDatabase database = App.bean(UserDatabase.class);
		User user = database.findUser(email);
		System.out.println("canChangePassword: " + database.canChangePassword(user));
		// The user's class must carry @TableAction; its filter class is built through create and
		// decides whether the row action is shown for this user.
		if (!create(user.getClass().getAnnotation(TableAction.class).filter()).showAction(user)) {
			System.out.println("The setPassword action is hidden");
			return;
		}
		try {
			// true asks for a password change at next login, and a refusal arrives as
			// ObjectException, whose message is printed.
			database.setPassword(user, password.toCharArray(), true);
			System.out.println("Password of " + email + " changed; a change is required at next login");
		} catch (ObjectException e) {
			System.out.println(e.getMessage());
		}
	}

	private void saveSettings(Properties settings) {
		// One property per @ObjectField field, taken from the settings or else from the
		// annotation's defaultValue; the conversion service turns each string into the field's
		// type.
		BeanWrapper config = new BeanWrapperImpl(GoogleUsersConfiguration.class);
		config.setConversionService(DefaultConversionService.getSharedInstance());
		for (Field field : GoogleUsersConfiguration.class.getDeclaredFields()) {
			ObjectField objectField = field.getAnnotation(ObjectField.class);
			if (Objects.nonNull(objectField)) {
				config.setPropertyValue(field.getName(), settings.getProperty(field.getName(), objectField.defaultValue()));
			}
		}
		// When no service account JSON is given, GoogleStandIn's key is used, which
		// GoogleDirectoryImportHelper.directory() reads as credentials.
		if (StringUtils.isBlank((String) config.getPropertyValue("serviceAccountJson"))) {
			config.setPropertyValue("serviceAccountJson", google.serviceAccountKey());
		}
		host.getBean(SingletonObjectDatabase.class).saveObject(config.getWrappedInstance());
	}

	private void printRoles() {
		// Prints one line per role: its name, its UUID in brackets, and its users' usernames
		// joined by ", ".
		host.getBean(RoleService.class).allRoles().forEach(r -> System.out.println("Role " + r.getName() + " [" + r.getUuid()
				+ "]: " + r.getUsers().stream().map(User::getUsername).collect(Collectors.joining(", "))));
	}

	/**
	 * The cast means only GoogleUser instances can be described, and the avatar is shortened to 40
	 * characters.
	 */
	private static String describe(User user) {
		return String.format("%s %s <%s> name=%s userId=%s lastLogin=%s avatar=%s", user.getResourceKey(), user.getUsername(),
				user.getEmail(), user.getName(), ((GoogleUser) user).getUserId(), user.getLastLogin(),
				StringUtils.abbreviate(user.getAvatar(), 40));
	}

	/**
	 * The plug-in's bean of the type, or a new one wired from the plug-in's context.
	 */
	private <T> T create(Class<T> type) {
		// getIfAvailable falls back to createBean, which builds and autowires a new, unregistered
		// instance on each call.
		return pluginContext.getBeanProvider(type).getIfAvailable(() -> pluginContext.getAutowireCapableBeanFactory().createBean(type));
	}

	/**
	 * The host's answers to a redirect and a refusal.
	 */
	private ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
		// An empty ModelAndView marks the exception as handled with the status set here; null
		// leaves other exceptions unresolved, so they surface from mvc.perform.
		if (e instanceof UriRedirect redirect) {
			response.setStatus(302);
			response.setHeader("Location", redirect.getUri());
		} else if (e instanceof AccessDeniedException) {
			response.setStatus(403);
		} else {
			return null;
		}
		return new ModelAndView();
	}

	@Override
	public void close() {
		// Shuts down in reverse order of startup: plug-ins, then the host context, then the
		// GoogleStandIn.
		plugins.stopPlugins();
		host.close();
		google.stop();
	}
}
