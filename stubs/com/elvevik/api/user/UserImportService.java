// Host API stand-in.
package com.elvevik.api.user;

import java.time.Instant;

public interface UserImportService {

	void importUsers(Instant lastImport, ImportFeedback feedback);

	interface ImportFeedback {

		void userUpdated(User user);

		void userImported(User user);

		void userDeleted(User user);

		void progress(String bundle, String key, String... args);

		void importCount(long count);

		void progress(String message);
	}
}
