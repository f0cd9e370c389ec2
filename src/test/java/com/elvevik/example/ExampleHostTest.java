/*
 * Starts a fresh ExampleHost for each case from example/settings.properties and
 * example/google.json, runs host commands, and checks both what they print and the state left in
 * the host's beans and in the GoogleStandIn. Output is captured by swapping System.out around a
 * single action, so assertions can match the exact printed lines. Overrides to the sample settings
 * are passed to start as properties text, which is how cases turn sign-in or import off.
 */
package com.elvevik.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the plug-in's jobs through the example host, with the sample settings and Google data.
 */
class ExampleHostTest {

	/**
	 * The UUID expected on the Google Users role line printed by printRoles.
	 */
	private static final String GOOGLE_ROLE_UUID = "f57aeaa2-7a4c-41a6-be6c-f9bb79380a0d";

	@Test
	void startCreatesTheGoogleUsersRoleOnce() throws Throwable {
		try (ExampleHost host = start()) {
			// The role is read before the second initializeTenant, so assertSame shows the second
			// run reuses it rather than creating another.
			Object role = App.bean(RoleService.class).getRoleByUUID(GOOGLE_ROLE_UUID);
			String out = capture(host::initializeTenant);
			assertTrue(out.contains("Role Google Users [" + GOOGLE_ROLE_UUID + "]"), out);
			assertSame(role, App.bean(RoleService.class).getRoleByUUID(GOOGLE_ROLE_UUID));
		}
	}

	@Test
	void loginPageHasTheGoogleButtonOnlyWhenConfigured() throws Throwable {
		try (ExampleHost host = start()) {
			String out = capture(() -> host.run("login"));
			Document page = Jsoup.parse(out);
			// The button's link must point at the auth endpoint with the tenant's UUID and must
			// sit directly before #actions.
			assertEquals("https://localhost/app/api/google/auth/" + App.bean(TenantService.class).getCurrentTenant().getUuid(),
					page.selectFirst("#actions").previousElementSibling().selectFirst("a#googleButton").attr("href"));
			assertNotNull(page.selectFirst("head link[href=/app/style/webapp/css/googleUsers.css]"));
			assertTrue(out.contains("Content-Security-Policy added: {img-src=https://developers.google.com}"), out);
		}
		// A blank clientId or enabled=false each removes the button and the image-source policy,
		// and signin then stops at the missing button.
		for (String notConfigured : List.of("clientId=", "enabled=false")) {
			try (ExampleHost host = start(notConfigured)) {
				String out = capture(() -> host.run("login", "signin", "alice@example.com"));
				assertFalse(out.contains("googleButton") || out.contains("img-src"), out);
				assertTrue(out.contains("No Google button on the login page"), out);
			}
		}
	}

	@Test
	void signinCreatesTheGoogleUserOnceAndSignsIn() throws Throwable {
		try (ExampleHost host = start()) {
			String out = capture(() -> host.run("signin", "alice@example.com", "signin", "alice@example.com"));
			// Splitting gives one more piece than there are matches, so a count of 2 means both
			// sign-ins printed the same user.
			assertEquals(2, out.split("Signed in: googleUser alice@example.com <alice@example.com> name=Alice Andersen "
					+ "userId=110000000000000000001").length - 1, out);
			assertTrue(out.contains("Avatar: <i class=\"fa-brands fa-google fa-2x\"></i>"), out);
			User user = App.bean(UserDatabase.class).findUser("alice@example.com");
			assertNotNull(user.getLastLogin());
			assertEquals(Utils.urlToBase64Image("image/png", getClass().getResourceAsStream("/google-user-icon.png")), user.getAvatar());
			// Two sign-ins leave one stored user, so the second found the first instead of
			// creating another.
			assertEquals(1, App.bean(TenantAwareObjectDatabase.class).stream(User.class).count());
		}
	}

	@Test
	void signinRefusesOtherDomainsExcludedIdentitiesAndForeignStates() throws Throwable {
		try (ExampleHost host = start()) {
			for (String email : List.of("carol@other.net", "dave@example.com")) {
				String out = capture(() -> host.run("signin", email));
				// Each refusal must end with a 302 to the login page and a failure reported on
				// that page.
				assertTrue(out.contains("-> 302 /app/ui/login\nSign-in failed, reported on the login page"), out);
			}
			assertEquals(0, App.bean(TenantAwareObjectDatabase.class).stream(User.class).count());
			// A state not issued to this session must get 403 on both callback paths; a null email
			// is accepted because these URLs stay on the tenant's domain and never reach
			// login_hint.
			assertEquals(403, host.browse("https://localhost/app/api/google/signin?code=c&state=forged", null));
			assertEquals(403, host.browse("https://localhost/app/api/google/post-signin?code=c&state=forged", null));
		}
	}

	@Test
	void importCreatesUsersAndGroupRoles() throws Throwable {
		try (ExampleHost host = start()) {
			// Running import twice makes the output include both an Imported line and an Updated
			// line.
			String out = capture(() -> host.run("import", "import"));
			assertTrue(out.contains("Imported bob@example.org\n  [4/4]") && out.contains("Updated alice@example.com\n  [1/4]"), out);
			// The list is compared in stored order, so it also fixes the order in which users are
			// saved.
			assertEquals(List.of("alice@example.com Alice Andersen", "dave@example.com Dave Dahl", "erik@example.com Erik Eide",
					"bob@example.org Bob Berg"), App.bean(TenantAwareObjectDatabase.class).stream(User.class)
							.map(u -> ((User) u).getUsername() + " " + ((User) u).getName()).toList());
			// endsWith checks the role lines printed after the final import.
			assertTrue(out.endsWith("Role Staff [03x1staff000001]: alice@example.com, bob@example.org, erik@example.com\n"
					+ "Role Admins [03x1admins00002]: dave@example.com\n"), out);
		}
	}

	@Test
	void setPasswordChangesItInTheDirectoryOrReportsTheRefusal() throws Throwable {
		try (ExampleHost host = start()) {
			// The second set-password uses "abc", which the directory refuses, so the stored
			// password stays "s3cret-pass".
			String out = capture(() -> host.run("import", "set-password", "bob@example.org", "s3cret-pass", "set-password",
					"bob@example.org", "abc"));
			assertEquals("s3cret-pass", host.google().user("bob@example.org").get("password").getAsString());
			assertTrue(host.google().user("bob@example.org").get("changePasswordAtNextLogin").getAsBoolean());
			assertTrue(out.endsWith("The Google directory refused the new password of bob@example.org\n"), out);
		}
		// With import disabled, the row action is hidden and no password reaches the directory.
		try (ExampleHost host = start("importEnabled=false")) {
			String out = capture(() -> host.run("import", "set-password", "bob@example.org", "s3cret-pass"));
			assertTrue(out.endsWith("canChangePassword: false\nThe setPassword action is hidden\n"), out);
			assertFalse(host.google().user("bob@example.org").has("password"));
		}
	}

	/**
	 * The sample settings, with the overrides in properties syntax.
	 */
	private static ExampleHost start(String... overrides) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of("example/settings.properties"))) {
			settings.load(reader);
		}
		// Properties.load replaces keys already read, so for example "enabled=false" overrides the
		// file's value.
		settings.load(new StringReader(String.join("\n", overrides)));
		return new ExampleHost(settings, Path.of("example/google.json"));
	}

	private static String capture(Executable action) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush and UTF-8 make every println reach the buffer and decode back unchanged, and
		// the finally block restores the console even when the action throws.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			action.execute();
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}
}
