/*
 * Each public cache operation inherited from CacheMem is wrapped in one pattern. It logs entry at
 * FINE with the arguments, runs checkVulnerablePath on the raw path, delegates to the superclass,
 * logs any exception to ERROR_LOGGER at SEVERE, and logs exit in a finally block. Reads fall back
 * to a fresh empty Properties, an empty HashMap, null or false, and writes fall back to false.
 * reloadProperties rethrows after logging, and loadServerProperties has no try block, so failures
 * in those two reach the caller.
 */
package com.me.sgs.utils.filehandlers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Singleton facade that exposes the cache operations publicly. It checks the caller's raw path
 * before the base class canonicalizes it, while any ".." sequences are still present. Every
 * failure becomes a log entry plus a neutral return value.
 */
public class ConfFileUtil extends CacheMem{
    
    /**
     * Null until the first getInstance call assigns it, and nothing in this class resets it
     * afterwards.
     */
    private static ConfFileUtil confFileUtil = null;
    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ConfFileUtil()
    {
        
    }

    /**
     * The instance is created on the first call.
     */
    public static ConfFileUtil getInstance() {
        if (confFileUtil == null) {
            confFileUtil = new ConfFileUtil();
        }
        return confFileUtil;
    }
    
    /**
     * Paths.get throws InvalidPathException for a string the platform cannot parse as a path, and
     * NullPointerException for null; neither is caught here.
     */
    public boolean isFileExist(String path)
    {
        // Performs no path check. Files.exists also returns false when existence cannot be
        // determined.
        return Files.exists(Paths.get(path));
    }
    
    /**
     * Returns the shared cached set on success, or an empty set when the path is rejected or
     * loading fails.
     */
    @Override
    public Properties getProperties(String path)
    {
        // Kept in a local so the entry, error and exit messages all carry the same method name.
        String methodName = "getProperties";
        // Logger fills {0} and {1} from the array in order and formats the message only when FINE
        // is loggable, though the array itself is built on every call.
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1}", new Object[]{methodName, path});
        try {
            // Runs before delegation, so a path it rejects throws here and the superclass never
            // receives it.
            checkVulnerablePath(path);
            // The return value is computed first; the finally block then logs exit before the
            // caller gets the result.
            return super.getProperties(path);
        }
        catch (Exception e) {
            // Concatenation builds this text even when SEVERE is filtered out; the later methods
            // pass a Supplier, so their text is built only if it will actually be logged.
            ERROR_LOGGER.log(Level.SEVERE, "Exception in method: " + methodName, e);
        }
        finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        // Reached only after an exception.
        return new Properties();
    }
    /**
     * Returns null both for a missing key and for a rejected path, so callers cannot tell the two
     * apart.
     */
    @Override
    public String getPropertyValue(String path, String key)
    {
        String methodName = "getPropertyValue";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and key: {2}", new Object[]{methodName, path, key});
        try {
            checkVulnerablePath(path);
            return super.getPropertyValue(path, key);
        }
        catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, "Exception in method: " + methodName, e);
        }
        finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return null;
    } 
    
    @Override
    public Boolean isPropertyAvailable(String path, String key)  {
        String methodName = "isPropertyAvailable";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and key: {2}", new Object[]{methodName, path, key});
        try {
            checkVulnerablePath(path);
            return super.isPropertyAvailable(path, key);
        }
        catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        }
        finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        // A rejected path reads as "not available".
        return false;

    }
    
    /**
     * Key-filtered variant with the same guard and fallback as the one-argument getProperties; the
     * key list goes to the superclass untouched.
     */
    @Override
    public Properties getProperties(String path, List<String> keys){
        String methodName = "getProperties";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and keys: {2}", new Object[]{methodName, path, keys});
        try {
            checkVulnerablePath(path);
            return super.getProperties(path, keys);
        }
        catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        }
        finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        // A new instance on each failure, so a caller that fills the fallback cannot affect other
        // callers.
        return new Properties();
    }
    
    @Override
    public Map<String, String> getPropertiesMap(String filePath) {
        String methodName = "getPropertiesMap";
        LOGGER.log(Level.FINE, "Entering method: {0} with filePath: {1}", new Object[]{methodName, filePath});
        try {
            checkVulnerablePath(filePath);
            return super.getPropertiesMap(filePath);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        // Mutable and distinct per call, like the Properties fallbacks.
        return new HashMap<>();
    }
    
    /**
     * False covers a rejected path, a lock timeout and a failed write alike.
     */
    @Override
    public boolean addOrUpdateProperty(String path, Properties newProperties){ 
        String methodName = "addOrUpdateProperty";
        // Properties.toString lists every key and value, so at FINE the full content of
        // newProperties is written to the log.
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and newProperties: {2}", new Object[]{methodName, path, newProperties});
        try {
            checkVulnerablePath(path);
            return super.addOrUpdateProperty(path, newProperties);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return false;
    }
   
    @Override
    public boolean addOrUpdateProperty(String path, Map<String, String> newPropertiesMap){    
        String methodName = "addOrUpdateProperty";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and newPropertiesMap: {2}", new Object[]{methodName, path, newPropertiesMap});
        try {
            checkVulnerablePath(path);
            return super.addOrUpdateProperty(path, newPropertiesMap);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return false;
    }
    
    @Override
    public boolean addOrUpdateProperty(String path, String key, String value){    
        String methodName = "addOrUpdateProperty";
        // Both key and value appear in the FINE entry message.
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1}, key: {2}, and value: {3}", new Object[]{methodName, path, key, value});
        try {
            checkVulnerablePath(path);
            return super.addOrUpdateProperty(path, key, value);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return false;
    }
    @Override
    public boolean addOrUpdateProperty(String path, String propertiesContent) throws Exception{
        String methodName = "addOrUpdateProperty";
        // The whole propertiesContent string is logged at FINE.
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and propertiesContent: {2}", new Object[]{methodName, path, propertiesContent});
        try {
            checkVulnerablePath(path);
            // Any Exception, checked or not, is caught below, so a failure here reaches the caller
            // as false.
            return super.addOrUpdateProperty(path, propertiesContent);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return false;
    }
    
    @Override
    public boolean removeProperty(String path, String key) {
        String methodName = "removeProperty";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and key: {2}", new Object[]{methodName, path, key});
        try {
            checkVulnerablePath(path);
            // A false from the catch looks the same as a false returned by the superclass, so only
            // the error log tells them apart.
            return super.removeProperty(path, key);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return false;
    }
    
    @Override
    public boolean removeProperties(String path, List<String> keys) {
        String methodName = "removeProperties";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and keys: {2}", new Object[]{methodName, path, keys});
        try {
            checkVulnerablePath(path);
            return super.removeProperties(path, keys);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return false;
    }
   
    @Override
    public boolean removeProperties(String path, Properties propertiesTobeRemoved) {
        String methodName = "removeProperties";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1} and propertiesTobeRemoved: {2}", new Object[]{methodName, path, propertiesTobeRemoved});
        try {
            checkVulnerablePath(path);
            return super.removeProperties(path, propertiesTobeRemoved);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return false;
    }
      
    @Override
    public boolean removeAllProperties(String path) {
        String methodName = "removeAllProperties";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1}", new Object[]{methodName, path});
        try {
            checkVulnerablePath(path);
            return super.removeAllProperties(path);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
        return false;
    }
    
    @Override
    public void reloadProperties(String path) {
        String methodName = "reloadProperties";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1}", new Object[]{methodName, path});
        try {
            // The path goes to the superclass exactly as given.
            super.reloadProperties(path);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
            // Rethrowing lets the caller see the failure after it is logged; the finally block
            // still writes the exit entry. Java's precise rethrow lets this compile without a
            // throws clause, because the try body throws no checked exception.
            throw e;
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
    }
    
    @Override
    public void clearCache(String path){
        String methodName = "clearCache";
        LOGGER.log(Level.FINE, "Entering method: {0} with path: {1}", new Object[]{methodName, path});
        try {
            checkVulnerablePath(path);
            // The method returns nothing, so a rejected path or a failed clear shows up only in
            // the error log.
            super.clearCache(path);
        } catch (Exception e) {
            ERROR_LOGGER.log(Level.SEVERE, e, () -> "Exception in method: " + methodName);
        } finally {
            LOGGER.log(Level.FINE, "Exiting method: {0}", methodName);
        }
    }
    
    /**
     * Loads both files from this directory into the cache, calling the base method directly
     * without the entry and exit logging. A missing file is cached as an empty set.
     */
    public void loadServerProperties(String folderPath) {
        // With folderPath "/srv/conf" on a Unix-like system, File.separator is "/" and this loads
        // "/srv/conf/ServerDetails.properties"; a folderPath ending in a separator yields a
        // doubled one.
        super.reloadProperties(folderPath + File.separator + "ServerDetails.properties");
        // Runs only if the first load returned normally, since this method catches nothing.
        super.reloadProperties(folderPath + File.separator + "websettings.conf");
    }
}
