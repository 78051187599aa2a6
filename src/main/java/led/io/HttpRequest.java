/*
 * Builds generator instances that send one HTTP request described by configuration attributes and
 * turn the reply into a data node. Each setting is read through an accessor that caches the
 * attribute object on the instance and resolves it against the current scope's converter on every
 * call. A request builds the URL, method, headers and post body. createBody then chooses between
 * the save-to-file route, taken when AsBinary is set and SavePath is non-empty, and a normal
 * request. On the normal route loadFlags stores the response modes in fields, RequestBody encodes
 * the payload, WebUtils sends it and parseResponse picks the result form. generate blocks until
 * the reply is handled; send does the same through callbacks.
 */
package led.io;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.FilePaths;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.ReadOnlyList;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.http.HttpRequestHandler.Method;
import led.http.HttpResponse;
import led.http.ResponseCallback;
import led.http.WebUtils;
import led.util.Converter;
import led.util.StringSplitter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

/**
 * Factory that pairs each configuration node with a shared defaults node before creating a
 * RequestGenerator.
 */
public class HttpRequest extends TypeFactory {

    private DataNode defaults;

    public HttpRequest() {
        try {
            // Gives a value for every setting the generator reads except Url and Post, mixing the
            // Y/N and True/False spellings for booleans.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults " +
                    "SavePath=\"\" " +
                    "PostContentType=\"Xml\" " +
                    "UseImport=\"Y\" " +
                    "Method=\"POST\" " +
                    "AsJSON=\"N\" " +
                    "WrapXml=\"N\" " +
                    "AsBinary=\"False\" " +
                    "AsXml=\"True\" " +
                    "ForceType=\"N\" " +
                    "AsString=\"False\"/>");
        } catch (ParseException2 e) {
            // If parsing fails, defaults stays null and is still passed to withChild by
            // instantiate.
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode node, Context2 context) {
        // The generator is built over the configuration node with the defaults node attached as
        // its child, not over the raw node.
        final DataNode config = node.withChild(defaults);
        final Instance instance = new RequestGenerator(this, config, context);
        // init runs before the instance is handed back, so the caller always receives an
        // initialised generator.
        instance.init();
        return instance;
    }

    /**
     * Runs the request either synchronously through generate or asynchronously through send, and
     * exposes its HttpHeader children under the name Header.
     */
    public static class RequestGenerator extends ledata.core.Generator implements Evaluator {
        /**
         * Response-mode flags are copied from the attributes by loadFlags and read only by
         * parseResponse, so they must be loaded before a reply is parsed.
         */
        private boolean binaryMode;
        private boolean stringMode;
        private boolean xmlMode;
        private boolean jsonMode;
        private boolean forceMode;
        private boolean importMode;
        private boolean wrapMode;

        /**
         * Attribute objects stay null until their DataNode accessor first runs, and are then
         * reused; one that is still null is looked up again on the next call.
         */
        private Object url;
        private Object method;
        private Object asJson;
        private Object post;
        private Object asXml;
        private Object forceType;
        private Object asBinary;
        private Object wrapXml;
        private Object asString;
        private Object postType;
        private Object useImport;
        private Object savePath;
        /**
         * Built once by headers() from the Header children and reused by buildHeaders, children
         * and select.
         */
        private ReadOnlyList.ValueList<HttpHeader.HttpHeaderStep> headers;

        /**
         * Holds the encoded payload for one request; the fields are filled only by prepare, except
         * text, which createBody sets to the save path.
         */
        private class RequestBody {
            private led.http.HttpRequestHandler.Method method;
            private DataNode data;
            private byte[] bytes;
            private String contentType;
            private String text;

            public RequestBody(DataNode data, led.http.HttpRequestHandler.Method method) {
                super();
                this.data = data;
                this.method = method;
            }

            public byte[] bytes() {
                return this.bytes;
            }

            public String contentType() {
                return this.contentType;
            }

            public String text() {
                return this.text;
            }

            public void setText(String t) {
                this.text = t;
            }

            /**
             * Clears bytes first, so a GET always leaves them null and sends no body. Binary data
             * is sent raw. Anything else is converted to a string and encoded as UTF-8.
             */
            public RequestBody prepare() throws UnsupportedEncodingException {
                this.bytes = null;
                if (led.http.HttpRequestHandler.Method.GET.equals(method)) {
                    this.contentType = "text/plain";
                } else if (DataNode.BinaryNode.isBinary(data)) {
                    this.bytes = DataNode.BinaryNode.asBytes(data);
                    this.contentType = "application/octet-stream";
                } else {
                    // The conversion uses the current scope's converter, with an empty string as
                    // the fallback argument.
                    final String text = getRuntime().getCurrentScope().getConverter().getString(data, "");
                    // With the default PostContentType of Xml this gives "text/xml;
                    // charset=UTF-8".
                    this.contentType = RequestGenerator.this.contentType() + "; charset=UTF-8";
                    this.bytes = text == null ? null : text.getBytes("UTF-8");
                }
                return this;
            }
        }

        public RequestGenerator(TypeFactory factory, DataNode node, Context2 context) {
            super(factory, node, context);
        }

        /**
         * Maps json and xml, in any letter case, to their MIME types; any other value is passed
         * through unchanged, so "text/csv" stays "text/csv".
         */
        private String contentType() {
            String t = postType();
            if (t.equalsIgnoreCase("json"))
                t = "application/json";
            else if (t.equalsIgnoreCase("xml"))
                t = "text/xml";
            return t;
        }

        private String buildUrl() throws UnsupportedEncodingException {
            String str = url();
            // Only the text between the first and second '?' is used as the query, so anything
            // after a second '?' is not included in the result.
            final String[] split = str.split("[?]");
            if (split.length > 1) {
                final StringBuilder result = new StringBuilder(split[0] + "?");
                final String[] nameValuePairs = split[1].split("[&]");
                for (String pair : nameValuePairs) {
                    final String[] split2 = pair.split("[=]", 2);
                    // A pair with no '=' is kept as a bare name; a value keeps any further '='.
                    result.append(URLEncoder.encode(split2[0], "UTF-8"));
                    if (split2.length > 1) {
                        result.append("=").append(URLEncoder.encode(split2[1], "UTF-8"));
                    }
                    result.append("&");
                }
                // The builder always holds at least the '?', so this branch runs and removes the
                // '&' appended after the last pair.
                if (result.length() > 0) {
                    str = result.substring(0, result.length() - 1);
                } else {
                    str = result.toString();
                }
            }
            return str;
        }

        /**
         * Matching is case-sensitive: "get" or any unknown name falls back to POST, the same as
         * the default Method attribute.
         */
        private Method httpMethod() {
            Method method;
            switch (method()) {
                case "GET":
                    method = Method.GET;
                    break;
                case "POST":
                    method = Method.POST;
                    break;
                case "PUT":
                    method = Method.PUT;
                    break;
                case "DELETE":
                    method = Method.DELETE;
                    break;
                default:
                    method = Method.POST;
            }
            return method;
        }

        /**
         * Returns the reply as bytes, a string, JSON or XML, chosen from the mode flags and the
         * reply's content type. It returns null on an error marker, an exception or when no mode
         * applies, and closes the response on every path.
         */
        private DataNode parseResponse(HttpResponse response) {
            try {
                // Treated as the content type and upper-cased so isTextType can match, e.g.
                // "text/html; charset=utf-8" becomes "TEXT/HTML; CHARSET=UTF-8".
                final String contentType = response.getHeaders().toUpperCase(Locale.ENGLISH);
                boolean isText = isTextType(contentType);
                // Without ForceType, binary output applies only to non-text replies and the other
                // three modes only to text replies.
                boolean bytes = binaryMode && !isText;
                boolean text = stringMode && isText;
                boolean xml = xmlMode && isText;
                boolean json = jsonMode && isText;
                if (forceMode) {
                    // ForceType takes the modes as configured, regardless of the response content type
                    bytes = binaryMode;
                    text = stringMode;
                    json = jsonMode;
                    xml = xmlMode;
                    // A forced binary mode marks the reply as non-text, so no string is read even
                    // if text modes are also set.
                    isText = (text || xml || json) && !bytes;
                }
                String result = null;
                // The body is read as a string only when it will be returned as text or is plain
                // text needing neither JSON nor XML parsing.
                if (isText && !json && (!xml || text)) {
                    result = response.getText();
                    // A body starting with this marker fails the current scope with the body as
                    // message, and null is returned instead of a node.
                    if (result.startsWith("<Res><Error")) {
                        getRuntime().getCurrentScope().fail(result);
                        return null;
                    }

                }
                // In XML mode without text mode result is still null at this point, so UseImport
                // hands null to the converter. The result is used only when text is set.
                if (isText && !json && importMode) {
                    result = StringSplitter.importString(result, !text);
                }
                // When several modes are set the order is bytes, then text, then JSON, then XML;
                // with the defaults a text reply is parsed as XML.
                if (bytes) {
                    return DataNode.wrap(response.getBytes());
                }
                if (text) {
                    return DataNode.wrap(result);
                }
                if (json) {
                    return DataNode.NodeFactory.readJson(response.getStream());
                }
                if (xml) {
                    if (wrapMode) {
                        final String text2 = response.getText();
                        // An empty body gives a null node; otherwise the body is wrapped in a Data
                        // element so several top-level elements parse as one document.
                        return text2.length() == 0 ? DataNode.nullNode() : DataNode.NodeFactory.fromXmlString("<Data>" + text2 + "</Data>");
                    }
                    return DataNode.NodeFactory.fromXmlStream(response.getStream());
                }
            } catch (Exception e) {
                ErrorReporter.getReporter().logException(e);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            // Reached when no mode applies, e.g. an image/png reply with the defaults, where
            // neither binary nor any text mode is active.
            return null;
        }

        /**
         * Adapts the caller's DataNode callback: a reply is parsed only if a callback exists, and
         * a null parse result is reported as failure with an empty node.
         */
        private ResponseCallback<HttpResponse> responseCallback(final ResponseCallback<DataNode> callback, final String url) {
            ResponseCallback<HttpResponse> response = new ResponseCallback<HttpResponse>() {

                public void onSuccess(HttpResponse response) {
                    if (callback != null) {
                        ErrorReporter.getReporter().logInfo("RETURNED FROM HttpRequest.url:  " + url);
                        DataNode result = parseResponse(response);
                        ErrorReporter.getReporter().logInfo("finished HttpRequest doGenerate. url:  " + url);
                        if (result == null) {
                            callback.onFailure(DataNode.wrap(null));
                        } else {
                            callback.onSuccess(result);
                        }
                    }
                }

                public void onFailure(HttpResponse response) {
                    if (callback != null) {
                        callback.onFailure(DataNode.wrap(null));
                    }
                }

            };
            return response;
        }

        /**
         * Returns null unless AsBinary is true and SavePath is non-empty; only then is a body
         * prepared, with its text set to the resolved file path for the download call.
         */
        private RequestBody createBody(Method method, DataNode postBody) throws UnsupportedEncodingException {
            RequestBody requestBody = null;
            String path = savePath();
            if (asBinary() && !path.equals("")) {
                path = FilePaths.getInstance().buildPath(path, false);
                requestBody = new RequestBody(postBody, method);
                requestBody = requestBody.prepare();
                requestBody.setText(path);
            }
            return requestBody;

        }

        /**
         * Reports the same empty node for both outcomes, so a save-to-file call tells the caller
         * only whether it succeeded.
         */
        private ResponseCallback<Boolean> booleanCallback(final ResponseCallback<DataNode> callback) {
            return new ResponseCallback<Boolean>() {

                private DataNode result = DataNode.wrap(null);

                public void onSuccess(Boolean value) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                public void onFailure(Boolean value) {
                    if (callback != null) {
                        callback.onFailure(result);
                    }
                }

            };

        }

        /**
         * Prefix match against upper-cased MIME types, so the argument must already be
         * upper-cased; XML, HTML, plain text and JSON types count as text.
         */
        private boolean isTextType(String contentType) {
            return contentType.startsWith("text/xml".toUpperCase(Locale.ENGLISH)) || contentType.startsWith("text/html".toUpperCase(Locale.ENGLISH))
                    || contentType.startsWith("text/plain".toUpperCase(Locale.ENGLISH)) || contentType.startsWith("text/json".toUpperCase(Locale.ENGLISH))
                    || contentType.startsWith("application/xml".toUpperCase(Locale.ENGLISH)) || contentType.startsWith("application/json".toUpperCase(Locale.ENGLISH))
                    || contentType.startsWith("application/rss+xml".toUpperCase(Locale.ENGLISH));
        }

        /**
         * Reads each boolean attribute once and stores it, so parseResponse sees the values loaded
         * before the request was sent.
         */
        private void loadFlags() {
            binaryMode = asBinary();
            stringMode = asString();
            xmlMode = asXml();
            jsonMode = asJson();
            forceMode = forceType();
            importMode = useImport();
            wrapMode = wrapXml();
        }

        /**
         * A later header with the same name replaces the earlier one, because the map keeps one
         * value per name.
         */
        private HashMap<String, String> buildHeaders() {
            final HashMap<String, String> httpHeaders = new HashMap<String, String>();
            for (HttpHeader.HttpHeaderStep headerNode : headers()) {
                httpHeaders.put(headerNode.getHeaderName(), headerNode.getHeaderValue());
            }
            return httpHeaders;
        }

        /**
         * Each DataNode accessor follows this pattern; the matching no-argument accessor converts
         * its result with readString or readBoolean using the scope's converter.
         */
        public DataNode url(ValueConverter converter) {
            if (url == null) {
                url = getAttrObject("Url");
            }
            return resolveSource(url, converter);
        }

        /**
         * Asynchronous form of generate; results and failures reach the caller only through the
         * callback.
         */
        public void send(final ResponseCallback<DataNode> callback) {
            try {
                String url = buildUrl();
                DataNode postBody = postBody();
                Method method = httpMethod();
                HashMap<String, String> headers = buildHeaders();
                RequestBody requestBody = createBody(method, postBody);
                if (requestBody != null) {
                    // Save-to-file route: the reply goes to the path held in requestBody.text(),
                    // and the caller gets an empty node either way.
                    WebUtils.downloadAsync(requestBody.text(), url, requestBody.bytes(), requestBody.contentType(), headers, booleanCallback(callback));
                } else {
                    // Flags are loaded before sending because the response callback parses the
                    // reply later using these fields.
                    loadFlags();
                    requestBody = new RequestBody(postBody, method);
                    requestBody = requestBody.prepare();
                    WebUtils.sendRequestAsync(url, requestBody.bytes(), requestBody.contentType(), method, headers, responseCallback(callback, url));
                }
            } catch (Exception e) {
                ErrorReporter.getReporter().logException(e);
                // An exception while building or sending the request is logged and reported as
                // failure with an empty node.
                callback.onFailure(DataNode.wrap(null));
            }
        }

        @Override
        public ActionResult select(String name) {
            if ("Header".equals(name))
                return new Binding(new ArrayList<Object>(children()), true);
            return Binding.empty();
        }


        public DataNode method(ValueConverter converter) {
            if (method == null) {
                method = getAttrObject("Method");
            }
            return resolveSource(method, converter);
        }


        public DataNode post(ValueConverter converter) {
            if (post == null) {
                post = getAttrObject("Post");
            }
            return resolveSource(post, converter);
        }

        /**
         * Synchronous request. Returns an empty node, never null, for a saved file, an unparsable
         * reply or an exception.
         */
        @Override
        public DataNode generate() {
            DataNode result = null;
            try {
                String url = buildUrl();
                DataNode postBody = postBody();
                Method method = httpMethod();
                HashMap<String, String> headers = buildHeaders();
                RequestBody requestBody = createBody(method, postBody);
                if (requestBody != null) {
                    WebUtils.downloadFile(requestBody.text(), url, requestBody.bytes(), requestBody.contentType(), headers);
                    // The save-to-file route returns no content, only an empty node.
                    result = DataNode.wrap(null);
                } else {
                    loadFlags();
                    requestBody = new RequestBody(postBody, method);
                    requestBody = requestBody.prepare();
                    HttpResponse response = WebUtils.sendRequest(url, requestBody.bytes(), requestBody.contentType(), method, headers);
                    ErrorReporter.getReporter().logInfo("RETURNED FROM HttpRequest.url:  " + url);
                    result = parseResponse(response);
                    ErrorReporter.getReporter().logInfo("finished HttpRequest doGenerate. url:  " + url);
                    if (result == null) {
                        result = DataNode.wrap(null);
                    }
                }
            } catch (Exception e) {
                // Besides logging, the scope is failed with the exception message so the error is
                // visible to the running script.
                getRuntime().getCurrentScope().fail("Failed in doGenerate error: " + e.getLocalizedMessage());
                ErrorReporter.getReporter().logException(e);
                result = DataNode.wrap(null);
            }
            return result;
        }


        public DataNode postType(ValueConverter converter) {
            if (postType == null) {
                postType = getAttrObject("PostContentType");
            }
            return resolveSource(postType, converter);
        }

        public String url() {
            return readString(url(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Url");
        }

        public boolean wrapXml() {
            return readBoolean(wrapXml(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "WrapXml");
        }

        public String method() {
            return readString(method(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Method");
        }

        public boolean useImport() {
            return readBoolean(useImport(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "UseImport");
        }

        /**
         * Instantiates every Header child as an HttpHeader once and caches the read-only list.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public ReadOnlyList.ValueList<HttpHeader.HttpHeaderStep> headers() {
            if (headers == null) {
                ArrayList items = (ArrayList) Converter.toList(instantiateAll("led.io.HttpHeader", "Header"));
                headers = new ReadOnlyList.ValueList<>(items);
            }
            return headers;
        }

        @Override
        public List<Object> children() {
            final ArrayList<Object> result = new ArrayList<Object>();
            for (Context2 c : headers()) {
                result.add(c);
            }
            return result;
        }

        public DataNode wrapXml(ValueConverter converter) {
            if (wrapXml == null) {
                wrapXml = getAttrObject("WrapXml");
            }
            return resolveSource(wrapXml, converter);
        }

        public DataNode useImport(ValueConverter converter) {
            if (useImport == null) {
                useImport = getAttrObject("UseImport");
            }
            return resolveSource(useImport, converter);
        }

        public DataNode savePath(ValueConverter converter) {
            if (savePath == null) {
                savePath = getAttrObject("SavePath");
            }
            return resolveSource(savePath, converter);
        }

        /**
         * Resolved on each call, so the body reflects the scope current at send time.
         */
        public DataNode postBody() {
            return post(getRuntime().getCurrentScope().getConverter());
        }

        public DataNode asString(ValueConverter converter) {
            if (asString == null) {
                asString = getAttrObject("AsString");
            }
            return resolveSource(asString, converter);
        }

        public String postType() {
            return readString(postType(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "PostContentType");
        }

        public DataNode asXml(ValueConverter converter) {
            if (asXml == null) {
                asXml = getAttrObject("AsXml");
            }
            return resolveSource(asXml, converter);
        }

        public DataNode asBinary(ValueConverter converter) {
            if (asBinary == null) {
                asBinary = getAttrObject("AsBinary");
            }
            return resolveSource(asBinary, converter);
        }

        public DataNode asJson(ValueConverter converter) {
            if (asJson == null) {
                asJson = getAttrObject("AsJSON");
            }
            return resolveSource(asJson, converter);
        }

        public DataNode forceType(ValueConverter converter) {
            if (forceType == null) {
                forceType = getAttrObject("ForceType");
            }
            return resolveSource(forceType, converter);
        }

        public String savePath() {
            return readString(savePath(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "SavePath");
        }

        public boolean asString() {
            return readBoolean(asString(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AsString");
        }

        public boolean asXml() {
            return readBoolean(asXml(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AsXml");
        }

        public boolean asBinary() {
            return readBoolean(asBinary(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AsBinary");
        }

        public boolean asJson() {
            return readBoolean(asJson(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "AsJSON");
        }

        public boolean forceType() {
            return readBoolean(forceType(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ForceType");
        }

    }
}
