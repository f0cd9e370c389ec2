/*
 * Stores Google users per tenant and plugs them into the platform as a user database, an avatar
 * provider and an import service. Sign-in calls createOrGet, which finds a user by Google id or
 * creates one with a fetched or bundled avatar. Import copies directory users into local records,
 * then rebuilds the membership of one role per directory group from the users already stored.
 * Passwords are never checked locally, and password changes are forwarded to the directory through
 * the import helper.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.app.App;
import com.elvevik.api.avatar.Avatar;
import com.elvevik.api.avatar.AvatarProvider;
import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.ui.Html;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserDatabaseCapabilities;
import com.elvevik.api.user.UserImportService;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GoogleUserDatabase implements UserDatabase, TenantAware, AvatarProvider, UserImportService {

    /**
     * A fixed UUID lets each tenant initialization find the existing Google role instead of
     * creating it again.
     */
    private static final String GOOGLE_ROLE_UUID = "f57aeaa2-7a4c-41a6-be6c-f9bb79380a0d";

    @Autowired
    private TenantAwareObjectDatabase<GoogleUser> objectDatabase;
    
    @Autowired
    private SingletonObjectDatabase<GoogleUsersConfiguration> config;
    
    @Autowired
    private TemplateService templateService;

    @Autowired
    private RoleService roleService;

    @Override
    public void initializeTenant(Tenant tenant, boolean newSchema) {
        // The role is created only when the lookup by UUID throws not-found; an existing role is
        // left unchanged.
        try {
            roleService.getRoleByUUID(GOOGLE_ROLE_UUID);
        } catch (ObjectNotFoundException e) {
            Role googleRole = new Role();
            googleRole.setUuid(GOOGLE_ROLE_UUID);
            googleRole.setName("Google Users");
            googleRole.setSystem(true);
            googleRole.setAllUsers(true);
            googleRole.setManaged(true);
            googleRole.getUserTemplates().add(GoogleUser.RESOURCE_KEY);
            roleService.saveOrUpdate(googleRole);
        }
    }

    @Override
    public void setPassword(User user, char[] password, boolean changeRequired) {
        // The helper is taken from the application context on each call rather than injected.
        GoogleDirectoryImportHelper helper = App.bean(GoogleDirectoryImportHelper.class);
        // The cast throws ClassCastException if a user of another type is passed in.
        GoogleUser googleUser = (GoogleUser) user;
        
        // A false result from the directory becomes an ObjectException that carries the username.
        if (!helper.setGooglePassword(googleUser.getUserId(), password, changeRequired)) {
            throw new ObjectException(GoogleUser.RESOURCE_KEY, "error.passwordChangeFailed", user.getUsername());
        }
    }

    @Override
    public boolean verifyPassword(User user, char[] password) {
        // Every call throws; hasPassword reports false for every user.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPassword(User user) {
        return false;
    }

    @Override
    public void updateUser(User user) {
        objectDatabase.saveOrUpdate((GoogleUser)user);
    }

    @Override
    public ObjectTemplate getUserTemplate() {
        return templateService.get(GoogleUser.RESOURCE_KEY);
    }

    @Override
    public Class<? extends User> getUserClass() {
        return GoogleUser.class;
    }

    @Override
    public Set<UserDatabaseCapabilities> getCapabilities() {
        // MODIFY_PASSWORD is always advertised, while canChangePassword also depends on the import
        // setting.
        return new HashSet<>(Arrays.asList(UserDatabaseCapabilities.LOGON,UserDatabaseCapabilities.MODIFY_PASSWORD));
    }

    @Override
    public void enableUser(User user) {
        // No-op
    }

    @Override
    public void disableUser(User user) {
        // No-op
    }

    @Override
    public Integer weight() {
        return 9999;
    }

    @Override
    public void registerLogin(User user) {
        // Records the login time and saves the user immediately.
        user.setLastLogin(Utils.now());
        objectDatabase.saveOrUpdate((GoogleUser)user);
    }

    @Override
    public User findUser(String username) {
        // Matches on username, which sign-in and import both set to the primary email. An unknown
        // name throws not-found.
        return objectDatabase.stream(GoogleUser.class,
                SearchField.eq("username", username))
                .findFirst()
                .orElseThrow(() -> new ObjectNotFoundException("Bad username or password"));
    }

    /**
     * synchronized so that two concurrent first sign-ins with the same Google id on this instance
     * cannot both create a record. The lookup is by Google id plus resource key.
     */
    public synchronized User createOrGet(String userId, String username, String name, String avatar, String language) {
        try {
            return objectDatabase.get(GoogleUser.class,
                    SearchField.eq("userId", userId),
                    SearchField.eq("resourceKey", GoogleUser.RESOURCE_KEY));
        } catch (ObjectNotFoundException e) {

            GoogleUser newUser = new GoogleUser();
            newUser.setUserId(userId);
            // Both username and email take the email from Google's profile.
            newUser.setUsername(username);
            newUser.setEmail(username);
            newUser.setName(name);

            // Errors while fetching the avatar are ignored. If the URL is blank or the fetch
            // fails, the bundled icon is used, and if that also fails the user is saved without an
            // avatar.
            if(StringUtils.isNotBlank(avatar)) {
                try {
                    newUser.setAvatar(Utils.urlToBase64Image(avatar));
                } catch (IOException e1) {

                }
            }

            if(StringUtils.isBlank(newUser.getAvatar())) {
                try {
                    newUser.setAvatar(Utils.urlToBase64Image("image/png", getClass().getResourceAsStream("/google-user-icon.png")));
                } catch (IOException e1) {

                }
            }

            // The new user is saved before returning, so later sign-ins find it.
            objectDatabase.saveOrUpdate(newUser);
            return newUser;
        }
    }

    @Override
    public Optional<Avatar> find(AvatarRequest request) {
         // Gives the Google brand icon only for users of this type; for any other user it returns
         // empty.
         return request.user().
                 filter(u -> u.getResourceKey().equals(GoogleUser.RESOURCE_KEY)).
                 map(u -> new GoogleAvatar());
    }

    @Override
    public int avatarWeight() {
        return Integer.MIN_VALUE;
    }
    
    class GoogleAvatar implements Avatar {

        @Override
        public Element render() {
            return Html.i("fa-brands", "fa-google", "fa-2x");
        }
        
    }

    /**
     * Reports the expected count first, then creates or updates a local user for each directory
     * user. After that it syncs one role per configured group.
     */
    @Override
    public void importUsers(Instant lastImport, UserImportService.ImportFeedback feedback) {
        GoogleDirectoryImportHelper helper = App.bean(GoogleDirectoryImportHelper.class);
        feedback.importCount(helper.countImportableUsersFast());
        Iterator<GoogleDirectoryUser> userIterator = helper.fetchConfiguredUsersIterator();
        while (userIterator.hasNext()) {
            GoogleDirectoryUser googleUser = userIterator.next();
            GoogleUser localUser;
            try {
                localUser = objectDatabase.get(GoogleUser.class,
                        SearchField.eq("userId", googleUser.getId()),
                        SearchField.eq("resourceKey", GoogleUser.RESOURCE_KEY));
                
                // For an existing user, username, email and name are refreshed from the directory;
                // the stored avatar is not changed.
                localUser.setUsername(googleUser.getPrimaryEmail());
                localUser.setEmail(googleUser.getPrimaryEmail());
                localUser.setName(googleUser.getDisplayName());
                feedback.userUpdated(localUser);
            } catch (ObjectNotFoundException e) {
                localUser = new GoogleUser();
                localUser.setUserId(googleUser.getId());
                localUser.setUsername(googleUser.getPrimaryEmail());
                localUser.setEmail(googleUser.getPrimaryEmail());
                localUser.setName(googleUser.getDisplayName());
                
                // Unlike createOrGet, a blank or failed photo leaves the avatar empty, with no
                // fallback icon.
                if (StringUtils.isNotBlank(googleUser.getThumbnailPhotoUrl())) {
                    try {
                        localUser.setAvatar(Utils.urlToBase64Image(googleUser.getThumbnailPhotoUrl()));
                    } catch (IOException ex) {
                        // Ignore avatar fetch failure
                    }
                }
                feedback.userImported(localUser);
            }
            // Both branches save here, after feedback has been told whether this was an update or
            // a new import.
            objectDatabase.saveOrUpdate(localUser);
        }

        for(GoogleDirectoryGroup group : helper.fetchConfiguredGroups()) {
            Role r;
            try {
                // The group id doubles as the role UUID, so a later run finds and updates the same
                // role. An existing role keeps its current name.
                r = roleService.getRoleByUUID(group.getId());
            } catch (ObjectNotFoundException e) {
                r = new Role();
                
                r.setUuid(group.getId());
                r.setName(group.getName());
                r.setSystem(true);
                r.setManaged(true);
            }
            
            // Membership is rebuilt on every run, and members without a local record are skipped.
            // Example: a group of 3 where 1 member was never imported ends up with 2 users.
            r.getUsers().clear();
            for(GoogleDirectoryUser user : helper.fetchGroupMembers(group.getId())) {
                try {
                    GoogleUser gu = objectDatabase.get(GoogleUser.class,
                            SearchField.eq("userId", user.getId()),
                            SearchField.eq("resourceKey", GoogleUser.RESOURCE_KEY));
                    r.getUsers().add(gu);
                } catch (ObjectNotFoundException e) {
                    // User not imported
                }
            }
            
            roleService.saveOrUpdate(r);
        }
    }

    @Override
    public boolean canChangePassword(User currentUser) {
        GoogleUsersConfiguration c = config.getObject(GoogleUsersConfiguration.class);
        return c.getImportEnabled();
    }

    @Override
    public Date getPasswordExpiry(User user) {
        return null;
    }
}
