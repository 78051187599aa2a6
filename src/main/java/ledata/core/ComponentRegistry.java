/*
 * Maps type names to factories and turns definition nodes into live instances. A definition
 * carries one of three things: a type attribute t, resolved through registered by-example
 * components or reflectively loaded classes; a name n that refers to an existing child; or a file
 * attribute that loads another definition file. A process-wide singleton holds the factory and
 * component maps. The load methods record each loaded path, so a file is registered only once.
 */
package ledata.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import led.util.Converter;
import led.util.TextFiles;
import led.xml.DataSource2;
import led.parser.ParseException2;
import led.xml.XmlElement;

public class ComponentRegistry
{
	private static ComponentRegistry instance = null;
	private static final Object lock = new Object();
	private Map<String, TypeFactory> factories = new HashMap<>();
	private Map<String, LedPTByExampleGC> gcByName = new HashMap<>(); //component by name

	/**
	 * Reflectively created factories take precedence over registered by-example components with
	 * the same key.
	 */
	private TypeFactory lookupType(String typeName)
	{
		TypeFactory factory = factories.get(typeName);
		if (factory == null)
		{
			factory = gcByName.get(typeName);
		}
		return factory;
	}

	/**
	 * Double-checked lazy creation guarded by lock.
	 */
	public static ComponentRegistry getInstance()
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
				{
					instance = new ComponentRegistry();
				}
			}
		}
		return instance;
	}

	protected ComponentRegistry()
	{

	}

	private TypeFactory createType(String type)
	{
		TypeFactory factory = lookupType(type);
		if (factory == null)
		{
			try
			{
				// The type string is treated as a class name and constructed with no arguments.
				// Successes are cached so later lookups skip reflection; failures are logged and
				// retried on the next call.
				factory = (TypeFactory) Converter.newInstance(getClass().getClassLoader(), type, new Object[0]);
				factories.put(type, factory);
			}
			catch (Exception ex)
			{
				ErrorReporter.getReporter().logException(ex);
				factory = null;
			}
		}
		return factory;
	}

	private HashMap<String, String> loadedFiles = new HashMap<>();

	/**
	 * Registration and lookup both use this prefix, so a definition with t=Button is looked up as
	 * led.Button.
	 */
	private String qualify(String value)
	{
		return "led." + value;
	}

	public Context2 loadFromStream(InputStream stream,Context2 parent)
	{
		DataNode data = DataNode.NodeFactory.fromXmlStream(stream);
		return createFromDefinition(data, parent);
	}

	public Context2 createByName(String typeName, DataNode data, Context2 parent)
	{
		Context2 result;
		TypeFactory factory = createType(typeName);
		// A named reference wins: the child is found on the parent even when the type is unknown,
		// and no new instance is built.
		String name = data.stringOf("n");
		if (name != null)
			result = parent.findChild(name,true);
		else if(factory == null)
		{
			ErrorReporter.getReporter().logError("Could not find type: " + typeName);
			result = null;
		}
		else
			result = instantiateAndWrap(factory,data,parent);

		return result;
	}

	public Context2 loadFromFile(String file,Context2 parent) throws IOException
	{
		DataNode data;
		FileInputStream stream =new FileInputStream(file);

		try
		{
			data = DataNode.NodeFactory.fromXmlStream(stream);
		}
		finally
		{
			// Closed before the instance is built, even when parsing throws.
			stream.close();
		}

		return createFromDefinition(data,parent);
	}

	public Context2 createFromDefinition(DataNode definition,Context2 parent)
	{
		Context2 result = null;
		String gcName = definition.stringOf("t");
		if (gcName == null)
		{
			String refName = definition.stringOf("n");
			if (refName != null) //reference to a named profile object
				result = parent.findChild(refName,true);
			else
			{
				String fileName = definition.stringOf("file");
				if (fileName != null)
				{
					try
					{
						fileName = FilePaths.getInstance().buildPath(fileName,"");
						result = loadFromFile(fileName,parent);
					}
					catch(Exception ex)
					{
						ErrorReporter.getReporter().logError("Failed to load profile form file: " + fileName);
						ErrorReporter.getReporter().logException(ex);
					}
				}
				else
					ErrorReporter.getReporter().logError("Could not find GC type attribute" + '\n' + definition.toString());
			}
		}
		else
			result = createByName(qualify(gcName), definition, parent);

		return result;
	}

	/**
	 * The s attribute controls logging. If s contains data, the definition is logged, and if s is
	 * exactly data the bare instance is returned. Otherwise the instance is wrapped in a
	 * TracedSource; its label is smsg (or empty) only when s contains pnr, and its trace flag is
	 * set when s contains debug. For example, with s=data,pnr the definition is logged and each
	 * result is logged with the smsg prefix.
	 */
	public Context2 instantiateAndWrap(TypeFactory factory, DataNode data, Context2 parent)
	{
		Context2 result = factory.instantiate(data,parent);
		String send = data.stringOf("s");
		if(send!=null)
		{
			String msg=null;
			if(send.contains("data"))
			{
				ErrorReporter.getReporter().logInfo(data.toString());
				if(send.equals("data"))
					return result;
			}

			if(send.contains("pnr"))
			{
				msg = data.stringOf("smsg");
				if(msg==null)
					msg = "";
			}
			result = new TracedSource(result,msg,send.contains("debug"));
		}
		return result;
	}

	public synchronized void registerAll(Iterable<DataNode> definitions)
	{
		for (DataNode definition : definitions)
			register(new LedPTByExampleGC(definition));
	}

	public synchronized void loadFile(String file,boolean appendFile) throws IOException,ParseException2
	{
		loadDefinitions(file,appendFile,new FileInputStream(new File(file)));
	}

	public synchronized void loadDefinitions(String file,boolean appendFile,InputStream stream) throws IOException,ParseException2
	{
		// The path is the dedupe key, so loading the same file twice registers nothing the second
		// time.
		if (loadedFiles.containsKey(file))
			return;
		loadedFiles.put(file, file);
		DataSource2 source;
		// Names containing .led are parsed from the stream; anything else is reread as text from
		// the file path itself.
		if(file.contains(".led"))
			source = new DataSource2(stream);
		else
		{
			String data = TextFiles.read(new File(file),file);
			source = new DataSource2(data);
		}
		XmlElement root = source.getRoot();
		ArrayList<DataNode> nodes = new ArrayList<>();
		for (int i = 0; i < root.childCount(); ++i)
			nodes.add(DataNode.wrap(root.getChildAt(i)));
		registerAll(nodes);
	}

	/**
	 * A duplicate name is reported, but the newer component replaces the older one.
	 */
	public synchronized void register(LedPTByExampleGC gcodePtbe)
	{
		String name = qualify(gcodePtbe.getName());
		LedPTByExampleGC ptbe = gcByName.get(name);
		if (ptbe != null)
			ErrorReporter.getReporter().logInfo("PTBE already exists: " + name);
		gcByName.put(name, gcodePtbe);
	}

}
