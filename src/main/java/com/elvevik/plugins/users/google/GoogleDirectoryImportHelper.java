/*
 * Builds a Directory API client from the saved GoogleUsersConfiguration and uses it to list users,
 * read the configured groups and their user members, and update a user's password. Each public
 * method reads the configuration afresh, so a configuration saved later takes effect on the next
 * call. Listing follows nextPageToken until the API returns none, one import domain after another.
 * IOException becomes UncheckedIOException everywhere except setGooglePassword, which returns
 * false instead.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.db.SingletonObjectDatabase;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.directory.Directory;
import com.google.api.services.directory.DirectoryScopes;
import com.google.api.services.directory.model.Group;
import com.google.api.services.directory.model.Member;
import com.google.api.services.directory.model.Members;
import com.google.api.services.directory.model.User;
import com.google.api.services.directory.model.Users;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the configured users and groups from the Google Workspace directory and sets passwords
 * there, as the configured service account acting for the delegated admin.
 */
@Component
public class GoogleDirectoryImportHelper {

    /**
     * Google's alias for the delegated admin's own customer.
     */
    private static final String MY_CUSTOMER = "my_customer";

    @Autowired
    private SingletonObjectDatabase<GoogleUsersConfiguration> config;

    /**
     * The field mask keeps nextPageToken, so paging still reaches every page while each user
     * carries only its id.
     */
    public long countImportableUsersFast() {
        // Only the ids are asked for, as only the count is needed.
        return listUsers("nextPageToken,users(id)").size();
    }

    public Iterator<GoogleDirectoryUser> fetchConfiguredUsersIterator() {
        // A null field mask asks for full user records. getName() must be present on each record,
        // and suspended is false unless the API says true.
        return listUsers(null).stream().map(u -> new GoogleDirectoryUser(u.getId(), u.getPrimaryEmail(),
                u.getName().getFullName(), u.getName().getGivenName(), u.getName().getFamilyName(),
                Boolean.TRUE.equals(u.getSuspended()), u.getOrgUnitPath(), u.getThumbnailPhotoUrl())).iterator();
    }

    public List<GoogleDirectoryGroup> fetchConfiguredGroups() {
        List<GoogleDirectoryGroup> groups = new ArrayList<>();
        try {
            Directory directory = directory();
            // One get per configured group email, in configured order; a group the API cannot
            // return aborts the whole call with UncheckedIOException.
            for (String email : config.getObject(GoogleUsersConfiguration.class).getImportGroupEmails()) {
                Group group = directory.groups().get(email).execute();
                groups.add(new GoogleDirectoryGroup(group.getId(), group.getName()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return groups;
    }

    /**
     * The group's members that are users; nested groups are left out.
     */
    public List<GoogleDirectoryUser> fetchGroupMembers(String groupId) {
        List<GoogleDirectoryUser> users = new ArrayList<>();
        try {
            Directory directory = directory();
            String pageToken = null;
            do {
                Members page = directory.members().list(groupId).setPageToken(pageToken).execute();
                // A page without members gives a null list, which is treated as empty.
                for (Member member : Objects.requireNonNullElse(page.getMembers(), List.<Member>of())) {
                    if ("USER".equals(member.getType())) {
                        // A membership supplies only id and email, so the other details are null
                        // and suspended is false.
                        users.add(new GoogleDirectoryUser(member.getId(), member.getEmail(), null, null, null, false, null, null));
                    }
                }
                pageToken = page.getNextPageToken();
            } while (Objects.nonNull(pageToken));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return users;
    }

    /**
     * Returns false when the directory refuses the password.
     */
    public boolean setGooglePassword(String userId, char[] password, boolean changeRequired) {
        try {
            // Any IOException, including an HTTP error response, is reported as false rather than
            // thrown.
            directory().users().update(userId, new User().setPassword(new String(password))
                    .setChangePasswordAtNextLogin(changeRequired)).execute();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The users of each import domain, or of the import customer when no domain is set, every page.
     */
    private List<User> listUsers(String fields) {
        GoogleUsersConfiguration c = config.getObject(GoogleUsersConfiguration.class);
        // An empty domain list becomes a single blank entry, which selects the customer query
        // below. For example, with no domains the import customer is listed, or my_customer when
        // no customer id is set.
        Collection<String> domains = c.getImportDomains().isEmpty() ? List.of("") : c.getImportDomains();
        List<User> users = new ArrayList<>();
        try {
            Directory directory = directory();
            for (String domain : domains) {
                String pageToken = null;
                do {
                    // The page token is null on the first request, which asks for the first page.
                    Directory.Users.List request = directory.users().list().setPageToken(pageToken).setFields(fields);
                    if (StringUtils.isBlank(domain)) {
                        request.setCustomer(StringUtils.defaultIfBlank(c.getImportCustomerId(), MY_CUSTOMER));
                    } else {
                        request.setDomain(domain);
                    }
                    Users page = request.execute();
                    // A page without users gives a null list, which is treated as empty.
                    users.addAll(Objects.requireNonNullElse(page.getUsers(), List.of()));
                    pageToken = page.getNextPageToken();
                } while (Objects.nonNull(pageToken));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return users;
    }

    private Directory directory() throws IOException {
        GoogleUsersConfiguration c = config.getObject(GoogleUsersConfiguration.class);
        // Credentials are built from the stored JSON on every call, scoped for read-write users
        // and read-only groups, and delegated so that the service account acts as the delegated
        // admin.
        GoogleCredentials credentials = GoogleCredentials
                .fromStream(new ByteArrayInputStream(c.getServiceAccountJson().getBytes(StandardCharsets.UTF_8)))
                .createScoped(DirectoryScopes.ADMIN_DIRECTORY_USER, DirectoryScopes.ADMIN_DIRECTORY_GROUP_READONLY)
                .createDelegated(c.getDelegatedAdminEmail());
        // When google.directoryUrl is set, it replaces the public root URL.
        return new Directory.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new HttpCredentialsAdapter(credentials))
                .setRootUrl(System.getProperty("google.directoryUrl", Directory.DEFAULT_ROOT_URL))
                .setApplicationName("google-users").build();
    }
}
