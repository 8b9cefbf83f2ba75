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
		PatchType pTayp = null;
		// Strings equal ignoring case return SAME without parsing.
		if (v1.equalsIgnoreCase(version())) {
			pTayp = PatchType.SAME;
		} else {
			// With current build 1205, 2105 gives 2.105 > 1.205 and returns MAJOR; 1105 passes no
			// check and returns LOWER.
			Double major = (Double.parseDouble(v1)/1000);
			Double curMaj = (Double.parseDouble(version())/1000);
			if (major>curMaj) {
				return PatchType.MAJOR;
			}
			Double minor = (Double.parseDouble(v1)%1000)/100;
			Double curMin = (Double.parseDouble(version())%1000)/100;
			if (minor>curMin) {
				return PatchType.MINOR;
			}
			Double mntn = (Double.parseDouble(v1))%10;
			Double curMnt = (Double.parseDouble(version())%10);
			if (mntn>curMnt) {
				return PatchType.MAINTENANCE;
			}
			pTayp  = PatchType.LOWER;
		}
		return pTayp;
	}
	
	public String name() {
		return "DCForwardingServer";
	}
	
	public String version() {
		String version = WebServerUtil.getProductProperties().getProperty("buildnumber");
		return version;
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
