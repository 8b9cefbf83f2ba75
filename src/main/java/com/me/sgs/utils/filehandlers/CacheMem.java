/*
 * Keeps a process-wide cache of properties files keyed by canonical path and writes changes back
 * to disk. Reads load a file on first use through loadProperties and then serve the cached
 * Properties object; the mutators change that object in place and hand the whole set to
 * updatePropertiesToFile, which runs writes to one path one at a time behind a per-path lock.
 * removeAllProperties instead drops the entry and writes an empty set. Both maps are static, so
 * all instances share one cache and one lock set. Paths that resolve outside server.home are
 * neither read nor written, and reloadProperties or clearCache refresh entries from disk.
 */
package com.me.sgs.utils.filehandlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CacheMem {

    public static final Logger LOGGER = Logger.getLogger("fileAccessLogger");
    public static final Logger ERROR_LOGGER = Logger.getLogger(CacheMem.class.getName());

    /**
     * Maps a canonical path to its Properties; a missing or unreadable file is cached as an empty
     * set until reloadProperties replaces the entry or a removal evicts it.
     */
    private static Map<String, Properties> conf_cache = new ConcurrentHashMap<>();
    /**
     * One ReentrantLock per canonical path, created on first write and never removed.
     */
    private static Map<String, Lock> lockMap = new ConcurrentHashMap<>();


    /**
     * Returns false when the lock is not obtained within 30 seconds, when the wait is interrupted,
     * when the path lies outside server.home, or when storing fails; exceptions are logged here,
     * not propagated.
     */
    private static boolean updatePropertiesToFile(String path, Properties properties) {

        path = getCanonicalPath(path);
        LOGGER.log(Level.FINE, "Inside addPropertyToFile::{0}", path);

        boolean status = false;

        Lock lockObj = getOrCreateLock(path);
        boolean lockAcquired = false;

        try {

            lockAcquired = lockObj.tryLock(30, TimeUnit.SECONDS);

            if (!lockAcquired) {
                // The doubled apostrophe is MessageFormat escaping, needed because the message has
                // a {0} parameter.
                LOGGER.log(Level.SEVERE, "Couldn''t acquire a lock for the file::{0}", path);
                return status;
            }
            // Only the disk write is locked; callers have already changed the cached Properties,
            // so a false result leaves the cache holding values the file lacks until
            // reloadProperties.
            status = updateFileWithProperties(path, properties);
            LOGGER.log(Level.INFO, "The file {0} properties updated successfully", path);
        } catch (Exception ex) {
            ERROR_LOGGER.log(Level.SEVERE, "Caught exception in addPropertyToFile: {0}", ex);
        } finally {
            if (lockAcquired) {
                lockObj.unlock();
            }
        }
        return status;
    }

    private static boolean updateFileWithProperties(String path, Properties properties) throws Exception {

        path = getCanonicalPath(path);

        Path filePath = Paths.get(path);

        LOGGER.log(Level.INFO, "Locking file: {0} for update...", path);

        try {
            checkVulnerablePath(path);
        } catch (IOException e) {
            ERROR_LOGGER.log(Level.SEVERE, "Error loading properties from file:", e);
            return false;
        }

        // FileOutputStream truncates the file before store writes, so on success the file holds
        // exactly the given set, with no leftover older entries.
        try (FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
             FileOutputStream fos = new FileOutputStream(filePath.toFile())) {

            LOGGER.log(Level.INFO, "File locked: {0}", path);

            properties.store(fos, null);
            // force(true) requests that content and metadata reach the storage device before true
            // is returned.
            fileChannel.force(true);

        } catch (Exception ex) {
            ERROR_LOGGER.log(Level.SEVERE, "Error updating file properties:", ex);
            // updatePropertiesToFile catches this and reports false.
            throw new Exception("FileUpdateException", ex);
        }

        return true;
    }

    private static Lock getOrCreateLock(String lockString) {
        return lockMap.computeIfAbsent(lockString, k -> new ReentrantLock());
    }

    protected Properties getProperties(String filePath) {

        filePath = getCanonicalPath(filePath);

        // Returns the cached instance itself, so a caller's changes to it show in every later read
        // without reaching the file.
        return conf_cache.computeIfAbsent(filePath, this::loadProperties);
    }

    protected Properties getProperties(String filePath, List<String> keys) {

        filePath = getCanonicalPath(filePath);

        Properties properties = conf_cache.computeIfAbsent(filePath, this::loadProperties);

        Properties result = new Properties();

        // Keys absent from the file are left out: asking for [a, z] when only a exists gives one
        // entry.
        keys.stream()
            .filter(properties::containsKey)
            .forEach(key -> result.setProperty(key, properties.getProperty(key)));

        return result;
    }

    protected Map<String, String> getPropertiesMap(String filePath) {

        filePath = getCanonicalPath(filePath);

        Properties properties = conf_cache.computeIfAbsent(filePath, this::loadProperties);

        // stringPropertyNames keeps only entries whose key and value are both strings.
        return properties.stringPropertyNames()
                         .stream()
                         .collect(Collectors.toMap(key -> key, properties::getProperty));
    }

    protected String getPropertyValue(String filePath, String key) {

        filePath = getCanonicalPath(filePath);

        Properties properties = conf_cache.computeIfAbsent(filePath, this::loadProperties);

        return properties.getProperty(key);
    }

    protected Boolean isPropertyAvailable(String path, String key) {

        path = getCanonicalPath(path);
        Properties properties = conf_cache.computeIfAbsent(path, this::loadProperties);

        return properties.containsKey(key);
    }

    protected boolean addOrUpdateProperty(String path, Properties newProperty) {

        path = getCanonicalPath(path);

        Properties oldProperty = conf_cache.computeIfAbsent(path, this::loadProperties);

        // putAll overwrites keys already present and keeps the rest, so this merges rather than
        // replaces.
        oldProperty.putAll(newProperty);

        return updatePropertiesToFile(path, oldProperty);
    }

    protected boolean addOrUpdateProperty(String path, Map<String, String> newPropertiesMap) {

        path = getCanonicalPath(path);

        Properties oldProperties = conf_cache.computeIfAbsent(path, this::loadProperties);

        newPropertiesMap.forEach(oldProperties::setProperty);

        return updatePropertiesToFile(path, oldProperties);
    }

    protected boolean addOrUpdateProperty(String path, String key, String value) {
        path = getCanonicalPath(path);
        Properties oldProperties = conf_cache.computeIfAbsent(path, this::loadProperties);

        oldProperties.put(key, value);

        return updatePropertiesToFile(path, oldProperties);
    }

    protected boolean addOrUpdateProperty(String path, String propertiesContent) throws Exception {

        path = getCanonicalPath(path);

        Properties newProperties = new Properties();

        try (StringReader reader = new StringReader(propertiesContent)) {
           newProperties.load(reader);
       } catch (IOException e) {
           ERROR_LOGGER.log(Level.SEVERE, "Error parsing properties content: ", e);
           throw new Exception("Error parsing properties content");
       }

        Properties oldProperties = conf_cache.computeIfAbsent(path, this::loadProperties);

        oldProperties.putAll(newProperties);

        return updatePropertiesToFile(path, oldProperties);
    }


    protected boolean removeProperty(String path, String key) {

            path = getCanonicalPath(path);

            Properties properties = conf_cache.computeIfAbsent(path, this::loadProperties);

            // A missing key returns true with no disk write.
            if (properties.containsKey(key)) {
                properties.remove(key);
                return updatePropertiesToFile(path, properties);
            }

            return true;

    }

    protected boolean removeProperties(String path, List<String> keys) {

        path =getCanonicalPath(path);

        Properties properties = conf_cache.computeIfAbsent(path, this::loadProperties);

        boolean modified = false;

        for (String key : keys) {
            if (properties.containsKey(key)) {
                properties.remove(key);
                modified = true;
            }
        }

        // The file is rewritten only if at least one key was present; an empty list returns true.
        if (modified) {
            return updatePropertiesToFile(path, properties);
        }

        return true;
    }

    protected boolean removeProperties(String path, Properties propertiesTobeRemoved) {

        path = getCanonicalPath(path);

        Properties properties = conf_cache.computeIfAbsent(path, this::loadProperties);

        // Unlike the list overload, this always rewrites the file; only the argument's keys are
        // used, not its values.
        propertiesTobeRemoved.keySet().forEach(key -> properties.remove(key.toString()));

        return updatePropertiesToFile(path, properties);
    }


    protected boolean removeAllProperties(String path) {
        path = getCanonicalPath(path);
        Properties properties = new Properties();
        // Evicting instead of clearing means that, if no write happens, the next read reloads the
        // file from disk.
        conf_cache.remove(path);
        return updatePropertiesToFile(path, properties);
    }

    protected void reloadProperties(String path) {

        path = getCanonicalPath(path);

        // Discards any cached change that was not written; a missing file yields an empty set.
        Properties properties = loadProperties(path);

        conf_cache.put(path, properties);
    }

    private Properties loadProperties(String pathStr) {

        pathStr = getCanonicalPath(pathStr);

        LOGGER.log(Level.FINE, "Inside loadProperties(): {0}", pathStr);

        Path filePath = Paths.get(pathStr);
        Properties props = new Properties();

        // Every failure path returns a non-null Properties, which computeIfAbsent needs to store
        // the entry.
        if (!Files.exists(filePath)) {
            LOGGER.log(Level.WARNING, "File does not exist: {0}", pathStr);
            return props;
        }

        try {
            checkVulnerablePath(pathStr);
        } catch (IOException e) {
            ERROR_LOGGER.log(Level.SEVERE, "Error loading properties from file:", e);
            return props;
        }
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            props.load(reader);
        } catch (Exception ex) {
            // Read errors are logged, not thrown, so callers cannot tell a failed read from a file
            // that lacks those keys.
            ERROR_LOGGER.log(Level.SEVERE, "Error loading properties from file:", ex);
        }

        return props;
    }

    //To resolve the file path if it has symlinks.
    private static String getCanonicalPath(String path) {
        // On failure the input is returned unchanged; on success, spellings like a/./b and a/b
        // share one cache entry and one lock.
        try {
            path = new File(path).getCanonicalPath();
        } catch (Exception ex) {
            ERROR_LOGGER.log(Level.SEVERE, "Error while getting canonical path:", ex);
        }

        return path;
    }

    protected static void checkVulnerablePath (String path) throws IOException {
        Path filePath = Paths.get(path);
        // Rejects a path that resolves outside server.home, so it also holds for the canonical
        // paths checked here. With server.home /opt/s, "/opt/s/../x" is rejected and
        // "/opt/s/a/../b" passes; the trailing separator keeps "/opt/s2" from passing as inside.
        if(!filePath.toFile().getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath() + File.separator)){
            // Callers catch this and log it, returning false for a write or an empty set for a
            // read.
            throw new IOException("Filepath is outside Server Home :- " + filePath.toFile());
        }
    }

    public static boolean isPathHasVulnerableChars(String path) {
        // Only tests the text, without resolving it: logs/../x and .. match, while ./x and logs/x
        // do not.
        return (path.contains("../") || path.contains("/..") || path.contains("..\\") || path.contains("\\..") || path.contains("\\.\\") || path.contains("/./") || path.equals(".."));
    }

    protected void clearCache(String path){
        String methodName = "clearCache";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1}", new Object[]{methodName, path});

        try {
            // Evicting both files forces the next read to reload them from disk.
            String commonProperties = getCanonicalPath(path + File.separator + "ServerDetails.properties");
            String webProperties = getCanonicalPath(path + File.separator + "websettings.conf");

            // Only these two file names are evicted; other cached files under the directory keep
            // their entries.
            conf_cache.remove(commonProperties);
            conf_cache.remove(webProperties);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
    }


}
