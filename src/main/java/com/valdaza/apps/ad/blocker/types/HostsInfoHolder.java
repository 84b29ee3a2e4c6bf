/*
 * Mutable bean that carries facts about a hosts file: its path, the number of blocked URLs, its
 * size and its last-modified value, along with four flags for the categories it blocks. Each
 * numeric value has its own String field for display. The number and its string are set
 * separately, so nothing keeps them consistent and callers must set both.
 */
package com.valdaza.apps.ad.blocker.types;

public class HostsInfoHolder {
	private String path;
	/**
	 * The raw count; blockedUrlsStr holds the text shown for it, and that text is set on its own.
	 */
	private int blockedUrls;
	private String blockedUrlsStr;
	/**
	 * The raw size, paired with sizeStr for display; setting one does not update the other.
	 */
	private long size;
	private String sizeStr;
	/**
	 * The raw last-modified value, paired with lastModifiedStr, which is set independently.
	 */
	private long lastModified;
	private String lastModifiedStr;
	/**
	 * One flag per blocked category; each stays false until its setter is called.
	 */
	private boolean adsBlocked;
	private boolean pornBlocked;
	private boolean casinoBlocked;
	private boolean riskyBlocked;

	/**
	 * Leaves every number at 0, every string null and every flag false until the setters fill them
	 * in.
	 */
	public HostsInfoHolder() {
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getBlockedUrls() {
		return blockedUrls;
	}

	public void setBlockedUrls(int blockedUrls) {
		this.blockedUrls = blockedUrls;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getSizeStr() {
		return sizeStr;
	}

	public void setSizeStr(String sizeStr) {
		this.sizeStr = sizeStr;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isAdsBlocked() {
		return adsBlocked;
	}

	public void setAdsBlocked(boolean adsBlocked) {
		this.adsBlocked = adsBlocked;
	}

	public boolean isPornBlocked() {
		return pornBlocked;
	}

	public void setPornBlocked(boolean pornBlocked) {
		this.pornBlocked = pornBlocked;
	}

	public boolean isCasinoBlocked() {
		return casinoBlocked;
	}

	public void setCasinoBlocked(boolean casinoBlocked) {
		this.casinoBlocked = casinoBlocked;
	}

	public boolean isRiskyBlocked() {
		return riskyBlocked;
	}

	public void setRiskyBlocked(boolean riskyBlocked) {
		this.riskyBlocked = riskyBlocked;
	}

	public String getBlockedUrlsStr() {
		return blockedUrlsStr;
	}

	public void setBlockedUrlsStr(String blockedUrlsStr) {
		this.blockedUrlsStr = blockedUrlsStr;
	}

	public String getLastModifiedStr() {
		return lastModifiedStr;
	}

	public void setLastModifiedStr(String lastModifiedStr) {
		this.lastModifiedStr = lastModifiedStr;
	}

}
