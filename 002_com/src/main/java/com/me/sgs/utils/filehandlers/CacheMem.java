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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Caches one Properties set per canonical file path in static maps, so every instance shares them.
 * Each operation canonicalizes its path first, so different spellings of one file share a single
 * cache entry and a single lock. Writes always store the whole cached set, not just the changed
 * keys.
 */
public class CacheMem 
{
    public static final Logger LOGGER = Logger.getLogger("fileAccessLogger");
    public static final Logger ERROR_LOGGER = Logger.getLogger(CacheMem.class.getName());
    /**
     * Keyed by canonical path. Mutators change these Properties objects in place and then write
     * them out.
     */
    private static Map<String, Properties> conf_cache = new HashMap<>();
    /**
     * Holds one lock per canonical path. A lock is created on the first write to that path and
     * never removed.
     */
    private static Map<String, Lock> lockMap = new HashMap<>();

    /**
     * Writes the given set while holding the lock for this path. Returns true only when the file
     * was written. A 30 second timeout, an interrupt or any exception returns false.
     */
    private static boolean updatePropertiesToFile(String path, Properties properties) 
    {
        path =getCanonicalPath(path);
        LOGGER.log(Level.FINE, "Inside addPropertyToFile::{0}", path);
        boolean status = false;
        Lock lockObj = getOrCreateLock(path);
        boolean lockAcquired = false;
        try 
        {
            // The timed wait keeps a stuck writer from blocking callers indefinitely.
            lockAcquired = lockObj.tryLock(30, TimeUnit.SECONDS);
            if (!lockAcquired)
            {
                LOGGER.log(Level.SEVERE, "Couldn't acquire a lock for the file::{0}", path);
            }
            else 
            {
                status = updateFileWithProperties(path, properties);
                LOGGER.log(Level.INFO, "The file {0} properties updated successfully", path);
            }
        } 
        catch (Exception ex)
        {
           ERROR_LOGGER.log(Level.SEVERE, "Caught exception in addPropertyToFile: {0}", ex);            
        } 
        finally
        {
            // Unlocking a ReentrantLock that this thread does not hold throws
            // IllegalMonitorStateException, so unlock only after a successful tryLock.
            if (lockAcquired) 
            {
                lockObj.unlock();
            }
        }
        return status;
    }
  
    /**
     * Replaces the entire file contents with the set. Returns false if the path check fails. Write
     * errors are rethrown wrapped, and the caller turns them into false.
     */
    private static boolean updateFileWithProperties(String path, Properties properties) throws Exception
    {
        path =getCanonicalPath(path);
        Path filePath = Paths.get(path);
        
        LOGGER.log(Level.INFO, "Locking file: {0} for update...", path);
        try 
        {
            checkVulnerablePath(path);
        } 
        catch (IOException e)
        {
            ERROR_LOGGER.log(Level.SEVERE, "Error loading properties from file:", e);
            return false; 
        }
        
        // CREATE makes the file exist before the stream opens it. The FileOutputStream truncates
        // the file, so only the stored set remains afterwards. The channel is kept open only to
        // force the data to disk.
        try (FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
             FileOutputStream fos = new FileOutputStream(filePath.toFile())) 
        {
            LOGGER.log(Level.INFO, "File locked: {0}", path);
            // A null comment makes store write only its timestamp header line before the entries.
            // Key order in the file follows the set's iteration order, not the old file.
            properties.store(fos, null); 
            // flush the written content to the storage device
            fileChannel.force(true);
            return true; 
        }  
        catch (Exception ex) 
        {            
            ERROR_LOGGER.log(Level.SEVERE, "Error updating file properties:", ex);
            throw new Exception("FileUpdateException",ex);
        }
    }

    private static Lock getOrCreateLock(String lockString)
    {
        // Every later caller with the same key gets the same lock instance.
        return lockMap.computeIfAbsent(lockString, k -> new ReentrantLock());
    }
    
    /**
     * Returns the cached object itself, so callers that modify it change what every other reader
     * sees.
     */
    protected Properties getProperties(String filePath)
    {
        filePath =getCanonicalPath(filePath);
        
        // The first access loads from disk. A missing or unreadable file is cached as an empty
        // set.
        return conf_cache.computeIfAbsent(filePath, this::loadProperties);
    }
    
    /**
     * Builds a new set holding only the requested keys that exist. For a repeated key, the first
     * value wins. Example: keys [a, a, z] against {a=1, b=2} give {a=1}.
     */
    protected Properties getProperties(String filePath, List<String> keys)
    {
        filePath =getCanonicalPath(filePath);
        
        Properties properties = conf_cache.computeIfAbsent(filePath, this::loadProperties);
        return keys.stream()
                .filter(properties::containsKey)
                .collect(Collectors.toMap(
                    key -> key,
                    properties::getProperty,
                    (v1, v2) -> v1,
                    Properties::new));
    }
    
    protected Map<String, String> getPropertiesMap(String filePath) 
    {
        filePath =getCanonicalPath(filePath);
        
        Properties properties = conf_cache.computeIfAbsent(filePath, this::loadProperties);
        // Only keys whose key and value are both Strings are copied. A new map is built on each
        // call.
        return properties.stringPropertyNames().stream()
                .collect(Collectors.toMap(key -> key, properties::getProperty));
    }
    
    protected String getPropertyValue(String filePath, String key)
    {
        filePath =getCanonicalPath(filePath);
        
        Properties properties = conf_cache.computeIfAbsent(filePath, this::loadProperties);
        return properties.getProperty(key);
    }
    
    protected Boolean isPropertyAvailable(String path, String key) 
    {
        path =getCanonicalPath(path);
        
        Properties properties = conf_cache.computeIfAbsent(path, this::loadProperties);
        return properties.containsKey(key);
    }
    
    /**
     * Merges into the cached set, so existing keys missing from newProperty are kept. Keys present
     * in both take the new value.
     */
    protected boolean addOrUpdateProperty(String path, Properties newProperty) 
    {
        path =getCanonicalPath(path);
        
        Properties oldProperty = conf_cache.computeIfAbsent(path, this::loadProperties);
        oldProperty.putAll(newProperty);
        return updatePropertiesToFile(path, oldProperty);
    }
   
    protected boolean addOrUpdateProperty(String path, Map<String, String> newPropertiesMap) 
    {
        path =getCanonicalPath(path);
        
        Properties oldProperties = conf_cache.computeIfAbsent(path, this::loadProperties);
        newPropertiesMap.forEach(oldProperties::setProperty);
        return updatePropertiesToFile(path, oldProperties);
    }
    
    protected boolean addOrUpdateProperty(String path, String key, String value) 
    {
        path =getCanonicalPath(path);
        
        Properties oldProperties = conf_cache.computeIfAbsent(path, this::loadProperties);
        oldProperties.put(key, value);
        return updatePropertiesToFile(path, oldProperties);
    }
    
    /**
     * The content is parsed in properties file syntax. Example: "a=1\nb=2" adds or overwrites a
     * and b. A parse error throws before the cache is touched.
     */
    protected boolean addOrUpdateProperty(String path, String propertiesContent) throws Exception 
    {
        path =getCanonicalPath(path);
        
        Properties newProperties = new Properties();
        try (StringReader reader = new StringReader(propertiesContent))
        {
            newProperties.load(reader);
        } 
        catch (IOException e) 
        {
            ERROR_LOGGER.log(Level.SEVERE, "Error parsing properties content: ", e);
            throw new Exception("Error parsing properties content");
        }

        Properties oldProperties = conf_cache.computeIfAbsent(path, this::loadProperties);
        oldProperties.putAll(newProperties);
        return updatePropertiesToFile(path, oldProperties);
    }
    
    protected boolean removeProperty(String path, String key) 
    {
        path =getCanonicalPath(path);
        
        Properties properties = conf_cache.computeIfAbsent(path, this::loadProperties);
        // An absent key returns true without rewriting the file.
        if (properties.containsKey(key))
        {
            properties.remove(key);
            return updatePropertiesToFile(path, properties);
        }
        return true; 
    }
    
    protected boolean removeProperties(String path, List<String> keys) 
    {
        path =getCanonicalPath(path);
        
        Properties properties = conf_cache.computeIfAbsent(path, this::loadProperties);
        boolean modified = false;

        for (String key : keys)
        {
            if (properties.containsKey(key)) 
            {
                properties.remove(key);
                modified = true;
            }
        }

        // The file is rewritten only if at least one key was actually removed. An empty list
        // returns true with no write.
        return modified ? updatePropertiesToFile(path, properties) : true;
    }
    
    protected boolean removeProperties(String path, Properties propertiesTobeRemoved) 
    {
        path =getCanonicalPath(path);
        
        Properties properties = conf_cache.computeIfAbsent(path, this::loadProperties);
        // Only the keys of the given set matter; its values are ignored. The file is always
        // rewritten.
        propertiesTobeRemoved.keySet().forEach(key -> properties.remove(key.toString()));
        return updatePropertiesToFile(path, properties);
    }
      
    protected boolean removeAllProperties(String path) 
    {
        path =getCanonicalPath(path);
        
        Properties properties = new Properties();
        // Dropping the entry makes the next read load from disk instead of from memory.
        conf_cache.remove(path);
        return updatePropertiesToFile(path, properties);
    }
    
    /**
     * Replaces the cached entry with a fresh read from disk, discarding in-memory changes. A
     * missing file yields an empty set.
     */
    protected void reloadProperties(String path) 
    {
        path =getCanonicalPath(path);
        
        Properties properties = loadProperties(path);
        conf_cache.put(path, properties);
    }
    
    /**
     * Never throws. A missing or rejected file gives an empty set. A read error gives whatever was
     * parsed before the failure.
     */
    private Properties loadProperties(String pathStr) 
    {
        pathStr =getCanonicalPath(pathStr);
        
        LOGGER.log(Level.FINE, "Inside loadProperties(): {0}", pathStr);
        Path filePath = Paths.get(pathStr);
        Properties props = new Properties();

        // A missing file counts as empty, so the first write creates it.
        if (!Files.exists(filePath)) 
        {
            LOGGER.log(Level.WARNING, "File does not exist: {0}", pathStr);
            return props;
        }

        try
        {
            checkVulnerablePath(pathStr); 
        } 
        catch (IOException e)
        {
           ERROR_LOGGER.log(Level.SEVERE, "Error loading properties from file:", e);
           return props; 
        }
        
        try (BufferedReader reader = Files.newBufferedReader(filePath)) 
        {
            props.load(reader);
        } 
        catch (Exception ex) 
        {
            ERROR_LOGGER.log(Level.SEVERE, "Error loading properties from file:", ex);
        }

        return props;
    }
    
    /**
     * Resolves ".", ".." and symbolic links into one absolute form for cache keys and locks. If
     * resolution fails, the input is returned unchanged.
     */
    private static String getCanonicalPath(String path){
        try {
            path = new File(path).getCanonicalPath();
        } catch (Exception ex) {
            ERROR_LOGGER.log(Level.SEVERE, "Error while getting canonical path:", ex);
        }
        return path;
    }
    
    // Rejects paths containing traversal sequences unless they resolve inside the server home directory
    protected static void checkVulnerablePath(String path) throws IOException
    {
        Path filePath = Paths.get(path);
        // The separator is appended so a sibling directory such as home2 does not match home.
        // Example: with server.home /srv/app, the path /srv/app/../app2/x resolves to /srv/app2/x
        // and is rejected. A path without any of these sequences passes wherever it points.
        if(isPathHasVulnerableChars(filePath.toString()) && ! filePath.toFile().getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath()+File.separator)){
            throw new IOException("Filepath is outside Server Home and has vulnerable chars :- " + filePath.toFile());
        }        
    }
    
    /**
     * Plain substring tests covering both separators. Examples: "a/../b" and "a/.." are true,
     * while "..file" and "a..b" are false.
     */
    public static boolean isPathHasVulnerableChars(String path)
    {
        return (path.contains("../")
                || path.contains("/..")
                || path.contains("..\\")
                || path.contains("\\..")
                || path.contains("\\.\\")
                || path.contains("/./")
                || path.equals(".."));
    }
    
    /**
     * Removes the cache entries built from this directory plus the two file names. The files
     * themselves are not touched.
     */
    protected void clearCache(String path){
        String methodName = "clearCache";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1}", new Object[]{methodName, path});
        try {
            conf_cache.remove(getCanonicalPath(path+File.separator+"ServerDetails.properties".toLowerCase()));
            conf_cache.remove(getCanonicalPath(path+File.separator+"websettings.conf"));
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
    }
}
