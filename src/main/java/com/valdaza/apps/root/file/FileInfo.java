package com.valdaza.apps.root.file;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.valdaza.apps.root.Permission;
import com.valdaza.apps.root.exceptions.InvalidPermissionException;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.MD5Checksum;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Describes one file as parsed from a line of `ls -l` output, so it works on paths the app itself
 * cannot stat; Parcelable so it can pass between components.
 */
public class FileInfo implements Parcelable
{
	public boolean				isSelected;
	
	public static final String ASC = "asc";
	public static final String DESC = "desc";
	
	public String				path;
	public String				filename;
	public boolean				isDirectory;
	public boolean				isSymlink;
	public char					fileType;
	public String				permissionLine;
	public String				uid;
	public String				gid;
	public String				symlinkPath;
	public File					file;
	public int					fileCount;
	public long					size;
	public long					lastModified;
	
	public FileInfo()
	{
		this.fileCount = 0;
	}
	
	/**
	 * Runs `ls -l -d` on the path and parses only the first output line; any parse failure becomes
	 * a RuntimeException naming the path.
	 */
	public FileInfo(String path) throws RuntimeException
	{
		this();
		LS ls = new LS().path(path).listSingle(true);
		final Shell.CommandResult result = ls.execute();
		boolean shortFormat = ls.isShortFormat();
		String outputLine = result.stdout.split("[\r\n]+")[0];
		try
		{
			parseStdout(path, outputLine, shortFormat, true);
			return;
		}
		catch(Exception e)
		{
			throw new RuntimeException("Failed getting any file info for '" + path + "'");
		}
	}
	
	/**
	 * Throws IllegalArgumentException when the line has too few fields to locate the filename.
	 */
	public FileInfo(String parent, String outputLine, boolean shortFormat, boolean single) throws IllegalArgumentException
	{
		this();
		parseStdout(parent, outputLine, shortFormat, single);
	}
	
	/**
	 * Parse a file path as FileInfo object
	 * 
	 * @param parent
	 *            The parent path
	 * @param filename
	 *            the filename
	 */
	public FileInfo(File parent, String filename)
	{
		this(new File(parent, filename).getAbsolutePath());
	}
	
	public FileInfo(String parent, String filename)
	{
		this(new File(parent, filename).getAbsolutePath());
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getCanonicalPath() throws IOException
	{
		return file.getCanonicalPath();
	}
	
	public String formatDate(SimpleDateFormat sdf)
	{
		return sdf.format(lastModified);
	}
	
	public boolean isHidden()
	{
		return filename.startsWith(".");
	}
	
	public boolean isFile()
	{
		return !isDirectory;
	}
	
	public String getExtension()
	{
		return FileUtil.getExtension(filename);
	}
	
	public String getMimeType()
	{
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension());
	}
	
	public String getMd5Sum() throws Exception
	{
		return MD5Checksum.getMD5Checksum(path);
	}
	
	/**
	 * With no separator at all, returns the root separator rather than an empty string.
	 */
	public String getParent()
	{
		int separator = path.lastIndexOf(File.separator);
		if(separator == -1)
			return File.separator;
		else
			return path.substring(0, separator);
	}
	
	public FileInfo getParentFile()
	{
		// Runs a new shell listing for the parent, so this costs a command execution.
		return new FileInfo(getParent());
	}
	
	public String[] list()
	{
		FileInfo[] files = listFiles();
		int numFiles = files.length;
		String[] list = new String[numFiles];
		
		for(int i = 0; i < numFiles; i++)
		{
			list[i] = files[i].filename;
		}
		
		return list;
	}
	
	public FileInfo[] listFiles()
	{
		return new LS().path(this.path).list().toArray(new FileInfo[] {});
	}
	
	public FileInfo[] listFiles(int timeout)
	{
		return new LS().path(this.path).setTimeout(timeout).list().toArray(new FileInfo[] {});
	}

	public boolean canRead(Context context)
	{
		Permission.PermissionInfo pi = new Permission.PermissionInfo(permissionLine);
		return pi.canRead(getApplicationOwnershipFlag(context));
	}
	
	public boolean canWrite(Context context)
	{
		Permission.PermissionInfo pi = new Permission.PermissionInfo(permissionLine);
		return pi.canWrite(getApplicationOwnershipFlag(context));
	}
	
	public boolean canExecute(Context context)
	{
		Permission.PermissionInfo pi = new Permission.PermissionInfo(permissionLine);
		return pi.canExecute(getApplicationOwnershipFlag(context));
	}
	
	public boolean canRead(int uid)
	{
		Permission.PermissionInfo pi = new Permission.PermissionInfo(permissionLine);
		return pi.canRead(getOwnershipFlag(uid));
	}
	
	public boolean canWrite(int uid)
	{
		Permission.PermissionInfo pi = new Permission.PermissionInfo(permissionLine);
		return pi.canWrite(getOwnershipFlag(uid));
	}
	
	public boolean canExecute(int uid)
	{
		Permission.PermissionInfo pi = new Permission.PermissionInfo(permissionLine);
		return pi.canExecute(getOwnershipFlag(uid));
	}
	
	/**
	 * Gets what bitmask flag represents the ownership of this file based on the
	 * UID (user id).
	 * <p>
	 * For example, the UID of a file is 1000 (system), and the UID we pass to
	 * this method is 1000 (system), then it will return 1; the first bit of a
	 * permission line.
	 * </p>
	 * <p>
	 * <b>Ownership bitmask flags:</b>
	 * <ul>
	 * <li>1: File owner</li>
	 * <li>2: File group</li>
	 * <li>3: Others (the world)</li>
	 * </ul>
	 * </p>
	 * 
	 * @param uid
	 *            The UID we want to get the ownership flag for
	 * @return 1 if the passed UID is the owner, 2 if the passed UID is in the
	 *         group, and 3 if it doesn't matter.
	 */
	protected int getOwnershipFlag(int uid)
	{
		int ownershipFlag = 3;
		if(uid == getUid() || uid == 0)
			ownershipFlag = 1;
		else if(uid == getGid())
			ownershipFlag = 2;
		return ownershipFlag;
	}
	
	/**
	 * Gets the ownership flag for the application
	 * 
	 * @param context
	 *            The application context
	 * @return the ownership flag that represents this application
	 */
	protected int getApplicationOwnershipFlag(Context context)
	{
		// Checks the process uid first, then the package's supplementary gids; a gid equal to the
		// file uid still returns owner right away.
		int uid = android.os.Process.myUid();
		int fileUid = getUid();
		int fileGid = getGid();
		if(uid == fileUid || uid == 0)
			return 1;
		else if(uid == fileGid)
			return 2;
		
		PackageManager pm = context.getPackageManager();
		int[] groups;
		try
		{
			groups = pm.getPackageGids(context.getPackageName());
			int ownershipFlag = 3;
			for(int i : groups)
			{
				if(i == fileUid)
					return 1;
				if(i == fileGid)
					ownershipFlag = 2;
			}
			return ownershipFlag;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// An unknown package falls back to the "others" permission bits.
			return 3;
		}
	}
	
	public int getUid()
	{
		int uidInt;
		try
		{
			uidInt = Integer.parseInt(uid);
		}
		catch(NumberFormatException e)
		{
			// Non-numeric ids, as shown by name-mode listings, are resolved to a number by name.
			uidInt = android.os.Process.getUidForName(uid);
		}
		return uidInt;
	}
	
	public String getUidName()
	{
		String name;
		try
		{
			// Only numeric ids trigger a second listing with names; a non-numeric id throws here
			// and is returned as it stands.
			Integer.parseInt(uid);
			
			name = new LS().path(path).setIdType(LS.IdType.Name).listSingle(true).list().get(0).uid;
		}
		catch(Exception e)
		{
			name = uid;
		}
		return name;
	}
	
	public int getGid()
	{
		int gidInt;
		try
		{
			gidInt = Integer.parseInt(gid);
		}
		catch(NumberFormatException e)
		{
			gidInt = android.os.Process.getUidForName(gid);
		}
		return gidInt;
	}
	
	public String getGidName()
	{
		String name;
		try
		{
			Integer.parseInt(gid);
			
			name = new LS().path(path).setIdType(LS.IdType.Name).listSingle(true).list().get(0).gid;
		}
		catch(Exception e)
		{
			name = gid;
		}
		return name;
	}
	
	public String getMode() throws InvalidPermissionException
	{
		return Permission.parsePermissionMode(permissionLine);
	}
	
	public File getFile()
	{
		if(file == null)
			file = new File(path);
		return file;
	}
	
	public int getFileCount(int timeout)
	{
		// Zero means not yet counted, so empty directories are recounted on every call.
		if(fileCount == 0)
		{
			if(isDirectory)
			{
				// Java File listing is tried first because it needs no shell; unreadable
				// directories fall through to a timed `ls`.
				if(file != null && file.canRead())
					try
					{
						fileCount = file.listFiles().length;
						return fileCount;
					}
					catch(Exception e)
					{}
				FileInfo[] files = listFiles(timeout);
				fileCount = 0;
				if(files != null)
					fileCount = files.length;
			}
		}
		return fileCount;
	}
	
	/**
	 * Parse the output line as FileInfo object
	 * 
	 * @param parent
	 *            The parent path where ls was ran
	 * @param outputLine
	 *            The output line from ls command
	 * @param shortFormat
	 *            whether the output is in the toolbox format
	 * @param single
	 *            whether the parent is the listed path itself
	 */
	private void parseStdout(String parent, String outputLine, boolean shortFormat, boolean single) throws IllegalArgumentException
	{
		// Split the output line
		String[] elements = outputLine.split("\\s+");
		
		// The first character of the permission field gives the type: 'd' directory, 'l' symlink,
		// 's' socket.
		fileType = outputLine.charAt(0);
		switch(fileType)
		{
			case 'd':
				isDirectory = true;
				break;
			
			case 'l':
				// The " -> " target is cut from the line before the filename is found, so the
				// filename never includes the link target.
				final int index = outputLine.lastIndexOf(" -> ");
				if(index != -1)
				{
					isSymlink = true;
					symlinkPath = outputLine.substring(index + 4);
					// A relative target is taken from the link's folder; for a single path, parent
					// is the link itself.
					if(!symlinkPath.startsWith(File.separator))
						symlinkPath = (single ? new File(parent).getParent() : parent) + File.separator + symlinkPath;
					outputLine = outputLine.substring(0, index);
					
					File symFile = new File(symlinkPath);
					if(symFile.isDirectory())
						isDirectory = true;
					else
					{
						File parentFile = symFile.getParentFile();
						// When the target's parent cannot be read, `ls -d` on the target decides
						// whether it is a directory.
						if(parentFile != null && !parentFile.canRead())
						{
							Shell.CommandResult r = new LS().listSingle(true).path(symlinkPath).execute();
							if(r.success() && r.stdout != null)
								isDirectory = r.stdout.charAt(0) == 'd';
						}
					}
				}
				break;
		}
		
		// Directories, symlinks, sockets and five-field lines have no size column, which moves the
		// filename column left by one in the short format.
		boolean hasSize = !isDirectory && !isSymlink && fileType != 's' && elements.length != 5;
		int filenameIndex;
		// Short (toolbox) format: perm uid gid [size] date time name, so the last field before the
		// name is at index 5 or 4; long (busybox) format puts it at 7.
		if(shortFormat)
			if(hasSize)
				filenameIndex = 5;
			else
				filenameIndex = 4;
		else
			filenameIndex = 7;
		
		try
		{
			// The name starts one character after the last occurrence of that field, so names
			// containing spaces stay whole.
			int index = outputLine.lastIndexOf(elements[filenameIndex]) + elements[filenameIndex].length() + 1;
			filename = outputLine.substring(index);
		}
		catch(IndexOutOfBoundsException e)
		{
			throw new IllegalArgumentException("Bad output: " + outputLine);
		}
		
		if(single)
			path = parent;
		else
			path = parent.endsWith(File.separator) ? parent + filename : parent + File.separator + filename;
		
		file = new File(path);
		permissionLine = elements[0];
		// File.lastModified() returns 0 for files the app cannot stat; the date is then parsed
		// from the ls fields below.
		lastModified = file.lastModified();
		uid = elements[shortFormat ? 1 : 2];
		gid = elements[shortFormat ? 2 : 3];
		size = 0;
		
		if(hasSize)
		{
			int sizeIndex = shortFormat ? 3 : 4;
			try
			{
				size = Long.parseLong(elements[sizeIndex]);
			}
			catch(NumberFormatException e)
			{
				// If the output was from a symbolic link which had single as
				// true, we can't determine the proper file size so we will
				// attempt to do so here. If we still fail, just set the size
				// to
				// 0.
				size = new File(path).length();
			}
		}

		// In some situations, toolbox and busybox (-lL) provide additional
		// fields regarding modification dates (applet symlinks pointing at
		// /system/bin/toolbox)
		if(lastModified == 0)
		{
			if(shortFormat)
			{
				try
				{
					// With no size column (see hasSize), date and time are at 3 and 4; with one,
					// at 4 and 5.
					String dateString = elements[hasSize ? 4 : 3];
					String timeString = elements[hasSize ? 5 : 4];
					lastModified = parseToolboxDate(dateString, timeString);
				}
				catch(ParseException e)
				{}
			}
			else if(elements.length >= 9)
			{
				lastModified = parseBusyboxDate(elements);
			}
		}
	}
	
	private static long parseToolboxDate(String date, String time) throws ParseException
	{
		Date dateObject = LS.TOOLBOX_LS_DATE_FORMAT.parse(date + " " + time);
		Calendar gc = new GregorianCalendar();
		gc.setTime(dateObject);
		return gc.getTime().getTime();
	}
	
	private static long parseBusyboxDate(String[] elements)
	{
		// busybox shows "Mon DD HH:MM" for recent files and "Mon DD YYYY" for older ones.
		final String month = elements[5].toLowerCase();
		final String firstDay = elements[6];
		final String firstTime = elements[7];
		// 12 marks an unmatched month; Calendar is lenient by default, so it rolls into January of
		// the next year.
		int monthIndex = 12;
		
		// Match the month by its short name; day and time/year are parsed
		// as numbers.
		for(int i = 0; i < 12; i++)
		{
			if(month.startsWith(FileUtil.SHORT_MONTHS[i].toLowerCase()))
			{
				monthIndex = i;
				break;
			}
		}
		int fileYear;
		int day, hour, minute;
		// These defaults are used for any field that fails to parse.
		fileYear = 1969;
		day = 31;
		hour = 0;
		minute = 0;
		if(firstTime.contains(":"))
		{
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			String[] t = firstTime.split(":");
			try
			{
				hour = Integer.parseInt(t[0]);
				minute = Integer.parseInt(t[1]);
			}
			catch(NumberFormatException e)
			{}
			catch(IndexOutOfBoundsException e)
			{}
			// An HH:MM field carries no year, so the current year is assumed.
			fileYear = year;
		}
		else
		{
			try
			{
				fileYear = Integer.parseInt(firstTime);
			}
			catch(NumberFormatException e)
			{}
		}
		try
		{
			day = Integer.parseInt(firstDay);
		}
		catch(NumberFormatException e)
		{}
		Calendar calendar = Calendar.getInstance();
		calendar.set(fileYear, monthIndex, day, hour, minute, 0);
		return calendar.getTime().getTime();
	}
	
	public static List<FileInfo> listFiles(String path)
	{
		return new LS().path(path).list();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; both must change together.
	 */
	public final static Creator<FileInfo>	CREATOR	= new Creator<FileInfo>()
													{
														public FileInfo createFromParcel(Parcel source)
														{
															FileInfo fileInfo = new FileInfo();
															fileInfo.path = source.readString();
															fileInfo.filename = source.readString();
															fileInfo.isDirectory = source.readInt() == 1;
															fileInfo.isSymlink = source.readInt() == 1;
															// fileType travels as a one-character string and is
															// read back as its first character.
															fileInfo.fileType = source.readString().charAt(0);
															
															fileInfo.permissionLine = source.readString();
															fileInfo.uid = source.readString();
															fileInfo.gid = source.readString();
															fileInfo.symlinkPath = source.readString();
															fileInfo.lastModified = source.readLong();
															fileInfo.size = source.readLong();
															fileInfo.file = new File(fileInfo.path);
															
															fileInfo.fileCount = source.readInt();
															fileInfo.isSelected = source.readInt() == 1;
															
															return fileInfo;
														}
														
														public FileInfo[] newArray(int size)
														{
															return new FileInfo[size];
														}
													};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(path);
		dest.writeString(filename);
		dest.writeInt(isDirectory ? 1 : 0);
		dest.writeInt(isSymlink ? 1 : 0);
		dest.writeString("" + fileType);
		
		dest.writeString(permissionLine);
		dest.writeString(uid);
		dest.writeString(gid);
		dest.writeString(symlinkPath);
		dest.writeLong(lastModified);
		dest.writeLong(size);
		
		dest.writeInt(fileCount);
		dest.writeInt(isSelected ? 1 : 0);
	}
	
	public static final class FileNameComparator implements Comparator<FileInfo>
	{
		private boolean	listFoldersFirst	= true;
		private String	direction;
		
		public FileNameComparator()
		{
			this(ASC);
		}
		
		public FileNameComparator(String direction)
		{
			this.direction = direction;
		}
		
		public FileNameComparator setListFoldersFirst(boolean listFoldersFirst)
		{
			this.listFoldersFirst = listFoldersFirst;
			return this;
		}
		
		@Override
		public int compare(FileInfo fi1, FileInfo fi2)
		{
			// The parent entry ".." comes before every other entry.
			if(fi1.filename.equals(".."))
				return fi2.filename.equals("..") ? 0 : -1;
			if(fi2.filename.equals(".."))
				return 1;
			if(listFoldersFirst)
			{
				if(fi2.isDirectory && !fi1.isDirectory)
					return 1;
				if(fi1.isDirectory && !fi2.isDirectory)
					return -1;
			}
			// Any direction other than ASC sorts descending.
			if(TextUtils.equals(direction, ASC))
				return fi1.filename.compareToIgnoreCase(fi2.filename);
			else
				return fi2.filename.compareToIgnoreCase(fi1.filename);
		}
	}
}
