/*
 * Runs Google OAuth sign-in in three hops. The first endpoint stores a random state value in a
 * five-minute cache, keyed to the tenant, and in the HTTP session, then redirects to Google.
 * Google's callback looks the tenant up by that state and redirects to the tenant's own domain.
 * There the last endpoint checks the state against the session, exchanges the code for an access
 * token, fetches the profile, checks the hosted domain and the exclusion list, and completes
 * authentication with a local user. Each handler exits by throwing a redirect or access-denied
 * exception, not by returning.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionConfiguration;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.utils.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@Extension
public class GoogleSigninController implements PluginController {

    @Autowired
    private GoogleUserDatabase googleDatabase;
    
    @Autowired
    private AuthenticationService authenticationService;
    
    @Autowired
    private SingletonObjectDatabase<SessionConfiguration> config;
    
    @Autowired
    private SingletonObjectDatabase<GoogleUsersConfiguration> uconfig;
    
    @Autowired
    private TenantService tenantService;
    
    @Autowired
    private PageCache pageCache;
    
    @Autowired
    private CacheService cacheService;

    @RequestMapping(value = "/app/api/google/auth/{uuid}", method = RequestMethod.GET)
    public void redirectToGoogle(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) {
        GoogleUsersConfiguration cfg = uconfig.getObject(GoogleUsersConfiguration.class);
        String clientId = cfg.getClientId();

        // Each attempt gets a fresh random value, which links Google's callback back to both the
        // tenant and the browser session.
        String state = UUID.randomUUID().toString();

        // The google.authUrl system property can override the authorization endpoint. The redirect
        // URI is built from the base of the incoming request URL, so Google calls back on the host
        // that served this request. The select_account prompt makes Google show its account
        // chooser.
        String googleAuthUrl = UriComponentsBuilder.fromHttpUrl(System.getProperty("google.authUrl", "https://accounts.google.com/o/oauth2/v2/auth"))
                .queryParam("client_id", clientId)
                .queryParam("redirect_uri", Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/api/google/signin")
                .queryParam("response_type", "code")
                .queryParam("scope", "openid profile email")
                .queryParam("state", state)
                .queryParam("access_type", "offline")
                .queryParam("prompt", "select_account")
                .toUriString();
        
        // The tenant is resolved from the UUID in the path and cached under the state with a
        // five-minute lifetime.
        cacheService.getCacheOrCreate("googleLoginStates", String.class, Tenant.class, 
                Duration.ofMinutes(5).toMillis()).put(state, tenantService.getTenantByUUID(uuid));
        // The same value is kept in the session so that post-signin can refuse a state that was
        // not issued to this browser.
        request.getSession().setAttribute("googleLoginState", state);
        throw new UriRedirect(googleAuthUrl);
    }

    /**
     * Uses the same cache name, types and lifetime as the call that stored the state, so both
     * calls address one cache.
     */
    public Tenant getTenantFromState(String state) {
        return cacheService.getCacheOrCreate("googleLoginStates", String.class, Tenant.class, 
                Duration.ofMinutes(5).toMillis()).get(state);
    }
    
    @RequestMapping(value = "/app/api/google/signin", method = {RequestMethod.POST,RequestMethod.GET})
    @ResponseBody
    public void verifyGoogleToken(HttpServletRequest request, HttpServletResponse response) throws IOException, GeneralSecurityException {
        String state = request.getParameter("state");
        Tenant tenant = getTenantFromState(state);
        // A missing or unknown state resolves to no tenant, and the request is refused.
        if(Objects.isNull(tenant)) {
            throw new AccessDeniedException();
        }
        
        throw new UriRedirect(String.format("https://%s/app/api/google/post-signin?code=%s&state=%s", tenant.getDomain(), Utils.urlEncode(request.getParameter("code")), Utils.urlEncode(state)));
        
    }

    @RequestMapping(value = "/app/api/google/post-signin", method = RequestMethod.GET)
    public void postOauthSuccess(HttpServletRequest request, @RequestParam String code) throws FileNotFoundException {

        // This check has to come first. It removes the state stored in the session, so replaying
        // the same URL in the same session fails.
        if(!isStateBoundToSession(request)) {
            throw new AccessDeniedException();
        }

        AuthenticationState state = authenticationService.getCurrentState();

        // A blank token reports a failure against the authentication state's current page and
        // sends the user back to it. get() throws if no current page is set.
        String accessToken = getAccessToken(code);
        if(StringUtils.isBlank(accessToken)) {
            Page page = pageCache.resolvePage(state.getCurrentPage().get());
            authenticationService.reportAuthenticationFailure(state, page);
            throw new PageRedirect(page);
        }
        
        Map<String, Object> userInfo = getUserInfo(accessToken);
        String email = (String) userInfo.get("email");
        String name = (String) userInfo.get("name");
        String userId = (String) userInfo.get("id");
        String pictureUrl = (String) userInfo.get("picture");
        String locale = (String) userInfo.get("locale");
        // hd is matched against the authorized domains; when the profile has no hd value it is
        // null and matches none of them.
        String hd = (String) userInfo.get("hd");

        if (!validateDomain(hd, email)) {
            Page page = pageCache.resolvePage(state.getCurrentPage().get());
            authenticationService.reportAuthenticationFailure(state, page);
            throw new PageRedirect(page);
        }


        // The lookup uses Google's id rather than the email. A first sign-in creates the local
        // user.
        User user = googleDatabase.createOrGet(userId, email, name, pictureUrl, locale);

        state.setUser(user);

        // The object returned by maybeAttachToSession is thrown, and the session timeout comes
        // from the session configuration.
        throw authenticationService.completeAuthentication(state, Optional.empty()).
                maybeAttachToSession(request, config.getObject(SessionConfiguration.class).getTimeout());
    }

    /**
     * Returns true only when a session exists, its stored state is a String, and that String
     * equals the request's state parameter. The stored value is removed before the comparison, so
     * within a session each state can be checked only once, whether or not it matches.
     */
    private boolean isStateBoundToSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if(Objects.isNull(session)) {
            return false;
        }
        Object expected = session.getAttribute("googleLoginState");
        session.removeAttribute("googleLoginState");
        String returned = request.getParameter("state");
        return expected instanceof String && Objects.nonNull(returned) && expected.equals(returned);
    }

    /**
     * Exchanges the code at the token endpoint, which google.tokenUrl can override, using the
     * configured client id and secret. The redirect_uri is built from the current tenant's domain.
     * A non-200 status returns an empty string, which the caller treats as failure. With
     * RestTemplate's default error handling, 4xx and 5xx responses throw instead of reaching that
     * return.
     */
    private String getAccessToken(String code) {
        RestTemplate restTemplate = new RestTemplate();
        String tokenUrl = System.getProperty("google.tokenUrl", "https://oauth2.googleapis.com/token");
        
        GoogleUsersConfiguration c = uconfig.getObject(GoogleUsersConfiguration.class);
        
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("code", code);
        body.add("client_id", c.getClientId());
        body.add("client_secret", c.getClientSecret());
        body.add("redirect_uri", String.format("https://%s/app/api/google/signin", tenantService.getCurrentTenant().getDomain()));
        body.add("grant_type", "authorization_code");

        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(body, new HttpHeaders());

        ResponseEntity<Map> response = restTemplate.postForEntity(tokenUrl, requestEntity, Map.class);
        if (response.getStatusCode() == HttpStatus.OK) {
            return (String) Objects.requireNonNull(response.getBody()).get("access_token");
        }
        return "";
    }

    /**
     * Calls the userinfo endpoint, which google.userInfoUrl can override, with the token as a
     * bearer header and returns the JSON body as a map. Fields absent from the body read as null
     * in the caller.
     */
    private Map<String, Object> getUserInfo(String accessToken) {
        RestTemplate restTemplate = new RestTemplate();
        String userInfoUrl = System.getProperty("google.userInfoUrl", "https://www.googleapis.com/oauth2/v2/userinfo");

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);

        HttpEntity<String> entity = new HttpEntity<>("", headers);

        ResponseEntity<Map> response = restTemplate.exchange(userInfoUrl, HttpMethod.GET, entity, Map.class);
        return response.getBody();
    }

    /**
     * Returns true only when hd equals one of the authorized domains, ignoring case, and the email
     * is not excluded. Example: authorized ["Example.org"], hd "example.org", email not excluded
     * gives true; a null hd gives false.
     */
    private boolean validateDomain(String hd, String email) {
        
        GoogleUsersConfiguration c = uconfig.getObject(GoogleUsersConfiguration.class);

        for(String domain : c.getAuthorizedDomains()) {
           if(domain.equalsIgnoreCase(hd)) {
               return !isExcluded(c, email);
           } 
        }

        return false;
    }
    
    /**
     * Compares the whole email, ignoring case, with each excluded identity; a null email matches
     * none of them.
     */
    private boolean isExcluded(GoogleUsersConfiguration c, String email) {
        for(String identity : c.getExcludedIdentities()) {
            if(identity.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }
    
}
