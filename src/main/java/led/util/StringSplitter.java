package led.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers: splitting, files, and the escapes that interpolation decodes (%&lt;% and so on).
 */
public final class StringSplitter
{
	private static final String[][] ESCAPES = {
		{ "%", "%&per;%" }, { "&", "%&amp;%" }, { "<", "%&lt;%" }, { ">", "%&gt;%" }, { "\"", "%&quot;%" } };

	private StringSplitter()
	{
	}

	public static String newline()
	{
		return System.lineSeparator();
	}

	public static String separator()
	{
		return File.separator;
	}

	/** Splits on the character, keeping empty parts at both ends and between. */
	public static String[] split(String s, char sep)
	{
		List<String> parts = new ArrayList<>();
		int start = 0;
		// Empty parts are kept: split(",a,", ',') gives {"", "a", ""}; text without the separator
		// gives itself alone.
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start))
		{
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	public static String readFile(String path) throws IOException
	{
		// Always decoded as UTF-8, whatever the platform default.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static String removeWhitespace(String s)
	{
		// \s here matches only space, tab, newline, vertical tab, form feed and carriage return.
		return s.replaceAll("\\s", "");
	}

	/**
	 * Escapes text for use as LED text, so that interpolation gives it back unchanged: '%' always,
	 * and unless the text is markup to keep, also '&amp;', '&lt;', '&gt;' and '"'.
	 */
	public static String importString(String s, boolean keepMarkup)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			String escape = null;
			// With keepMarkup only the first table entry, '%', is checked.
			for (int i = 0; i < (keepMarkup ? 1 : ESCAPES.length); i++)
				if (ESCAPES[i][0].charAt(0) == c)
					escape = ESCAPES[i][1];
			if (escape == null)
				sb.append(c);
			else
				sb.append(escape);
		}
		return sb.toString();
	}

	/** Turns the escapes of importString back into their characters. */
	public static String exportString(String s)
	{
		if (s == null)
			return null;
		s = s.replace("%&37;%", "%");
		for (String[] escape : ESCAPES)
			s = s.replace(escape[1], escape[0]);
		return s;
	}

	public static String sha1(String s) throws Exception
	{
		// Two lowercase hex digits a byte, so the result is always 40 characters.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
