/*
 * Builds an ls -l command for a located toolbox or busybox binary, runs it through Root, and
 * parses each output line into a FileInfo. An instance is configured with chained setters before
 * list or execute is called; the constructor presets toolbox, numeric ids and hidden entries. The
 * running flag is raised while listing so that halt can call Root.destroy.
 */
package com.valdaza.apps.root.file;

import android.text.TextUtils;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LS
{
	public static final String			TOOLBOX								= "toolbox";
	public static final String			BUSYBOX								= "busybox";
	public static final SimpleDateFormat	TOOLBOX_LS_DATE_FORMAT	= new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private boolean						asRoot;
	private IdType						idType;
	private boolean						showHidden;
	private String						path;
	private boolean						listSingle;
	private boolean						listRecursive;
	private int							timeout;
	private String						tool;
	private String						toolPath;
	public boolean						running;

	public enum IdType
	{
		Name, Numeric
	}

	public LS()
	{
		with(TOOLBOX).setIdType(IdType.Numeric).listHiddenFiles(true).listSingle(false);
	}

	public LS asRoot(boolean asRoot)
	{
		this.asRoot = asRoot;
		return this;
	}

	public LS with(String tool)
	{
		toolPath = tool;
		this.tool = tool;
		if(this.tool.equals(TOOLBOX))
			toolPath = RootUtils.findUtilityInPath(TOOLBOX);
		else if(this.tool.equals(BUSYBOX))
			toolPath = RootUtils.findUtilityInPath(BUSYBOX);
		// When no binary is found, the command starts with a bare ls, which isShortFormat then
		// treats as the long column layout.
		if(toolPath == null)
			toolPath = "";
		return this;
	}

	public LS setIdType(IdType idType)
	{
		this.idType = idType;
		return this;
	}

	public LS listHiddenFiles(boolean showHidden)
	{
		this.showHidden = showHidden;
		return this;
	}

	public LS listSingle(boolean listSingle)
	{
		this.listSingle = listSingle;
		return this;
	}

	public LS listRecursive(boolean listRecursive)
	{
		this.listRecursive = listRecursive;
		return this;
	}

	public LS path(String path)
	{
		this.path = path;
		return this;
	}

	public LS setTimeout(int timeout)
	{
		this.timeout = timeout;
		return this;
	}

	public String getCommand()
	{
		if(path == null)
			throw new RuntimeException("The path cannot be null");
		StringBuilder command = new StringBuilder();
		// With a toolbox path, listSingle, numeric ids and hidden entries, the path /data yields
		// <toolPath> ls -l -d -n -a '/data'.
		command.append(toolPath + " ls -l ");
		if(listSingle)
			command.append("-d ");
		if(listRecursive)
			command.append("-R ");
		if(idType == IdType.Numeric)
			command.append("-n ");
		// Busybox gets -A, which leaves out . and ..; the test is a substring match on the tool
		// name, not on the resolved path.
		if(showHidden)
			if(tool.contains(BUSYBOX))
				command.append("-A ");
			else
				command.append("-a ");

		// Single-quote the path so the shell does not expand anything in it
		command.append("'" + path.replace("'", "'\\''") + "'");
		// The path a'b is appended as 'a'\''b': the quote closes, an escaped quote follows, and
		// quoting then reopens.
		return command.toString();
	}

	public Shell.CommandResult execute()
	{
		if(path == null)
			throw new RuntimeException("The path cannot be null");
		String command = getCommand();
		// Root runs the command when asRoot is set, or whenever java.io.File finds the path
		// unreadable by this process.
		return (asRoot || !new File(path).canRead()) ? Root.executeAsRoot(timeout, command) : Root.execute(timeout, command);
	}

	public void halt()
	{
		if(running)
			Root.destroy();
	}

	public List<FileInfo> list(String path, boolean showHiddenFiles, boolean getFileCount, String... supportedFileTypes)
	{
		List<FileInfo> fileList = list(path);

		// Remove all entries that don't match the specified requirements.
		running = true;

		// A null supportedFileTypes skips extension filtering, and an empty array lets every file
		// through. Directories are never filtered by extension.
		if(!showHiddenFiles || supportedFileTypes != null)
		{
			Iterator<FileInfo> it = fileList.iterator();
			while(it.hasNext())
			{
				FileInfo file = it.next();

				if(!showHiddenFiles && file.isHidden())
				{
					it.remove();
					continue;
				}

				if(supportedFileTypes != null && file.isFile())
				{
					String ext = file.getExtension();
					
					boolean isSupported = supportedFileTypes.length == 0;
					
					for(String supportedType : supportedFileTypes)
					{
						if(TextUtils.equals(supportedType, ext))
						{
							isSupported = true;
							break;
						}
					}
					
					if(!isSupported)
						it.remove();
				}
			}
		}

		// Calling getFileCount(500) on each entry may run one more ls for each directory whose
		// cached count is still zero.
		if(getFileCount)
		{
			for(FileInfo file : fileList)
				file.getFileCount(500);
		}

		running = false;

		return fileList;
	}

	public List<FileInfo> list(String path)
	{
		return path(path).list();
	}

	public List<FileInfo> list()
	{
		running = true;
		Shell.CommandResult result = execute();
		boolean shortFormat = isShortFormat();
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		if(result.stdout != null)
		{
			// Lines that FileInfo rejects are dropped. A header line such as total 8 has too few
			// columns, so reading its filename column throws and the line is skipped.
			String[] linesArr = result.stdout.split("[\r\n]+");
			for(String outputLine : linesArr)
			{
				try
				{
					fileInfos.add(new FileInfo(path, outputLine, shortFormat, listSingle));
				}
				catch(Exception e)
				{}
			}
		}
		running = false;
		return fileInfos;
	}

	boolean isShortFormat()
	{
		// Toolbox output is parsed with uid and gid in columns 1 and 2, while output from any
		// other tool uses columns 2 and 3.
		return toolPath.contains(TOOLBOX);
	}
}
