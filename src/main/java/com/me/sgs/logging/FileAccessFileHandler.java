/*
 * Declares a distinct file handler type whose constructor only calls ExtendedJDKFileHandler's,
 * propagating its IOException or SecurityException.
 */
package com.me.sgs.logging;

import com.adventnet.mfw.logging.ExtendedJDKFileHandler;

import java.io.IOException;

public class FileAccessFileHandler extends ExtendedJDKFileHandler {
    public FileAccessFileHandler() throws IOException, SecurityException {
        super();
    }
}
