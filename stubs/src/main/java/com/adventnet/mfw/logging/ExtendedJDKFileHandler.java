package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.SimpleFormatter;

/**
 * Stand-in for the maker's logging framework handler: a java.util.logging FileHandler that each
 * subclass configures from the logging properties under its own class name
 * (&lt;class&gt;.pattern, .limit, .count, .append, .level, .formatter). A relative pattern lies
 * under server.home; its folder is created when missing.
 */
public class ExtendedJDKFileHandler extends FileHandler {

    public ExtendedJDKFileHandler() throws IOException, SecurityException {
        super(pattern(), intProperty("limit", 5000000), intProperty("count", 5), Boolean.parseBoolean(property("append", "true")));
        setLevel(Level.parse(property("level", "ALL")));
        try {
            setFormatter((Formatter) Class.forName(property("formatter", SimpleFormatter.class.getName())).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            setFormatter(new SimpleFormatter());
        }
    }

    private static String property(String name, String defaultValue) {
        String prefix = callerClassName();
        String value = LogManager.getLogManager().getProperty(prefix + "." + name);
        return value == null ? defaultValue : value.trim();
    }

    private static int intProperty(String name, int defaultValue) {
        try {
            return Integer.parseInt(property(name, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String pattern() {
        String pattern = property("pattern", "logs/" + callerClassName().substring(callerClassName().lastIndexOf('.') + 1) + "%g.txt");
        File file = new File(pattern);
        if (!file.isAbsolute() && System.getProperty("server.home") != null) {
            file = new File(System.getProperty("server.home"), pattern);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file.getPath();
    }

    /** The concrete handler being built: the outermost constructor on the stack. */
    private static String callerClassName() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .filter(f -> f.getMethodName().equals("<init>") && ExtendedJDKFileHandler.class.isAssignableFrom(f.getDeclaringClass()))
                .reduce((first, second) -> second)
                .map(StackWalker.StackFrame::getClassName)
                .orElse(ExtendedJDKFileHandler.class.getName()));
    }
}
