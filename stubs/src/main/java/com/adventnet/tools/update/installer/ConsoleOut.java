package com.adventnet.tools.update.installer;

/**
 * Stand-in for the update manager's console writer: prints to standard output.
 */
public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }
}
