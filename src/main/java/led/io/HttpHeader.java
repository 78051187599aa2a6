/*
 * Holds one HTTP header as a step whose Name and Value attributes are resolved on request through
 * the current scope's converter. Unlike the file steps, the factory passes the definition through
 * unchanged, so no defaults are added to it.
 */
package led.io;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * This step holds a name/value pair for an HTTP header.
 */
public class HttpHeader extends TypeFactory
  {
//--------------------------------------------------------------------
  @Override
  public Context2 instantiate( final DataNode     definition
                              ,final Context2     parent
                             )
    {
    Instance      i;

    i = new HttpHeaderStep( this, definition, parent );

    i.init();

    return i;
    }
//====================================================================
  public static class HttpHeaderStep extends Instance
    {
    /**
     * These hold the raw Name and Value attribute objects, cached after their first lookup.
     * getHeaderName and getHeaderValue re-resolve them on each call, so a scope-dependent value
     * can differ between calls.
     */
    private Object              nameCache;
    private Object              valueCache;

    public HttpHeaderStep( TypeFactory   typeIn
                          ,DataNode      definitionIn
                          ,Context2      parentIn
                         )
      {
      super( typeIn, definitionIn, parentIn );
      }

    public String getHeaderName()
      {
      return readString( getName( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Name" );
      }

    public DataNode getName( ValueConverter convertToUse )
      {
      if (nameCache==null)
        {
        nameCache = getAttrObject( "Name" );
        }

      return resolveSource( this.nameCache, convertToUse );
      }

    @Override
    public ActionResult select( String name )
      {
      return Binding.empty();
      }

    public DataNode getValue( ValueConverter convertToUse )
      {
      if (valueCache==null)
        {
        valueCache = getAttrObject( "Value" );
        }

      return resolveSource( this.valueCache, convertToUse );
      }

    public String getHeaderValue()
      {
      return readString( getValue( getRuntime().getCurrentScope().getConverter() ), getRuntime().getCurrentScope().getConverter(), "Value" );
      }

    @Override
    public List<Object> children()
      {
      // The step reports no children, and select binds no names, so it exposes nothing beyond its
      // two attribute values.
      return new ArrayList<Object>();
      }
    }
  }
