/*
 * Runs a file-system action on a path, and deletion is the only action it recognises. The factory
 * combines each definition with a Silent default and builds a FileOperationStep. When execute is
 * called, the step reads its Path, Operation and Silent attributes through the current scope's
 * converter. It checks that the path exists, then dispatches on the operation name. Every outcome,
 * errors included, yields a wrapped null, so callers learn of problems only through the error
 * reporter.
 */
package led.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.FilePaths;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * This operation performs file operations such as delete.
 */
public class FileOperation extends TypeFactory
  {
//--------------------------------------------------------------------
  private DataNode defaults;
//--------------------------------------------------------------------
  public FileOperation()
    {
    try
      {
      // Parsed once per factory and reused for every step it builds. If parsing fails, the
      // exception is only logged.
      defaults = DataNode.NodeFactory.fromXmlString( "<Defaults Silent=\"False\"/>" );
      }
    catch(ParseException2 e1) { ErrorReporter.getReporter().logException(e1); }
    }
//--------------------------------------------------------------------
  @Override
  public Context2 instantiate( final DataNode     definition
                              ,final Context2     parent
                             )
    {
    DataNode      dn;
    Instance      i;

    // Combines the definition with the shared defaults before the step is built, so the step can
    // read Silent even when the definition does not set it.
    dn = definition.withChild( defaults );

    i = new FileOperationStep( this, dn, parent );

    i.init();

    return i;
    }
//====================================================================
  public static class FileOperationStep extends Action implements Producer
    {

    /**
     * These hold raw attribute objects, fetched on first use and kept. Each getter still resolves
     * the cached object against the converter it is given, so only the lookup is cached, not the
     * resolved value.
     */
    private Object              operationCache;
    private Object              pathCache;
    private Object              silentCache;

    public FileOperationStep( TypeFactory   typeIn
                             ,DataNode      definitionIn
                             ,Context2      parentIn
                            )
      {
      super( typeIn, definitionIn, parentIn );
      }

    public String getOperationName()
      {
      return readString( getOperation( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Operation" );
      }

    public DataNode getOperation( ValueConverter convertToUse )
      {
      if (operationCache==null)
        {
        operationCache = getAttrObject( "Operation" );
        }

      return resolveSource( this.operationCache, convertToUse );
      }

    @Override
    public ActionResult select( String name )
      {
      return Binding.empty();
      }

    public DataNode getPath( ValueConverter convertToUse )
      {
      if (pathCache==null)
        {
        pathCache = getAttrObject( "Path" );
        }

      return resolveSource( this.pathCache, convertToUse );
      }
    public DataNode getSilent( ValueConverter convertToUse )
      {
      if (silentCache==null)
        {
        silentCache = getAttrObject( "Silent" );
        }

      return resolveSource( this.silentCache, convertToUse );
      }

    public String getPathName()
      {
      return readString( getPath( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Path" );
      }

    public boolean isSilent()
      {
      return readBoolean( getSilent( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Silent" );
      }

    @Override
    public List<Object> children()
      {
      return new ArrayList<Object>();
      }

    @Override
    protected DataNode execute()
      {
      DataNode    ret;

      try
        {
        // The path is rebuilt from the resolved Path attribute on every execution, so a Path that
        // depends on scope can name a different file each time.
        String path = FilePaths.getInstance().buildPath( getPathName(), "" );
        File filePointer = new File(path);

        // Existence is checked before the operation name is read. With a missing path, even an
        // unknown operation produces only the missing-file message, or nothing when Silent is
        // true.
        if (!filePointer.exists())
          {
          if (!isSilent())
            {
            ErrorReporter.getReporter().logError("File " + path + " is missing");
            }

          ret = DataNode.wrap( null );
          return ret;
          }

        String op = getOperationName();

        // Matching ignores case, so "delete" and "Delete" also select deletion.
        if ("DELETE".equalsIgnoreCase(op))
          {

          // A path that exists but is neither a regular file nor a directory is left untouched and
          // still gives a wrapped null.
          if (filePointer.isFile())
            {
            filePointer.delete();
            }
          else
          if (filePointer.isDirectory())
            {
            Converter.deleteDirectory(filePointer);
            }

          ret = DataNode.wrap( null );
          }
        else
          {
          ErrorReporter.getReporter().logError("Unknown file operation: " + op );
          ret = DataNode.wrap( null );
          }
        }
      catch(Exception ex)
        {
        // Failures in path building, attribute reading or deletion all end here and give the same
        // wrapped null as a normal run.
        ErrorReporter.getReporter().logException(ex);
        ret = DataNode.wrap( null );
        }
      return ret;
      }
    }
  }
