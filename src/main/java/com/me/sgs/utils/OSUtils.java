/*
 * Operating-system operations, implemented for Windows by WinOSUtilsImpl.
 */
package com.me.sgs.utils;

public interface OSUtils {
    
    public void setAllAdminUserPermissionRX();
    
}
