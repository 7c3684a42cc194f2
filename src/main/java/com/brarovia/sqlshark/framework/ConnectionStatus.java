package com.brarovia.sqlshark.framework;

import java.text.DateFormat;
import java.util.Date;

/**
 * The licence state of this installation and the steps that change it.
 */
public final class ConnectionStatus {
	private boolean trial;
	private boolean expired;
	private Date date;
	private int licences;
	private final byte[] publicKey;
	private final String instanceId;
	private LicenseManager licenseManager;
	private String licenseKey;

	ConnectionStatus(boolean trial, boolean expired, Date date, byte[] publicKey, int licences, String instanceId) {
		this.trial = trial;
		this.expired = expired;
		this.date = date;
		this.publicKey = publicKey;
		this.licences = licences;
		this.instanceId = instanceId;
	}

	public boolean isTrial() {
		return trial;
	}

	public boolean isExpired() {
		return expired;
	}

	/**
	 * True when no licence is in force
	 */
	public boolean isUnregistered() {
		return expired;
	}

	/**
	 * True when a full licence is in force
	 */
	public boolean isActivated() {
		return !trial && !expired;
	}

	/**
	 * The date the licence or trial ends
	 */
	public Date getDate() {
		return date;
	}

	public boolean hasWarning() {
		return expired;
	}

	public String getWarningDetail() {
		return getLicenseInfo();
	}

	public String getLicenseInfo() {
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.LONG).format(date);
	}

	public boolean isWatermarkEnabled() {
		return trial;
	}

	/**
	 * True when the licence data of this installation could not be read
	 */
	public boolean isFailed() {
		return instanceId == null;
	}

	public String getMessage() {
		return isFailed() ? "License information could not be retrieved" : "";
	}

	/**
	 * The number of database instances one capture may take
	 */
	public int getNetworkCards() {
		return expired ? 0 : Math.max(licences, 1);
	}

	/**
	 * Starts an activation for the given key, or for this installation when the key is null, and
	 * returns the key the request is made for.
	 */
	public String prepareActivation(String authcode) {
		licenseManager = new LicenseManager(publicKey, instanceId);
		return authcode == null ? instanceId : authcode;
	}

	public String buildActivationCode(String prestart, boolean trial) {
		licenseManager.collectData(prestart, trial);
		return licenseManager.getActivationCode();
	}

	/**
	 * Asks the activation server for the licence key of the prepared request.
	 */
	public boolean validateLicenseFile() {
		String result = licenseManager.activate();
		if (licenseManager.isActivationFailed() || result == null) {
			return false;
		}
		licenseKey = licenseManager.getActivationKey();
		return true;
	}

	/**
	 * Checks a licence key that was pasted for the prepared request.
	 */
	public boolean validateKey(String key) {
		if (licenseManager.processLicenseKey(key.trim()) == null) {
			return false;
		}
		licenseKey = licenseManager.getActivationKey();
		return true;
	}

	/**
	 * Stores the validated key and takes the licence state it holds.
	 */
	public void activate() {
		DerbyDatabaseManager.updateLicenseInfo(this);
	}

	String getLicenseKey() {
		return licenseKey;
	}

	LicenseManager getLicenseManager() {
		return licenseManager;
	}

	void updateLicenseState(boolean trial, boolean expired, Date date, int licences) {
		this.trial = trial;
		this.expired = expired;
		this.date = date;
		this.licences = licences;
	}
}
