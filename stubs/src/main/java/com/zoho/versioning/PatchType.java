package com.zoho.versioning;

/**
 * Stand-in for the maker's versioning host: the kinds of patch a version can be.
 */
public enum PatchType {
    SAME, MAJOR, MINOR, MAINTENANCE, LOWER
}
