package com.valdaza.apps.util.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.Paths;

import java.io.File;

/**
 * Describes one download and its live progress; it is passed between components as a Parcelable,
 * so the field order in writeToParcel and CREATOR must stay in step.
 */
public class DownloadInfo implements Parcelable {
	
	/**
	 * Default directory for downloads
	 */
	public static String DEFAULT_DOWNLOAD_DIRECTORY =
			Paths.getInternalStorageSubDirectory(Paths.DIRECTORY_DOWNLOADS).getAbsolutePath();
	
	/**
	 * The name of this download
	 */
	public String name;
	
	/**
	 * URL to download from
	 */
	public String url;
	
	/**
	 * Path of the file after downloaded
	 */
	public String downloadPath;
	
	/**
	 * Optional MD5 checksum used to verify the downloaded file
	 */
	public String md5Sum;

	/**
	 * File length in bytes
	 */
	public long fileLength = -1;

	/**
	 * boolean for telling the downloader to stop
	 */
	public boolean stopDownload = false;

	/**
	 * Number of times a file fails to download
	 */
	public int numberOfTimesTried = 0;
	
	/**
	 * Currently how many bytes have been downloaded
	 */
	public long downloadedAmount = 0;
	
	/**
	 * If downloading or not
	 */
	public boolean isDownloading;
	
	/**
	 * Percent of the file that has been downloaded
	 */
	public int percentDownloaded = 0;
	
	/**
	 * Gets set when download is started using System.currentTimeMillis()
	 */
	public long downloadStartTime = -1;
	/**
	 * Not written to the parcel, so a copy read back from a Parcel always has -1 here.
	 */
	public long downloadFinishedTime = -1;

	public DownloadInfo(String name, String url, String downloadPath, String md5Sum) {
		this.name = name;
		this.url = url;
		this.downloadPath = downloadPath;
		this.md5Sum = md5Sum;
	}
	
	/**
	 * Downloads the given file into the default download directory
	 * 
	 * @param url URL to download file from
	 */
	public DownloadInfo(String url) {
		// Uses everything after the last "/" as the file name; a URL ending in "/" gives an empty
		// name and a path ending in the separator.
		this(null, url, DEFAULT_DOWNLOAD_DIRECTORY + File.separator + url.substring(url.lastIndexOf("/") + 1), null);
	}

	/**
	 * Downloads the given file with a custom download path
	 * 
	 * @param url URL to file
	 * @param downloadPath Path of the downloaded file
	 */
	public DownloadInfo(String url, String downloadPath) {
		this(null, url, downloadPath, null);
	}
	
	/**
	 * Downloads the given file with a custom download path and md5 checksum check
	 * 
	 * @param url URL to file
	 * @param downloadPath Path of the downloaded file
	 * @param md5Sum MD5 checksum of the file to download
	 */
	public DownloadInfo(String url, String downloadPath, String md5Sum) {
		this(null, url, downloadPath, md5Sum);
	}
	
	/**
	 * Get the name of this download
	 * @return Name or URL file name if name was null
	 */
	public String getName() {
		return (name == null? getUrlFilename() : name);
	}
	
	/**
	 * Gets the file name from the file in the URL
	 * @return The file name
	 */
	public String getUrlFilename() {
		// With no "/" in the URL, lastIndexOf gives -1 and the whole URL is returned.
		return url.substring(url.lastIndexOf("/") + 1);
	}
	
	public File getDownloadFile() {
		return new File(downloadPath);
	}
	
	/**
	 * Gets the name of the file from the path of the downloaded file
	 * @return Downloaded file name
	 */
	public String getFilename() {
		return downloadPath.substring(downloadPath.lastIndexOf("/") + 1);
	}
	
	/**
	 * Bytes per second since the start; before the start time is set, or within the same
	 * millisecond, the divisor is meaningless or zero. For example, 2,000,000 bytes over 4000 ms
	 * gives 500000.
	 */
	public float getDownloadSpeed() {
		long elapsedTime = System.currentTimeMillis() - downloadStartTime;
		return (1000f * downloadedAmount / elapsedTime);
	}
	
	public long getRemainingTimeInMilliseconds() {
		// While the length is still -1 the result is negative; with zero speed the float division
		// gives Infinity, and casting that to long saturates at Long.MAX_VALUE.
		return (long) (((fileLength - downloadedAmount) / getDownloadSpeed()) * 1000f);
	}
	
	public String printPercentage() {
		return percentDownloaded + "%";
	}
	
	public String printDownloadSpeed() {
		return FileUtil.formatFileSize((long) getDownloadSpeed()) + "/s";
	}
	
	public String printDownloadAmount() {
		String current = FileUtil.formatFileSize(downloadedAmount);
		String totalSize = FileUtil.formatFileSize(fileLength);
		String amount;
		String[] curr = current.split("\\s+");
		String[] total =  totalSize.split("\\s+");
		try {
			// Compares the unit words. When the units differ, the current amount is shown as 0
			// rather than mixing units.
			if (curr[1].equals(total[1])) {
				// eg. 5.30/10.2 MB
				amount = curr[0] + "/" + totalSize;
			} else {
				// eg. 0/3.2 MB
				amount = "0/" + totalSize;
			}
		} catch (Exception e) {
			// no unit in the formatted size
			amount = curr[0] + "/" + totalSize;
		}
		return amount;
	}

	public String printRemainingTime() {
		String remaining = "";
		long ltime = getRemainingTimeInMilliseconds();
		// Hours wrap at 24, so a remaining time of a day or more reads as the hours left over
		// after whole days.
		int ss = (int) (ltime / 1000) % 60;
		int mm = (int) ((ltime / 60000) % 60);
		int hh = (int) ((ltime / 3600000) % 24);
		if (hh > 1) {
			remaining = hh + " hours";
			if (mm >= 15) {
				remaining += ", " + mm + " mins";
			}
			remaining += " left";
		} else if (hh == 1) {
			remaining = "1 hour";
			if (mm >= 15) {
				remaining += ", " + mm + " mins";
			}
			remaining += " left";
		} else if (mm > 1) {
			remaining = mm + " mins left";
		} else if (mm == 1) {
			remaining = "1 min";
			if (ss >= 30) {
				remaining += ", " + ss + " secs";
			}
			remaining += " left";
		} else {
			if (ss <= 1) {
				remaining = "1 sec left";
			} else {
				remaining = ss + " secs left";
			}
		}
		return remaining;
	}
	
	public String getWebsite() {
		return getWebsite(this.url);
	}
	
	public static String getWebsite(String url) {
		String website = url.replaceFirst("^https?://", "");
		if (website.indexOf("/") >= 0)
			website = website.substring(0, website.indexOf("/"));
		if (!website.startsWith("www.")) {
			website = "www." + website;
		}
		return website;
	}

	public static final Parcelable.Creator<DownloadInfo> CREATOR =
			new Parcelable.Creator<DownloadInfo>() {
		@Override
		public DownloadInfo createFromParcel(Parcel source) {
			String name = source.readString();
			String url = source.readString();
			String downloadPath = source.readString();
			String md5Sum = source.readString();
			DownloadInfo d = new DownloadInfo(name, url, downloadPath, md5Sum);
			d.fileLength = source.readLong();
			// Booleans travel as ints, 1 for true and anything else for false, matching
			// writeToParcel.
			d.stopDownload = source.readInt() == 1;
			d.numberOfTimesTried = source.readInt();
			d.downloadedAmount = source.readLong();
			d.isDownloading = source.readInt() == 1;
			d.percentDownloaded = source.readInt();
			d.downloadStartTime = source.readLong();
			return d;
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.url);
		dest.writeString(this.downloadPath);
		dest.writeString(this.md5Sum);
		dest.writeLong(this.fileLength);
		dest.writeInt(this.stopDownload ? 1 : 0);
		dest.writeInt(this.numberOfTimesTried);
		dest.writeLong(this.downloadedAmount);
		dest.writeInt(this.isDownloading ? 1 : 0);
		dest.writeInt(this.percentDownloaded);
		dest.writeLong(this.downloadStartTime);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof DownloadInfo) {
			DownloadInfo d = (DownloadInfo) o;
			// Expects url and downloadPath to be non-null on this side. fileLength is compared
			// here but left out of hashCode, which still keeps equal objects hashing equally.
			equal = (this.url == d.url || this.url.equals(d.url))
				&& (this.downloadPath == d.downloadPath || this.downloadPath.equals(d.downloadPath))
				&& (this.md5Sum == d.md5Sum || (this.md5Sum != null && this.md5Sum.equals(d.md5Sum)))
				&& fileLength == d.fileLength;
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		int hash = 527 + url.hashCode();
		hash = hash * 31 + downloadPath.hashCode();
		hash = hash * 31 + (md5Sum == null ? 0 : md5Sum.hashCode());
		return hash;
	}
}
