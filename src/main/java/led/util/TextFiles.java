package led.util;

import java.io.File;
import java.io.IOException;

/**
 * Reads whole text files.
 */
public final class TextFiles
{
	private TextFiles()
	{
	}

	/** The file's text; name is the file's name as given by the caller. */
	public static String read(File file, String name) throws IOException
	{
		// Read as UTF-8 through StringSplitter.readFile.
		return StringSplitter.readFile(file.getPath());
	}
}
