/*
 * Defines the stored Google user type, a global collection that extends the platform user with
 * Google's account id. The object UI cannot create or update it. Each row gets a set-password
 * action whose visibility GoogleUserPasswordActionFilter decides. The type is served by
 * UserService and gated behind a professional licensed feature.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

@ObjectDefinition(resourceKey = GoogleUser.RESOURCE_KEY, scope = ObjectScope.GLOBAL, type = ObjectType.COLLECTION, creatable = false, updatable = false)
@ObjectServiceBean(bean = UserService.class)
@GenerateEventTemplates
@TableAction(resourceKey = "setPassword", bundle="default", icon = "fa-key", target = TableAction.Target.ROW, url = "/app/ui/set-password/{uuid}", filter = GoogleUserPasswordActionFilter.class)
@LicensedFeature(value = "googleUser", group = FeatureGroup.PROFESSIONAL)
public class GoogleUser extends User {
    
    private static final long serialVersionUID = -1539290664493932982L;
    
    /**
     * GoogleUserDatabase also uses this key to filter its lookups and to attach the Google role's
     * user template.
     */
    public static final String RESOURCE_KEY = "googleUser";
    
    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }
    
    /**
     * Holds Google's account id. It is hidden in the UI, but sign-in and import use it as the
     * lookup key.
     */
    @ObjectField(type = FieldType.TEXT, hidden = true)
    String userId;
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
