/*
 * Loads a local file into a data node for a running step, as raw bytes, plain text, parsed XML or
 * parsed JSON. The factory combines each definition with defaults and builds a FromFileStep.
 * generate resolves Path and Compiled into a file path, then consults AsBinary, AsString and
 * DataFormat in that order of precedence. XML is parsed from a stream first. If that yields null,
 * the file is re-read as text, optionally passed through the import step, and parsed again.
 * InnerList can then flatten the children one level. Any exception is logged and turns the result
 * into a wrapped null.
 */
package led.io;

import java.io.File;
import java.io.FileInputStream;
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
import ledata.core.Logger2;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Converter;
import led.util.StringSplitter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * The step reads data from a local file.
 * The DataFormat attribute determines how the data is parsed;
 * the data can also be read as binary or as a string.
 */
public class FromFile extends TypeFactory
  {
//--------------------------------------------------------------------
  private DataNode defaults;
//--------------------------------------------------------------------
  public FromFile()
    {
    try
      {
      // Gives the step's attributes a fallback, with xml as the default format. A parse failure
      // here is only logged.
      defaults = DataNode.NodeFactory.fromXmlString( "<Defaults EncryptionKey=\"\" Compressed=\"N\" UseImport=\"No\" InnerList=\"False\" AsBinary=\"False\" AsString=\"False\" Silent=\"No\" Compiled=\"No\" DataFormat=\"xml\"/>" );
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

    i = new FromFileStep( this, dn, parent );

    i.init();

    return i;
    }
//====================================================================
  public static class FromFileStep extends Generator implements Evaluator
    {
    /**
     * These hold raw attribute objects, each fetched on its first use. The getters resolve them
     * again with the converter they are given, so scope-dependent values are re-evaluated per
     * call.
     */
    private Object              pathCache;
    private Object              asStringCache;
    private Object              asBinaryCache;
    private Object              innerListCache;
    private Object              silentCache;
    private Object              useImportCache;
    private Object              compiledCache;
    private Object              dataFormatCache;

    public FromFileStep( TypeFactory   typeIn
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

    public DataNode getAsString( ValueConverter convertToUse )
      {
      if (asStringCache==null)
        {
        asStringCache = getAttrObject( "AsString" );
        }

      return resolveSource( this.asStringCache, convertToUse );
      }

    public DataNode getAsBinary( ValueConverter convertToUse )
      {
      if (asBinaryCache==null)
        {
        asBinaryCache = getAttrObject( "AsBinary" );
        }

      return resolveSource( this.asBinaryCache, convertToUse );
      }

    @Override
    protected DataNode generate()
      {
      String            path;
      DataNode          ret       = null;
      Logger2           logger    = ErrorReporter.getReporter();

      try
        {
        // Compiled takes part in building the path, so the same Path can map to different files
        // depending on that flag.
        path = FilePaths.getInstance().buildPath( getPathName(), isCompiled() );

        logger.logInfo("opening file: " + path);

        File f = new File(path);

        // A missing file yields a wrapped null in every mode. Silent only decides whether the
        // absence is logged as an error.
        if (!f.exists())
          {
          if (!isSilent())
            {
            ErrorReporter.getReporter().logError("File " + path + " is missing");
            }

          ret = DataNode.wrap( null );
          }
        else if ( isAsBinary() )
          {
          // AsBinary is checked before AsString, so a definition that sets both reads bytes and
          // never applies UseImport.
          ret = DataNode.wrap( Converter.readBytes(path) );
          }
        else
        if ( isAsString() )
          {
          String data = StringSplitter.readFile(path);

          if (isUseImport())
          {
          // In string mode the import step is called with false, while the XML fallback below
          // calls it with true.
          data = StringSplitter.importString(data,false);
          }

          // The text becomes a string node directly, rather than going through DataNode.wrap as
          // the other branches do.
          ret = new DataNode.StringNode(data);
          }
        else
          {
          // Format names are compared without regard to case. Any value other than XML or JSON
          // matches neither branch, and the method returns with ret still null rather than a
          // wrapped null.
          String fileFormat = getDataFormatName().toUpperCase( Locale.ENGLISH );

          if ( "XML".equalsIgnoreCase(fileFormat) )
            {
            FileInputStream is = new FileInputStream( path );

            try
              {
              // The finally block closes the stream whether parsing returns a node, returns null
              // or throws.
              ret = DataNode.NodeFactory.fromXmlStream( is );
              }
            finally
              {
              is.close();
              }

            // A null from the stream parser starts a second attempt over the whole file as text.
            // This is the only XML route that applies UseImport.
            if (ret==null)
              {
              if (logger.isEnabled())
                {
                logger.logInfo("new open xml failed.");
                }
              String  data;

              data = StringSplitter.readFile(path);

              if (isUseImport())
                {
                data = StringSplitter.importString(data,true);
                }

              ret = DataNode.NodeFactory.parseXmlString(data, true);
              }

            // If the fallback parse also gives null, ret.children() throws, and the catch below
            // turns that into a null result.
            if (isInnerList())
              {
              //----------------------------------------
              // Flatten list children into a single list.
              //----------------------------------------
              final List<Object>    dnList = new ArrayList<Object>();

              // Example: children [ListNode(a, b), c, ListNode(d)] become [a, b, c, d]. Only one
              // level is flattened, so a list nested inside a ListNode stays a single element.
              for(Object o : ret.children())
              {
              if (o instanceof DataNode.ListNode)
                {
                dnList.addAll(((DataNode)o).children());
                }
              else
                {
                dnList.add(o);
                }
              }

              // Returning here skips the closing "done opening file" log that the other successful
              // routes can write.
              return DataNode.wrap( dnList );
              }
            }
          else
          if ( "JSON".equalsIgnoreCase(fileFormat) )
            {
            FileInputStream is = new FileInputStream( path );

            try
              {
              // JSON has no fallback and ignores UseImport and InnerList. Whatever readJson
              // returns becomes the result.
              ret = DataNode.NodeFactory.readJson(is);
              }
            finally
              {
              is.close();
              }
            }

          if (logger.isEnabled())
            {
            logger.logInfo("done opening file: " + path);
            }
          }

        }
      catch(Exception ex)
        {
        // Failures while reading, parsing or closing the stream all end here. The caller gets a
        // wrapped null and learns the details only through the logger.
        logger.logException(ex);
        ret = DataNode.wrap( null );
        }

      return ret;
      }
    public DataNode getInnerList( ValueConverter convertToUse )
      {
      if (innerListCache==null)
        {
        innerListCache = getAttrObject( "InnerList" );
        }

      return resolveSource( this.innerListCache, convertToUse );
      }

    public String getPathName()
      {
      return readString( getPath( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Path" );
      }
    public DataNode getSilent( ValueConverter convertToUse )
      {
      if (silentCache==null)
        {
        silentCache = getAttrObject( "Silent" );
        }

      return resolveSource( this.silentCache, convertToUse );
      }

    public DataNode getUseImport( ValueConverter convertToUse )
      {
      if (useImportCache==null)
        {
        useImportCache = getAttrObject( "UseImport" );
        }

      return resolveSource( this.useImportCache, convertToUse );
      }

    public boolean isAsString()
      {
      return readBoolean( getAsString( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "AsString" );
      }

    public boolean isAsBinary()
      {
      return readBoolean( getAsBinary( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "AsBinary" );
      }

    @Override
    public List<Object> children()
      {
      return new ArrayList<Object>();
      }

    public DataNode getCompiled( ValueConverter convertToUse )
      {
      if (compiledCache==null)
        {
        compiledCache = getAttrObject( "Compiled" );
        }

      return resolveSource( this.compiledCache, convertToUse );
      }

    public DataNode getDataFormat( ValueConverter convertToUse )
      {
      if (dataFormatCache==null)
        {
        dataFormatCache = getAttrObject( "DataFormat" );
        }

      return resolveSource( this.dataFormatCache, convertToUse );
      }

    public boolean isInnerList()
      {
      return readBoolean( getInnerList( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "InnerList" );
      }

    public boolean isSilent()
      {
      return readBoolean( getSilent( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Silent" );
      }

    public boolean isUseImport()
      {
      return readBoolean( getUseImport( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "UseImport" );
      }

    public boolean isCompiled()
      {
      return readBoolean( getCompiled( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Compiled" );
      }

    public String getDataFormatName()
      {
      return readString( getDataFormat( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "DataFormat" );
      }
    }
  }
