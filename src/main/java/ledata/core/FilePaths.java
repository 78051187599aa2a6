package ledata.core;

import java.io.File;

import led.util.Converter;

public class FilePaths
{
	private static FilePaths instance = null;
	private static final Object lock = new Object();
	protected FilePaths(String basePath) { this.basePath=basePath; }
	private String basePath;
				
	public static FilePaths getInstance()
	{
		return getInstance("");
	}

	/**
	 * The first call fixes the base path and the platform type; later arguments are ignored.
	 */
	public static FilePaths getInstance(String basePath)
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
				{
					if(Converter.isAndroid())
						instance = new AndroidPathResolver(basePath);
					else
						instance = new FilePaths(basePath);
				}				
			}
		}
		return instance;
	}

	private String normalizeSeparators(String path)
	{
		return path.replace("/",File.separator).replace("\\",File.separator);
	}

	//map a path alias to its directory
	private String resolveAlias(String type)
	{
		String path = null;

		if ("APP_TEMP".equals(type))
			path = "../temp/temp";
		else if ("APP_DATA".equals(type))
			path = "../temp/data";
		else if ("APP_CACHE".equals(type))
			path = "../temp/cache";

		if (path!=null)
			path = normalizeSeparators(path);
		return path;
	}

	//given a profile file, find the compiled output that corresponds to it
	private String compiledPath(String path)
	{
		path = normalizeSeparators(path);
		// Assumes the name ends in a four-character extension, e.g. "a/b.xml" becomes "a/b.led";
		// names shorter than four characters throw.
		path = path.substring(0,path.length()-4) + ".led";
		// Separators become underscores so every compiled file sits flat in one folder, e.g.
		// "a/b.led" becomes "a_b.led" under ./Compiled.
		path = path.replace(File.separatorChar,'_');
		path = "." + File.separator + "Compiled" + File.separator + path;
		return path;
	}

	//resolve a path to a valid one, can be fully qualified or relative
	private String resolvePath(String path)
	{
		path = normalizeSeparators(path);
		// Only paths starting with "." are joined to the base path; anything else is taken as
		// absolute or alias-prefixed.
		if (path.startsWith("."))
		{
			//relative path, join with base path
			path = basePath + File.separator + path;
		}
		else
		{
			//look for special markers, convert to platform specific path
			int i = path.indexOf(File.separator);
			if (i>=0)
			{
				String s = resolveAlias(path.substring(0,i));
				if (s!=null)
					path = s + path.substring(i);
			}
		}

		return path;
	}

	/*
	 * Convert paths to fully qualified ones
	 * dir = path to resolve
	 * file = profile file whose compiled output is appended
	 */
	public String buildPath(String dir, String file)
	{
		String path = "";
		boolean resolved = false;
		if (!dir.isEmpty())
		{
			path = resolvePath(dir);
			resolved = true;
			if (!file.isEmpty())
				path+=File.separator;
		}

		if (!file.isEmpty())
			path+=compiledPath(file);

		// With no directory the compiled path is resolved on its own, so it still gets joined to
		// the base path.
		if (!resolved)
			path = resolvePath(path);

		return path;
	}

	//com = if true, find compiled output for the path
	public String buildPath(String dir, boolean com)
	{
		// True treats the argument as a profile file and returns its compiled output path; false
		// resolves it as a directory.
		return com ? buildPath("",dir) : buildPath(dir,"");
	}
}
