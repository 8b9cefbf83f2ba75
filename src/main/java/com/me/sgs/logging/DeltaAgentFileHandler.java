/*
 * Declares a log file handler type adding no behaviour; its no-argument constructor only delegates
 * to ExtendedJDKFileHandler.
 */
package com.me.sgs.logging;

import com.adventnet.mfw.logging.ExtendedJDKFileHandler;

import java.io.IOException;

public class DeltaAgentFileHandler extends ExtendedJDKFileHandler {
    public DeltaAgentFileHandler() throws IOException, SecurityException {
        super();
    }
}
