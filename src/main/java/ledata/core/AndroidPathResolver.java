package ledata.core;

import java.io.File;

public class AndroidPathResolver extends FilePaths
{
	public AndroidPathResolver(String rootPath)
	{
		super(rootPath);
	}

	@Override
	public String buildPath(String base, String relPath)
	{
		String p = super.buildPath(base, relPath);
		// A leading "../" is stripped once, e.g. "../img/a.png" becomes "img/a.png", before the
		// "led/" prefix is added.
		if (p.startsWith(".." + File.separator))
			p = p.substring(3);

		// The root comes from the AndroidRootPath system property, which must end with a
		// separator.
		return System.getProperty("AndroidRootPath") + "led/" + p;
	}

	/**
	 * Makes filepath from specified file name.
	 * @param fileName is the file name.
	 * @param includeSubfolders passes the file name as the relative part when set.
	 * @return the path as string.
	 */
	@Override
	public String buildPath (String fileName, boolean includeSubfolders)
	{
		String path;

		// With subfolders the name is passed as the relative part; without, as the base with an
		// empty relative part.
		if (includeSubfolders)
		{
			path = buildPath("", fileName);
		}
		else
		{
			path = buildPath(fileName, "");
		}

		return path;
	}
}
