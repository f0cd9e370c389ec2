/*
 * Runs the Google user import as a scheduled task that tenants may also start on demand, and
 * reports its progress. execute takes the progress handle from the current TaskContext and posts a
 * start message. It then calls importUsers on the injected database with the current time and an
 * anonymous feedback object, which turns each import callback into a progress message.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserImportService;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.TaskConfig;
import com.sshtools.gardensched.TaskContext;
import com.sshtools.gardensched.TaskProgress;

import java.time.Instant;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(affinity = Affinity.ANY, bundle = "googleUser", key = "importGoogleUsersJob")
@ScheduledTaskConfig(value = "0 0 0 * * *")
@TenantTaskConfig(allowTenantRunNow = true, allowRunNow = true)
public class ImportGoogleUsersJob implements TenantTask, ScheduledTask {

	private static final long serialVersionUID = 2491889466446860428L;

	@Autowired
	private GoogleUserDatabase googleDatabase;

	@Override
	public void execute() throws Exception {
		TaskContext taskContext = TaskContext.get();
		TaskProgress prg = taskContext.progress();
		prg.message("googleUser", "startingImport.text");
		googleDatabase.importUsers(Instant.now(), new UserImportService.ImportFeedback() {

			// Counts only updated and imported users; deletions post a message but do not advance
			// the bar, so progress runs against the total passed to importCount, which starts it.
			long count = 0;
			
			@Override
			public void userUpdated(User user) {
				prg.message("googleUser", "updatedUser.text", user.getUsername());
				prg.progress(++count);
			}
			
			@Override
			public void userImported(User user) {
				prg.message("googleUser", "importedUser.text", user.getUsername());
				prg.progress(++count);
			}
			
			@Override
			public void userDeleted(User user) {
				prg.message("googleUser", "deletedUser.text", user.getUsername());
			}
			
			@Override
			public void progress(String bundle, String key, String... args) {
				prg.message(bundle, key, args);
			}
			
			@Override
			public void importCount(long count) {
				prg.start(count);
			}

			@Override
			public void progress(String m) {
				prg.message(m);
			}
		});
	}

}
