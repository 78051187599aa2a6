/*
 * Applies a configurable string transformation. The factory attaches a parsed defaults node to
 * each definition. Each StringOperation reads its Source text, applies the operation named by
 * Operation, and wraps the result. Attribute objects are fetched lazily, cached in fields, and
 * resolved again against the current scope's converter on every read. Failures are reported to the
 * current scope and logged, and the result is then a wrapped null.
 */
package led.str;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.parser.ParseException2;
import led.util.Bindings;
import led.util.StringSplitter;

public class Operate extends TypeFactory
{
    /**
     * Parsed once per factory and attached to every definition in instantiate. It carries By,
     * FromIndex and Length values and a Source element. If the markup fails to parse, the error is
     * only logged and this stays null.
     */
    private DataNode _defaults;

    public Operate()
    {
        try
        {
            _defaults = DataNode.NodeFactory.fromXmlString("<Defaults By=\",\" FromIndex=\"0\" Length=\"1\"><Source t=\"crux.AsInput\"/></Defaults>");
        }
        catch(ParseException2 ex)
        {
            ErrorReporter.getReporter().logException(ex);
        }
    }

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent)
    {
        // withChild yields the definition with the defaults added as a child, and the instance is
        // built from that expanded node, not the raw definition.
        DataNode expanded = definition.withChild(_defaults);
        StringOperation provider = new StringOperation(this, expanded, parent);
        provider.init();

        return provider;
    }

    public static class StringOperation extends Generator implements Evaluator
    {
        /**
         * Each field caches the raw attribute object from getAttrObject. It stays null until first
         * requested and is fetched again later if the lookup returned null.
         */
        private Object _source;
        private Object _operation;
        private Object _from;
        private Object _to;
        private Object _by;
        private Object _fromIndex;
        private Object _length;

        public StringOperation(TypeFactory provider, DataNode definition, Context2 parent)
        {
            super(provider, definition, parent);
        }

        public DataNode getSource(ValueConverter converter)
        {
            if(_source == null) { _source = getAttrObject("Source"); }
            return resolveSource( _source, converter );
        }

        @Override
        public Bindings.ActionResult select(String key)
        {
            return Bindings.Binding.empty();
        }

        public DataNode getOperation(ValueConverter converter)
        {
            if(_operation == null) { _operation = getAttrObject("Operation"); }
            return resolveSource( _operation, converter );
        }

        public DataNode getFrom(ValueConverter converter)
        {
            if(_from == null) { _from = getAttrObject("From"); }
            return resolveSource( _from, converter );
        }

        @Override
        public DataNode generate()
        {
            // Upper-casing with a fixed English locale keeps the case labels matching whatever the
            // default locale is, so "trim" and "Trim" both select TRIM.
            String op = getOperation().toUpperCase(Locale.ENGLISH);

            String v = getSource(getRuntime().getCurrentScope().getConverter()).string();
            // A null source returns a null node before the operation name is checked, so even an
            // unknown name raises no failure then.
            if(v == null)
            {
                return DataNode.nullNode();
            }

            switch(op)
            {
                case "LOWERCASE": v = v.toLowerCase(); break;
                case "UPPERCASE": v = v.toUpperCase(); break;
                case "TRIM": v = v.trim(); break;
                case "IMPORTSTRING": v = StringSplitter.importString(v, false); break;
                case "EXPORTSTRING": v = StringSplitter.exportString(v); break;
                case "ESCAPE": break;
                case "UNESCAPE": break;
                // String.replace is literal, not a regular expression: From "a" and To "o" turn
                // "banana" into "bonono".
                case "REPLACE": v = v.replace(getFrom(), getTo()); break;
				case "URLESCAPE":
					try
					{
						// The multi-argument URI constructor percent-encodes characters not legal
						// in a query, so "a b" comes out as "a%20b". The +8 below skips the seven
						// characters of "/index/" and the "?" after them.
						URI uri = new URI("http", null, "www.abc.com", 80, "/index/", v, null);
						String uriString = uri.toString();
						// keep only the encoded query, after "/index/?"
						v = uriString.substring(uriString.indexOf("/index/")+8);
					}
					catch(Exception ex)
					{
						getRuntime().getCurrentScope().fail("Failed to encode URL");
						ErrorReporter.getReporter().logException(ex);
						return DataNode.wrap(null);
					}
					break;
                case "SPLIT":
                    // String.split treats By as a regular expression and drops trailing empty
                    // strings, so with a comma "a,b,," gives ["a","b"]. The list of wrapped parts
                    // is returned directly, bypassing the single-string wrap at the end.
                    String[] parts = v.split(getBy());
                    List list = new ArrayList();
                    for(String p : parts)
                    {
                        list.add(DataNode.wrap(p));
                    }
                    return DataNode.wrap(list);
                case "SUBSTRING":
                    int i0 = getFromIndex();
                    // The end index is start plus length: FromIndex 1 and Length 3 on "hello" give
                    // "ell". An end past the string throws, and the catch turns that into a scope
                    // failure and a null result.
                    int i1 = i0 + getLength();
                    try
                    {
                        v = v.substring(i0, i1);
                    }
                    catch(Exception ex)
                    {
                        getRuntime().getCurrentScope().fail("Failed compute substring [" + i0 + "," + i1 + "] for string: " + v);
                        ErrorReporter.getReporter().logException(ex);
                        return DataNode.wrap(null);
                    }
                    break;
                case "SHA1":
                    try
                    {
                        v = StringSplitter.sha1(v);
                    }
                    catch(Exception ex)
                    {
                        getRuntime().getCurrentScope().fail("Failed to computer hash");
                        ErrorReporter.getReporter().logException(ex);
                        return DataNode.wrap(null);
                    }
                    break;
				case "ENCODE":
					try
					{
						// URLEncoder turns spaces into '+' and percent-encodes other characters
						// from their bytes in the named charset. An unsupported charset throws and
						// is handled below.
						v = URLEncoder.encode(v, "cp1255");
					}
					catch (Exception ex)
					{
						getRuntime().getCurrentScope().fail("Failed to encode string");
						ErrorReporter.getReporter().logException(ex);
						return DataNode.wrap(null);
					}
					break;
                default:
                    // An unrecognized name fails the scope but still falls through to return a
                    // wrapped null rather than throwing.
                    getRuntime().getCurrentScope().fail("Unknown string operation: " + op);
                    v = null;
            }

            return DataNode.wrap(v);
        }

        public DataNode getTo(ValueConverter converter)
        {
            if(_to == null) { _to = getAttrObject("To"); }
            return resolveSource( _to, converter );
        }

        /**
         * These no-argument overloads resolve with the current scope's converter and coerce
         * through readString or readInt, passing the attribute name along.
         */
        public String getOperation()
        {
            return readString(getOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
        }

        public DataNode getBy(ValueConverter converter)
        {
            if(_by == null) { _by = getAttrObject("By"); }
            return resolveSource( _by, converter );
        }

        public String getFrom()
        {
            return readString(getFrom(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "From");
        }

        public DataNode getFromIndex(ValueConverter converter)
        {
            if(_fromIndex == null) { _fromIndex = getAttrObject("FromIndex"); }
            return resolveSource( _fromIndex, converter );
        }

        public String getTo()
        {
            return readString(getTo(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "To");
        }

        @Override
        public List<Object> children()
        {
            return new ArrayList<Object>();
        }

        public DataNode getLength(ValueConverter converter)
        {
            if(_length == null) { _length = getAttrObject("Length"); }
            return resolveSource( _length, converter );
        }

        public String getBy()
        {
            return readString(getBy(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "By");
        }

        public int getFromIndex()
        {
            return readInt(getFromIndex(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "FromIndex");
        }

        public int getLength()
        {
            return readInt(getLength(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Length");
        }
    }
}
