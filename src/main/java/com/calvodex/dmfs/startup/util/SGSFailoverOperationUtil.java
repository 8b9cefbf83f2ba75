/*
 * Switches this machine between RUNNING and STANDBY by starting or stopping nginx, keeping the
 * role in the sgs.standby.mode property through WebServerUtil. executeOperationCommand sends a
 * command to applyRunning or applyStandby, and each first reads the stored flag and only logs when
 * already in the requested state. That flag is the shared state: getServerStatus is derived from
 * it, and a failed read counts as not standby. The server name is kept in the same property store.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.factory.SGSFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SGSFailoverOperationUtil {

	private static final Logger LOGGER = Logger.getLogger(SGSFailoverOperationUtil.class.getName());

	private SGSFailoverOperationUtil() {
	}

	/**
	 * Null or empty commands are ignored without logging, and the command is upper-cased, so
	 * "running" or "Running" also match. Any other value is only logged.
	 */
	public static void executeOperationCommand(String operationCommand) {
		if (operationCommand == null || operationCommand.isEmpty()) {
			return;
		}

		LOGGER.log(Level.INFO, "SGS FOS - Executing operation command: {0}", operationCommand);
		switch (operationCommand.toUpperCase()) {
			case "RUNNING":
				applyRunning();
				break;
			case "STANDBY":
				applyStandby();
				break;
			default:
				LOGGER.log(Level.WARNING, "SGS FOS - Unknown operation command: {0}", operationCommand);
				break;
		}
	}

	private static void applyRunning() {
		// The flag is cleared only after nginx is confirmed up, so a failure at any earlier step
		// leaves the stored state as STANDBY.
		boolean wasStandby = isStandbyMode();
		if (!wasStandby) {
			LOGGER.log(Level.INFO, "SGS FOS - Already RUNNING");
			return;
		}
		// Never start nginx if another nginx process is already running on this machine.
		if (SGSFactoryProvider.getNginxStarterImpl().isNginxProcessRunning()) {
			LOGGER.log(Level.SEVERE,
					"SGS FOS - Cannot promote to RUNNING: an existing nginx process is already running on "
							+ "the machine. Aborting STANDBY -> RUNNING switch, remaining in STANDBY mode.");
			return;
		}
		LOGGER.log(Level.INFO, "SGS FOS - Transitioning from STANDBY to RUNNING, starting nginx");

		try {
			ServiceUtil.startNginxProcess();
		} catch (Exception e) {
			// Do NOT persist RUNNING; stay in STANDBY so another attempt can be made.
			LOGGER.log(Level.SEVERE, "SGS FOS - Failed to start nginx, remaining in STANDBY", e);
			return;
		}

		// Checked again because a start call that throws nothing may still leave no process.
		// Without this check the flag could say RUNNING while nginx is down.
		if (!SGSFactoryProvider.getNginxStarterImpl().isNginxProcessRunning()) {
			LOGGER.log(Level.SEVERE, "SGS FOS - Nginx not detected as running after start attempt. Remaining in STANDBY mode.");
			return;
		}

		setStandbyMode(false);
		LOGGER.log(Level.INFO, "SGS FOS - Successfully transitioned to RUNNING, nginx is up");
	}

	private static void applyStandby() {
		boolean wasStandby = isStandbyMode();
		// Standby is persisted before nginx is stopped. A failed stop puts the flag back, so the
		// command can be sent again.
		setStandbyMode(true);
		// Writing true again when already in standby changes nothing. Only a switch from RUNNING
		// stops nginx.
		if (!wasStandby) {
			LOGGER.log(Level.INFO, "SGS FOS - Transitioning from RUNNING to STANDBY, stopping nginx");
			try {
				SGSFactoryProvider.getNginxStarterImpl().stopNginx();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "SGS FOS - Failed to stop nginx", e);
				setStandbyMode(false);
			}
		} else {
			LOGGER.log(Level.INFO,"SGS FOS - Already STANDBY ");
		}
	}

	public static boolean isStandbyMode() {
		try {
			// Boolean.parseBoolean gives false for null and for anything except "true" in any
			// case, so a missing value, an odd value or an exception all mean RUNNING.
			String value = WebServerUtil.getSGSProperty("sgs.standby.mode");
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SGS FOS - Failed to read standby mode ", e);
			return false;
		}
	}

	/**
	 * Failures are logged and swallowed, so callers cannot tell whether the flag was stored. For
	 * example, applyRunning still logs success afterwards.
	 */
	public static void setStandbyMode(boolean standby) {
		try {
			WebServerUtil.addSGSProperty("sgs.standby.mode", String.valueOf(standby));
			LOGGER.log(Level.INFO, "SGS FOS - Persisted sgs.standby.mode={0}", standby);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SGS FOS - Failed to persist standby mode ", e);
		}
	}

	/**
	 * For example, a stored "TRUE" gives "STANDBY", and an absent property gives "RUNNING".
	 */
	public static String getServerStatus() {
		return isStandbyMode() ? "STANDBY" : "RUNNING";
	}

	/**
	 * Returns null when the lookup throws, so callers must handle null.
	 */
	public static String getSgsServerName() {
		try {
			return WebServerUtil.getSGSProperty("sgs.server.name");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SGS FOS - Failed to read server name ", e);
			return null;
		}
	}

	/**
	 * As with setStandbyMode, a failure to store is only logged.
	 */
	public static void persistSgsServerName(String sgsServerName) {
		try {
			WebServerUtil.addSGSProperty("sgs.server.name", sgsServerName);
			LOGGER.log(Level.INFO, "SGS FOS - Persisted sgs.server.name={0}", sgsServerName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SGS FOS - Failed to persist server name ", e);
		}
	}
}
