/*
 * Grants read-and-execute on the server home tree to each account in the local Administrators
 * group on Windows. getAllAdminSID lists the group members with net localgroup and resolves each
 * name to a SID with wmic. setAllAdminUserPermissionRX checks every SID and then runs a single
 * icacls command with one /grant per SID. Process failures are logged, not thrown, but a malformed
 * SID throws IllegalArgumentException to the caller.
 */
package com.me.sgs.utils;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class WinOSUtilsImpl implements OSUtils {
    
    private static final Logger LOGGER = Logger.getLogger(WinOSUtilsImpl.class.getName());
    
    @Override
    public void setAllAdminUserPermissionRX() {

        // An empty list, whether from no members or a failed lookup, means nothing runs.
        ArrayList<String> sids = getAllAdminSID();
        
        if(!sids.isEmpty()) {
            
            List<String> command=new ArrayList<>();
            command.add("icacls");
            // The target is the canonical server home path; /T below extends the grant to every
            // file and subfolder, and /Q suppresses success messages.
            command.add(SGSConfigurationUtil.getServerHomeCanonicalPath());

            // Requires "S-" followed by at least two dash-separated digit groups;
            // S-1-5-21-100-1001 matches, while S-1 and S-1-x do not.
            final Pattern validCharPattern = Pattern.compile("^S-\\d+(-\\d+){1,}$");

            for (String sid : sids) {
                if (!validCharPattern.matcher(sid).matches()) {
                    logInvalidSidCharacters(sid, validCharPattern);
                    // Thrown outside the try, so one bad SID aborts the whole grant before icacls
                    // starts and propagates to the caller.
                    throw new IllegalArgumentException("Invalid SID format");
                }
                command.add("/grant");
                // The "*" prefix makes icacls read a SID rather than an account name; (OI)(CI)
                // makes the grant inherit to files and folders, and RX is read and execute.
                command.add("*"+sid+":(OI)(CI)RX");
            }

            command.add("/T");
            command.add("/Q");
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            try
            {
                Process process = processBuilder.start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) 
                {
                    StringBuilder errorString = new StringBuilder();
                    String line;
                    // Stderr is read to its end before waiting, so many error lines cannot fill
                    // the pipe and block icacls.
                    while ((line = reader.readLine()) != null) 
                    {
                        errorString.append(line);
                    }
                    int exitCode = process.waitFor();
                    if (exitCode != 0) 
                    {
                        // The stderr lines, joined without separators, become the message, which
                        // is logged by the catch below.
                        throw new Exception(errorString.toString());
                    }
                }
                LOGGER.log(Level.INFO, "setAllAdminUserPermissionRX() executed successfully");
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "setAllAdminUserPermissionRX() exception:", ex);
            }
        }
        
    }
    
    /**
     * Builds up the SID one character at a time and stops at the first prefix that fails the
     * pattern. It logs that prefix with all but its last six characters replaced by "*", so a
     * 10-character prefix shows 4 stars and 6 characters.
     */
    private void logInvalidSidCharacters(String sid, Pattern validCharPattern) 
    {
        StringBuilder invalidCharsBuilder = new StringBuilder();
        for (char c : sid.toCharArray()) 
        {
            invalidCharsBuilder.append(c);
            if (!validCharPattern.matcher(invalidCharsBuilder).matches()) 
            {
                int length = invalidCharsBuilder.length();
                StringBuilder maskedSidBuilder = new StringBuilder();
                // For prefixes of six characters or fewer the loop does not run, and the prefix is
                // logged unmasked.
                for (int i = 0; i < length - 6; i++)
                {
                    maskedSidBuilder.append("*");
                }
                maskedSidBuilder.append(invalidCharsBuilder.substring(Math.max(0, length - 6)));
                LOGGER.log(Level.WARNING, "Invalid SID characters found: {0} in SID",new Object[]{maskedSidBuilder});
                break;
            }
        }
    }
    
    private ArrayList<String> getAllAdminSID(){
        
        ArrayList<String> sids = new ArrayList<>();
        ArrayList<String> admins= new ArrayList<>();
        String[] command = new String[]{"net", "localgroup", "administrators"};

        // Member names sit between the dashed line and the completion message.
        String DETECT_START="-------";
        String DETECT_END="The command completed successfully.";
        boolean saveUser = false;
        try
        {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) 
            {
                String line;
                while ((line = reader.readLine()) != null) 
                {
                    // The end check runs before saving and the start check after it, so neither
                    // marker line is kept.
                    if(line.contains(DETECT_END))
                    {
                        saveUser=false;
                    }
                    if(saveUser)
                    {
                        // Lines are kept untrimmed and are used unchanged as account names below.
                        admins.add(line);
                    }
                    if(line.contains(DETECT_START))
                    {
                        saveUser=true;
                    }
                }
            }
            // Waits only after the output has been fully read; SIDs are looked up only when net
            // exits with 0.
            int exitCode = process.waitFor();
            if(exitCode==0)
            {
                for (String admin : admins) 
                {
                    // Reuses the same ProcessBuilder with a new command and puts the name inside
                    // single quotes in the where clause.
                    command = new String[]{"wmic", "useraccount", "where", "name='" + admin + "'", "get", "sid"};
                    processBuilder.command(command);
                    process = processBuilder.start();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) 
                    {
                        String line;
                        while ((line = reader.readLine()) != null) 
                        {
                            line = line.trim();
                            // Skips blank lines and the "SID" header; every other line is taken as
                            // a SID.
                            if (!line.isEmpty() && !line.equalsIgnoreCase("SID"))
                            {
                                sids.add(line);
                            }
                        }
                    }
                    // Each wmic is waited for and its other streams closed, so no handle stays open
                    // per administrator.
                    process.waitFor();
                    process.getErrorStream().close();
                    process.getOutputStream().close();
                }
            }
        }
        catch (Exception ex)
        {
            // Returns whatever SIDs were gathered before the failure, possibly none.
            LOGGER.log(Level.SEVERE, "getAllAdminSID exception:", ex);
        }
        
        return sids;
        
    }
    
}
