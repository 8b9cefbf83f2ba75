/*
 * Single-method functional interface, so a lambda or method reference returning a String can
 * implement it.
 */
package com.calvodex.dmfs.startup.util;

@FunctionalInterface
public interface JsonSupport {
    String jsonString();

}
