package com.me.sgs.utils;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Windows operations that grant local administrators access to the server home.
 */
public class WinOSUtilsImpl implements OSUtils {

    private static final Logger LOGGER = Logger.getLogger(WinOSUtilsImpl.class.getName());

    @Override
    public void setAllAdminUserPermissionRX() {

        // An empty SID list skips icacls altogether.
        ArrayList<String> sids = getAllAdminSID();

        if (!sids.isEmpty()) {
            List<String> command = new ArrayList<>();
            command.add("icacls");
            command.add(SGSConfigurationUtil.getServerHomeCanonicalPath());
            // Full match only: "S-" and digits followed by at least one "-digits" group, so
            // "S-1-2" matches and "S-1" does not.
            Pattern validCharPattern = Pattern.compile("^S-\\d+(-\\d+){1,}$");
            for (String sid : sids) {
                // Every SID is checked before icacls starts; one bad SID throws outside the try
                // below, so nothing is granted and the exception reaches the caller.
                if (validCharPattern.matcher(sid).matches()) {
                    command.add("/grant");
                    // The "*" prefix makes icacls read the value as a SID; (OI)(CI) makes the
                    // read/execute grant inherit to files and folders.
                    command.add("*" + sid + ":(OI)(CI)RX");
                } else {
                    logInvalidSidCharacters(sid, validCharPattern);
                    throw new IllegalArgumentException("Invalid SID format");
                }
            }
            // /T applies the grant to the whole tree and /Q suppresses success messages.
            command.add("/T");
            command.add("/Q");
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            try {
                Process process = processBuilder.start();
                int exitCode=process.waitFor();
                if(exitCode!=0){
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                        StringBuilder errorString = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Error lines are joined without separators.
                            errorString.append(line);
                        }
                        // Caught just below and logged, so a failed icacls run never leaves this
                        // method.
                        throw new Exception(errorString.toString());
                    }
                }

                LOGGER.log(Level.INFO, "setAllAdminUserPermissionRX() executed successfully");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "setAllAdminUserPermissionRX() exception:", e);
            }
        }
    }

    /**
     * Grows the SID one character at a time and logs at the first prefix that does not fully match
     * the pattern, then stops.
     */
    private void logInvalidSidCharacters(String sid, Pattern validCharPattern) {
        StringBuilder invalidCharsBuilder = new StringBuilder();
        char[] cs = sid.toCharArray();
        for (char c : cs) {
            invalidCharsBuilder.append(c);
            if (!validCharPattern.matcher(invalidCharsBuilder).matches()) {

                // Log only the last six characters, mask the rest
                int length = invalidCharsBuilder.length();
                StringBuilder maskedSidBuilder = new StringBuilder();
                // A prefix of six or fewer characters gets no asterisks; one of nine gets three
                // asterisks and its last six characters.
                for (int i = 0; i < length - 6; i++) {
                    maskedSidBuilder.append("*");
                }
                maskedSidBuilder.append(invalidCharsBuilder.substring(Math.max(0, length - 6)));
                LOGGER.log(Level.WARNING, "Invalid SID characters found: {0} in SID", new Object[]{maskedSidBuilder});
                break;
            }
        }
    }

    /**
     * Returns the SIDs collected so far, possibly empty, if any command fails.
     */
    private ArrayList<String> getAllAdminSID() {

        ArrayList<String> sids = new ArrayList<>();
        ArrayList<String> admins = new ArrayList<>();
        String[] command = {"net", "localgroup", "administrators"};
        String DETECT_START = "-------";
        String DETECT_END = "The command completed successfully.";
        boolean saveUser = false;

        try {

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    // The end check runs before saving and the start check after, so neither the
                    // separator line nor the completion line becomes a member name.
                    if (line.contains(DETECT_END)) {
                        saveUser = false;
                    }

                    if (saveUser) {
                        admins.add(line);
                    }

                    if (line.contains(DETECT_START)) {
                        saveUser = true;
                    }
                }
            }
            int exitCode = process.waitFor();
            // Member names are looked up only when the listing command succeeds.
            if (exitCode == 0) {
                for (String admin : admins) {
                    // The member name is quoted into the where clause; every non-blank output line
                    // except the "SID" header is taken as a SID.
                    command = new String[]{"wmic", "useraccount", "where", "name='" + admin + "'", "get", "sid"};
                    processBuilder.command(command);
                    process = processBuilder.start();
                    try (BufferedReader reader1 = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader1.readLine()) != null) {
                            line = line.trim();
                            if (!line.isEmpty() && !line.equalsIgnoreCase("SID")) {
                                sids.add(line);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "getAllAdminSID exception:", e);
        }
        return sids;
    }
}
