package com.calvodex.versioning;

import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

/**
 * All the details of Product filled here.
 *
 */
public class ForwardingServerVersioningComponent implements Component {
	
	@Override
	public int compare(String v1, String v2) {
		// Versions compare as whole numbers; non-numeric input throws NumberFormatException.
		return new Integer(v1).compareTo(new Integer(v2));
	}
	
	public PatchType getPatchType(String v1) {
		PatchType patchType = null;
		// Strings equal ignoring case return SAME without parsing.
		if (v1.equalsIgnoreCase(version())) {
			patchType = PatchType.SAME;
		} else {
			// The thousands are the major step, the hundreds digit the minor step and the last
			// two digits the maintenance step: with current build 1205, 2105 returns MAJOR, 1305
			// MINOR, 1206 MAINTENANCE, and 1105 or 1199 LOWER.
			Double major = Math.floor(Double.parseDouble(v1)/1000);
			Double curMaj = Math.floor(Double.parseDouble(version())/1000);
			if (major>curMaj) {
				return PatchType.MAJOR;
			}
			Double minor = Math.floor((Double.parseDouble(v1)%1000)/100);
			Double curMin = Math.floor((Double.parseDouble(version())%1000)/100);
			if (minor>curMin && major.equals(curMaj)) {
				return PatchType.MINOR;
			}
			Double mntn = (Double.parseDouble(v1))%100;
			Double curMnt = (Double.parseDouble(version())%100);
			if (mntn>curMnt && major.equals(curMaj) && minor.equals(curMin)) {
				return PatchType.MAINTENANCE;
			}
			patchType = PatchType.LOWER;
		}
		return patchType;
	}
	
	public String name() {
		return "DCForwardingServer";
	}
	
	public String version() {
		return WebServerUtil.getProductProperties().getProperty("buildnumber");
	}
	
	public String description() {
		return "Manage Engine Secure Gateway Server"; // Name of the Product
	}
	
	public String[] componentType() {
		return new String[0];
	}
	
	public String[][] dependencies() {
		return new String[][] {{"Versioning","1.0.0"}};
	}
}
