package com.zoho.versioning;

/**
 * Stand-in for the maker's versioning host interface: a component that orders its versions and
 * names the patch type of a version against the installed one.
 */
public interface Component {
    int compare(String v1, String v2);

    PatchType getPatchType(String version);

    String name();

    String version();
}
