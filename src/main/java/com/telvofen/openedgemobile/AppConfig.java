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
	public static String merchantId = "28716";
	public static String username;
	public static String password;
	public static String serialNumber = "";
	public static String clientAddress = "";
	public static String sessionKey = "";
	public static String token = "";
	public static String pinCode = "";
	public static String clientName = "";
	public static String dateFormat = "MM/dd/yyyy";
	public static ResponseFormat itemizationMode = ResponseFormat.ITEMIZED;
	public static String receiptEmail = "";
	public static boolean validationSkipped = false;
	public static ArrayList<String> fieldList = new ArrayList<String>();
	public static ArrayList<String> itemList = new ArrayList<String>();
	public static ArrayList<String> tenderList = new ArrayList<String>();
	public static int pageIndex = 0;
	public static final String[] channels = new String[] { "MOTO", "ECOMMERCE" };

	/**
	 * Always true when validationSkipped is set. Otherwise it requires a serial of at least 8
	 * characters, a PIN of at least 4, a non-empty password and non-empty item, field and tender
	 * lists. Session key, token and username need only be non-null.
	 */
	public static boolean isConfigured() {
		boolean isConfigured = true;

		if (!validationSkipped) {
			boolean acc = (serialNumber != null && serialNumber.length() >= 8);
			acc = acc && (sessionKey != null && acc);
			acc = acc && (token != null && acc);
			acc = acc && (pinCode != null && pinCode.length() >= 4 && acc);
			acc = acc && (username != null && acc);
			acc = acc && (password != null && password.length() > 0 && acc);
			acc = acc && (itemList != null && itemList.size() > 0 && acc);
			acc = acc && (fieldList != null && fieldList.size() > 0 && acc);
			acc = acc && (tenderList != null && tenderList.size() > 0 && acc);

			isConfigured = acc;
		}

		return isConfigured;
	}

	/**
	 * Sets credentials to empty strings, not null, so isConfigured then fails on lengths.
	 * Environment, merchantId, clientName and receiptEmail are left unchanged.
	 */
	public static void reset() {
		serialNumber = "";
		sessionKey = "";
		token = "";
		pinCode = "";
		username = "";
		password = "";
		pageIndex = 0;
		fieldList = new ArrayList<String>();
		itemList = new ArrayList<String>();
		tenderList = new ArrayList<String>();
	}
}
