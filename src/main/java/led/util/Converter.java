package led.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ledata.core.DataNode;

/**
 * Static conversions and file helpers shared by the runtime.
 */
public final class Converter
{
	private Converter()
	{
	}

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object o)
	{
		// Unchecked: a wrong type fails only where the caller uses the result, with
		// ClassCastException.
		return (T) o;
	}

	/** An ArrayList of the items: the argument itself when it is one, else a copy. */
	@SuppressWarnings("unchecked")
	public static <T> T toList(Object listLike)
	{
		// An ArrayList is returned as is, so changes to the result reach the caller's list;
		// anything else must be a Collection or the cast fails.
		if (listLike instanceof ArrayList)
			return (T) listLike;
		return (T) new ArrayList<Object>((Collection<?>) listLike);
	}

	/** Class name and message, for scope failures. */
	public static String describe(Throwable t)
	{
		// A null message shows as "null", e.g. "java.io.IOException: null".
		return t.getClass().getName() + ": " + t.getMessage();
	}

	/** Adds all of a collection, or the one item. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void append(List target, Object itemOrCollection)
	{
		// A collection is spread into the target; any other item, null included, is added as one
		// element.
		if (itemOrCollection instanceof Collection)
			target.addAll((Collection) itemOrCollection);
		else
			target.add(itemOrCollection);
	}

	public static <T> ArrayList<T> listOf(Object item)
	{
		ArrayList<T> result = new ArrayList<>(1);
		result.add(Converter.<T>cast(item));
		return result;
	}

	/** "{name}.rest" and "{name}rest" give {"name", "rest"}; "{name}" gives {"name"}. */
	public static String[] split(String ref)
	{
		// The ref must start with '{' and contain '}', or substring throws. Only one dot is
		// dropped: "{a}.b.c" gives {"a", "b.c"}.
		int end = ref.indexOf('}');
		String name = ref.substring(1, end);
		String rest = ref.substring(end + 1);
		if (rest.isEmpty())
			return new String[] { name };
		return new String[] { name, rest.startsWith(".") ? rest.substring(1) : rest };
	}

	/** A DataNode's plain value; anything else as it is. */
	public static Object unwrap(Object o)
	{
		return o instanceof DataNode ? ((DataNode) o).value() : o;
	}

	public static void prepareFile(String filename)
	{
		// Made absolute first, so a bare file name still gets the working directory as its parent.
		// mkdirs reports an existing directory as false, and that result is not checked.
		File parent = new File(filename).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	public static void ensureDirectory(String dir)
	{
		new File(dir).mkdirs();
	}

	public static void deleteDirectory(File dir)
	{
		// listFiles gives null for a plain file, which is then deleted directly. Children go first
		// because only an empty directory can be deleted.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				deleteDirectory(f);
		dir.delete();
	}

	public static byte[] readBytes(String path) throws IOException
	{
		return Files.readAllBytes(new File(path).toPath());
	}

	public static void writeBytes(String path, byte[] data) throws IOException
	{
		prepareFile(path);
		// Parent directories are created first; Files.write then creates the file or truncates an
		// existing one.
		Files.write(new File(path).toPath(), data);
	}

	public static void writeText(String path, String text) throws IOException
	{
		writeBytes(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** True when running as the Android app: on Android's runtime, or once the app has set its root path. */
	public static boolean isAndroid()
	{
		return "Dalvik".equals(System.getProperty("java.vm.name")) || System.getProperty("AndroidRootPath") != null;
	}

	public static boolean isServer()
	{
		return !isAndroid();
	}

	public static boolean isHeadless()
	{
		// True only when the property is "true", case ignored; an unset property gives false.
		return Boolean.getBoolean("java.awt.headless");
	}

	/** Off Android the runtime reports through java.util.logging. */
	public static boolean useLoggingReporter()
	{
		return !isAndroid();
	}

	/** Loads the class and calls the constructor that takes the arguments. */
	public static Object newInstance(ClassLoader loader, String className, Object[] args) throws Exception
	{
		// true runs the class's static initialisers as it loads.
		Class<?> type = Class.forName(className, true, loader);
		// The first public constructor with the same number of parameters is used; parameter types
		// are not compared, so a type mismatch surfaces from newInstance as
		// IllegalArgumentException.
		for (Constructor<?> constructor : type.getConstructors())
			if (constructor.getParameterTypes().length == args.length)
				return constructor.newInstance(args);
		throw new NoSuchMethodException(className + " has no constructor for " + args.length + " arguments");
	}
}
