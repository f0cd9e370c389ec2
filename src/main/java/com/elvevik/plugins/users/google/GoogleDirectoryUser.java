package com.elvevik.plugins.users.google;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable snapshot of one directory user, except for the group email set, which callers fill
 * through addGroupEmail.
 */
public class GoogleDirectoryUser {
  private final String id;
  private final String primaryEmail;
  private final String displayName;
  private final String givenName;
  private final String familyName;
  private final boolean suspended;
  private final String orgUnitPath;
  private final String thumbnailPhotoUrl;
  /**
   * Insertion-ordered, so groups keep the order they were added in; duplicates collapse to one
   * entry.
   */
  private final Set<String> groupEmails;

  /**
   * Construct a GoogleDirectoryUser with the specified details and no group emails.
   * 
   * @param id directory identifier
   * @param primaryEmail user's primary email address
   * @param displayName full display name
   * @param givenName first name
   * @param familyName last name
   * @param suspended whether the account is suspended
   * @param orgUnitPath organizational unit path
   * @param thumbnailPhotoUrl URL of the user's thumbnail photo
   */
  public GoogleDirectoryUser(String id, String primaryEmail, String displayName,
      String givenName, String familyName, boolean suspended, String orgUnitPath,
      String thumbnailPhotoUrl) {
    // Starts empty, so getGroupEmails never returns null even before any group is added.
    this.groupEmails = new LinkedHashSet<>();
    this.id = id;
    this.primaryEmail = primaryEmail;
    this.displayName = displayName;
    this.givenName = givenName;
    this.familyName = familyName;
    this.suspended = suspended;
    this.orgUnitPath = orgUnitPath;
    this.thumbnailPhotoUrl = thumbnailPhotoUrl;
  }

  /** Get the directory identifier for this user. */
  public String getId() {
    return id;
  }

  /** Get the user's primary email address. */
  public String getPrimaryEmail() {
    return primaryEmail;
  }

  /** Get the user's display (full) name. */
  public String getDisplayName() {
    return displayName;
  }

  /** Get the user's given (first) name. */
  public String getGivenName() {
    return givenName;
  }

  /** Get the user's family (last) name. */
  public String getFamilyName() {
    return familyName;
  }

  /** Whether the user's account is suspended. */
  public boolean isSuspended() {
    return suspended;
  }

  /** Get the organizational unit path for the user. */
  public String getOrgUnitPath() {
    return orgUnitPath;
  }

  /** Get the URL of the user's thumbnail photo. */
  public String getThumbnailPhotoUrl() {
    return thumbnailPhotoUrl;
  }

  /** Get the set of group emails the user belongs to. */
  public Set<String> getGroupEmails() {
    // Returns the live set, so changes made by the caller show up in this object.
    return groupEmails;
  }

  /**
   * Add a group email to the user's group membership.
   * 
   * @param groupEmail the group email to add
   */
  public void addGroupEmail(String groupEmail) {
    // Null group emails are dropped silently rather than stored in the set.
    if(Objects.nonNull(groupEmail)) {
      groupEmails.add(groupEmail);
    }
  }
}
