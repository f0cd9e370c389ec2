// Stand-in of the platform maker's scheduler library.
package com.sshtools.gardensched;

public enum Affinity { ANY }
