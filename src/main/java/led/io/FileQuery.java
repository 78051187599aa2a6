/*
 * Answers questions about the file system for a running step: it either lists a directory's
 * entries filtered by name suffix or tells whether a path exists. The factory combines each
 * definition with Ext and Compiled defaults and builds a FileQueryStep. generate then resolves
 * Path, Compiled and Operation through the current scope's converter and dispatches on the
 * operation name. LIST yields a wrapped list of wrapped names, EXISTS yields a wrapped Boolean,
 * and any other name is logged as an error and yields a wrapped null.
 */
package led.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.FilePaths;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * This query can inspect data from the file system.
 */
public class FileQuery extends TypeFactory
  {
//--------------------------------------------------------------------
  private DataNode defaults;
//--------------------------------------------------------------------
  public FileQuery()
    {
    try
      {
      // Ext and Compiled take these values when a definition leaves them out. A parse failure here
      // is only logged.
      defaults = DataNode.NodeFactory.fromXmlString( "<Defaults Ext=\"\" Compiled=\"False\"/>" );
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

    dn = definition.withChild( defaults );

    i = new FileQueryStep( this, dn, parent );

    i.init();

    return i;
    }
//====================================================================
  public static class FileQueryStep extends Generator implements Evaluator
    {
    /**
     * Each cache holds the raw attribute object after its first lookup. Resolution against the
     * caller's converter still happens on every call, so scope-dependent values are re-evaluated.
     */
    private Object              pathCache;
    private Object              operationCache;
    private Object              compiledCache;
    private Object              extCache;

    public FileQueryStep( TypeFactory   typeIn
                             ,DataNode      definitionIn
                             ,Context2      parentIn
                       )
      {
      super( typeIn, definitionIn, parentIn );
      }

    public DataNode getPath( ValueConverter convertToUse )
      {
      if (pathCache==null)
        {
        pathCache = getAttrObject( "Path" );
        }

      return resolveSource( this.pathCache, convertToUse );
      }

    @Override
    public ActionResult select( String name )
      {
      return Binding.empty();
      }
    public DataNode getOperation( ValueConverter convertToUse )
      {
      if (operationCache==null)
        {
        operationCache = getAttrObject( "Operation" );
        }

      return resolveSource( this.operationCache, convertToUse );
      }

    public DataNode getCompiled( ValueConverter convertToUse )
      {
      if (compiledCache==null)
        {
        compiledCache = getAttrObject( "Compiled" );
        }

      return resolveSource( this.compiledCache, convertToUse );
      }

    @Override
    public DataNode generate()
      {
      File          fileHandler;
      String        path;
      String        op;
      DataNode      ret;

      // Compiled is passed as a flag into buildPath and takes part in choosing the final path.
      // generate has no catch, so failures while building the path or reading attributes propagate
      // to the caller.
      path        = FilePaths.getInstance().buildPath( getPathName(), isCompiled() );
      fileHandler = new File(path);
      // Upper-casing with Locale.ENGLISH keeps the comparison below independent of the default
      // locale. That way "list" still matches LIST under locales with special casing rules for the
      // letter i.
      op          = getOperationName().toUpperCase( Locale.ENGLISH );

      if ("LIST".equals(op))
        {
        // Ext is read once per listing, not once per entry name.
        String ex = getExtName();
        List<Object> dirListing  = new ArrayList<Object>();

        // File.list() returns null when the path is not a directory or cannot be read, so LIST on
        // such a path gives an empty listing.
        String[] names = fileHandler.list();
        if (names == null)
          {
          names = new String[0];
          }
        for(String s : names)
          {
          // This is a plain, case-sensitive suffix test on the entry name. For example, with Ext
          // ".xml", "a.xml" is kept and "a.XML" is dropped.
          if (s.endsWith(ex))
            {
            // Each kept name is wrapped on its own, so the result is a list of nodes rather than a
            // list of strings.
            dirListing.add(DataNode.wrap(s));
            }
          }

        ret = DataNode.wrap( dirListing );
        }
      else
      if ("EXISTS".equals(op))
        {
        // EXISTS tests the built path directly and is true for a directory as well as a file.
        ret = DataNode.wrap( Boolean.valueOf( fileHandler.exists() ) );
        }
      else
        {
        // The operation name is logged already upper-cased, so a misspelt "lsit" appears as
        // "LSIT".
        ErrorReporter.getReporter().logError("Unknown file query operation: " + op );
        ret = DataNode.wrap( null );
        }

      return ret;
      }
    public DataNode getExt( ValueConverter convertToUse )
      {
      if (extCache==null)
        {
        extCache = getAttrObject( "Ext" );
        }

      return resolveSource( this.extCache, convertToUse );
      }

    public String getPathName()
      {
      return readString( getPath( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Path" );
      }

    public String getOperationName()
      {
      return readString( getOperation( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Operation" );
      }

    public boolean isCompiled()
      {
      return readBoolean( getCompiled( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Compiled" );
      }

    @Override
    public List<Object> children()
      {
      return new ArrayList<Object>();
      }

    public String getExtName()
      {
      return readString( getExt( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Ext" );
      }
    }
  }
