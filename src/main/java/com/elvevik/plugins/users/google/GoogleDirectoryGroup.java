package com.elvevik.plugins.users.google;

/**
 * Immutable snapshot of one directory group.
 */
public class GoogleDirectoryGroup {
  private final String id;
  private final String name;

  /**
   * Construct a GoogleDirectoryGroup with the specified details.
   * 
   * @param id directory identifier
   * @param name group name
   */
  public GoogleDirectoryGroup(String id, String name) {
    // Values are kept as given, null included.
    this.id = id;
    this.name = name;
  }

  /** Get the directory identifier for this group. */
  public String getId() {
    return id;
  }

  /** Get the group's name. */
  public String getName() {
    return name;
  }
}
