package com.telvofen.openedgemobile;

import com.telvofen.openedgemobile.payment.request.ResponseFormat;

import java.util.ArrayList;

public final class AppConfig {
	/**
	 * Process-wide mutable settings shared by every activity. Values are lost when the process
	 * ends.
	 */
	public static String environment = "PROD";
	public static String promptForSignature = "TRUE";
	public static String gatewayPort = "28716";
	public static String companyName;
	public static String userRole;
	public static String xWebId = "";
	public static String passwordToChange = "";
	public static String industryType = "";
	public static String terminalId = "";
	public static String userId = "";
	public static String password = "";
	public static String dateFormat = "MM/dd/yyyy";
	public static ResponseFormat responseFormat = ResponseFormat.ITEMIZED;
	public static String authKey = "";
	public static boolean validationSkipped = false;
	public static ArrayList<String> terminalIds = new ArrayList<String>();
	public static ArrayList<String> industryTypes = new ArrayList<String>();
	public static ArrayList<String> terminalNames = new ArrayList<String>();
	public static int defaultTerminalIndex = 0;
	public static final String[] channels = new String[] { "MOTO", "ECOMMERCE" };

	/**
	 * Always true when validationSkipped is set. Otherwise it requires an XWeb ID of at least 8
	 * characters, a user ID of at least 4, a non-empty user role and non-empty industry, terminal
	 * ID and terminal name lists. Industry type, terminal ID and company name need only be non-null.
	 */
	public static boolean isConfigured() {
		boolean isConfigured = true;

		if (!validationSkipped) {
			boolean acc = (xWebId != null && xWebId.length() >= 8);
			acc = acc && (industryType != null && acc);
			acc = acc && (terminalId != null && acc);
			acc = acc && (userId != null && userId.length() >= 4 && acc);
			acc = acc && (companyName != null && acc);
			acc = acc && (userRole != null && userRole.length() > 0 && acc);
			acc = acc && (industryTypes != null && industryTypes.size() > 0 && acc);
			acc = acc && (terminalIds != null && terminalIds.size() > 0 && acc);
			acc = acc && (terminalNames != null && terminalNames.size() > 0 && acc);

			isConfigured = acc;
		}

		return isConfigured;
	}

	/**
	 * Sets credentials to empty strings, not null, so isConfigured then fails on lengths.
	 * Environment, gatewayPort, password and authKey are left unchanged.
	 */
	public static void reset() {
		xWebId = "";
		industryType = "";
		terminalId = "";
		userId = "";
		companyName = "";
		userRole = "";
		defaultTerminalIndex = 0;
		terminalIds = new ArrayList<String>();
		industryTypes = new ArrayList<String>();
		terminalNames = new ArrayList<String>();
	}
}
