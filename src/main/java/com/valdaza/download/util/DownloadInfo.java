/*
 * Holds the settings and state of one download (source url, target path, optional checksum,
 * expected length, try count, bytes done and two flags) as public fields, and makes it Parcelable
 * so it can be written to and rebuilt from an Android Parcel. writeToParcel and CREATOR form a
 * pair that must keep the same field order. equals and hashCode look only at the identity fields,
 * so the progress state does not change how instances compare.
 */
package com.valdaza.download.util;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {
    
	public String url;
	public String downloadPath;
	public String md5Sum;
	/**
	 * Starts at -1, the same value the two shorter constructors pass, so only the full constructor
	 * or a direct write sets a real length.
	 */
	public long fileLength = -1;
	public boolean stopDownload;
	public int numberOfTimesTried = 0;
	public long downloadedAmount = 0;
	public boolean isDownloading;
	
	/**
	 * Leaves url, downloadPath and md5Sum null and every other field at its declared default.
	 */
	public DownloadInfo() {}
	
	public DownloadInfo(String url, String downloadPath) {
		this(url, downloadPath, null, -1, false, 0, 0, false);
	}
	
	public DownloadInfo(String url, String downloadPath, String md5Sum) {
		this(url, downloadPath, md5Sum, -1, false, 0, 0, false);
	}
	
	public DownloadInfo(String url, String downloadPath, String md5Sum,
			long fileLength, boolean stopDownload, int numberOfTimesTried,
			long downloadedAmount, boolean isDownloading) {
		this.url = url;
		this.downloadPath = downloadPath;
		this.md5Sum = md5Sum;
		this.fileLength = fileLength;
		this.stopDownload = stopDownload;
		this.numberOfTimesTried = numberOfTimesTried;
		this.downloadedAmount = downloadedAmount;
		this.isDownloading = isDownloading;
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because no field is a file descriptor, the only content flag Parcelable
		// defines.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields go out in a fixed order that createFromParcel reads back one for one; adding,
		// removing or reordering a field here needs the same change there, or later values are
		// read from the wrong slots.
		dest.writeString(this.url);
		dest.writeString(this.downloadPath);
		dest.writeString(this.md5Sum);
		dest.writeLong(this.fileLength);
		// Booleans are carried as ints, 1 for true and 0 for false, and the reader treats only 1
		// as true.
		dest.writeInt(this.stopDownload ? 1 : 0);
		dest.writeInt(this.numberOfTimesTried);
		dest.writeLong(this.downloadedAmount);
		dest.writeInt(this.isDownloading ? 1 : 0);
	}
	
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
    		String url = source.readString();
    		String downloadPath = source.readString();
    		String md5Sum = source.readString();
    		long fileLength = source.readLong();
    		boolean stopDownload = source.readInt() == 1;
    		int numberOfTimesTried = source.readInt();
    		long downloadedAmount = source.readLong();
    		boolean isDownloading = source.readInt() == 1;
    		
            return new DownloadInfo(url, downloadPath, md5Sum, fileLength,
            		stopDownload, numberOfTimesTried, downloadedAmount,
            		isDownloading);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            // Used by the platform when unparcelling arrays; every slot starts null.
            return new DownloadInfo[size];
        }
    };
	
    @Override
    public boolean equals(Object obj) {
    	
    	// instanceof is also false for null, so no separate null check is needed.
    	if(!(obj instanceof DownloadInfo)) {
    		return false;
    	}
    	
    	DownloadInfo di = (DownloadInfo) obj;
    	
    	// The reference check lets two null urls or paths match; a null on one side only does not.
    	return (this.url == di.url || (this.url != null && this.url.equals(di.url))) &&
    		   (this.downloadPath == di.downloadPath || (this.downloadPath != null && this.downloadPath.equals(di.downloadPath))) &&
    		   (this.md5Sum == di.md5Sum || (this.md5Sum != null && this.md5Sum.equals(di.md5Sum))) &&
    		   this.fileLength == di.fileLength;
    }
    
    @Override
    public int hashCode() {
    	// Mixes url, path and checksum with the usual 17/31 scheme; fileLength is compared in
    	// equals but left out here, which still gives equal objects equal hashes. A null checksum
    	// adds 0, matching equals, where two null checksums are equal.
    	int hash = 17;
    	hash = hash * 31 + this.url.hashCode();
    	hash = hash * 31 + this.downloadPath.hashCode();
    	hash = hash * 31 + (this.md5Sum == null ? 0 : this.md5Sum.hashCode());
    	return hash;
    }
}
