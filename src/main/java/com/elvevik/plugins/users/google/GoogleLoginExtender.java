/*
 * Adds a "Sign in with Google" button to the login page when the Google users configuration has a
 * non-blank client id and is enabled. The button is inserted before the element with id "actions".
 * Its link points at the current tenant's domain and carries the tenant UUID, which the sign-in
 * controller uses to start the OAuth flow for that tenant.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageHelper;

import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class GoogleLoginExtender implements HtmlPageExtender {
    
    @Autowired
    private SingletonObjectDatabase<GoogleUsersConfiguration> uconfig;
    
    @Autowired
    private TenantService tenantService;
    
    @Override
    public boolean isExtending(Page page, String uri) {
        // Matches only the page whose URI is exactly "login"; the uri argument is not consulted.
        return page.getUri().equals("login");
    }

    @Override
    public void processEnd(Document doc, String uri, Page page) throws FileNotFoundException {
        
        GoogleUsersConfiguration cfg = uconfig.getObject(GoogleUsersConfiguration.class);
        String clientId = cfg.getClientId();
        
        // Either condition alone ends processing and leaves the page unchanged.
        if(StringUtils.isBlank(clientId) || !cfg.getEnabled()) {
            return;
        }
            
        PageHelper.appendStylesheet(doc, "/app/style/webapp/css/googleUsers.css");
        
        // The button's logo is loaded from this host, so the content security policy has to allow
        // it or the browser blocks the image.
        PageHelper.addContentSecurityPolicy("img-src", "https://developers.google.com");
        
        // selectFirst returns null when nothing matches, so the page has to contain an element
        // with id "actions".
        doc.selectFirst("#actions").before(
                "<div>\n" + 
                "<a id=\"googleButton\" href=\"\" class=\"googleButton google-login-button mb-3\">\n" + 
                "      <img src=\"https://developers.google.com/identity/images/g-logo.png\" alt=\"Google logo\"/>\n" + 
                "        <span>Sign in with Google</span>\n" + 
                " </a>\n" + 
                " </div>\n");
        
        
        doc.selectFirst("#googleButton").attr("href", 
                String.format("https://%s/app/api/google/auth/%s", tenantService.getCurrentTenant().getDomain(), tenantService.getCurrentTenant().getUuid()));
        
        
    }

}
