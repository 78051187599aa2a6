/*
 * Template action type for log settings. The constructor parses one Defaults node, and instantiate
 * appends it as a child of each action node before building an Instance. When executed, an
 * Instance reads its Operation attribute and, matching case-insensitively, calls one of four
 * LogManager entry points with the resolved LocationId, UserKey and flag values. An unrecognised
 * operation does nothing, and execution always returns the null node.
 */
package led.template.debug;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.parser.ParseException2;
import led.util.Bindings;

public class LogOperation extends TypeFactory {

    private static final String TAG = LogOperation.class.getSimpleName();
    /**
     * Parsed once per factory and shared by all its instances; it stays null if parsing fails.
     */
    private DataNode defaults;

    public LogOperation()
    {

        try {
            // Supplies values for attributes an action node leaves out: LastLoadSuccessful is Y,
            // both log switches are N, and the user key and location id are empty.
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults LastLoadSuccessful=\"Y\" EnableUserLogs=\"N\" EnableLocationLogs=\"N\" UserKey=\"\" LocationId=\"\"></Defaults>");
        } catch (ParseException2 e) {
          ErrorReporter.getReporter().logException(e) ;
        }
    }


    @Override
    public Context2 instantiate(DataNode node, Context2 parentContext) {
        // Each instance is built from the node with the Defaults element appended, not from the
        // bare node.
        DataNode augmentedNode =  node.withChild(defaults) ;
        ledata.core.Instance instance = new Instance(this, augmentedNode, parentContext);
        // init() must run before the instance is returned and used.
        instance.init();
        return instance;
    }

    /**
     * Each attribute object is looked up on first access and cached in its field. It is then
     * resolved again on every getter call with the current scope's converter, so values can change
     * between calls.
     */
    public static class Instance extends Action implements Producer {
        /**
         * Null until the matching option method first runs.
         */
        private Object enableUserLogsField;
        private Object operationField;

        public Instance(TypeFactory templet, DataNode node, Context2 parentContext) {
            super(templet, node, parentContext);
        }

        private Object enableLocationLogsField;
        private Object lastLoadSuccessfulField;
        private Object locationIdField;
        private Object userKeyField;


        /**
         * Resolves the cached EnableLocationLogs attribute, then reads it as a string with the
         * same scope converter.
         */
        public String getEnableLocationLogs()  {
            return readString(enableLocationLogsOption (getRuntime().getCurrentScope().getConverter())
                    ,getRuntime().getCurrentScope().getConverter(), "EnableLocationLogs") ;
        }

        public DataNode enableLocationLogsOption(ValueConverter converter)
        {
            if ( enableLocationLogsField == null)
                enableLocationLogsField = getAttrObject("EnableLocationLogs");

            return resolveSource(enableLocationLogsField
                    ,converter) ;
        }
        public String getLastLoadSuccessful()  {
            return readString(lastLoadSuccessfulOption (getRuntime().getCurrentScope().getConverter())
                    ,getRuntime().getCurrentScope().getConverter(), "LastLoadSuccessful") ;
        }

        /**
         * Same lazy caching as the other option methods; only the attribute name differs.
         */
        public DataNode lastLoadSuccessfulOption(ValueConverter converter)
        {
            if ( lastLoadSuccessfulField == null)
                lastLoadSuccessfulField = getAttrObject("LastLoadSuccessful");


            return resolveSource(lastLoadSuccessfulField

                    ,converter) ;
        }
        public String getLocationId()  {
            return readString(locationIdOption (getRuntime().getCurrentScope().getConverter())
                    ,getRuntime().getCurrentScope().getConverter(), "LocationId") ;
        }

        public DataNode locationIdOption(ValueConverter converter)
        {
            if ( locationIdField == null)
                locationIdField = getAttrObject("LocationId");


            return resolveSource(locationIdField

                    ,converter) ;
        }



        public String getUserKey()  {
            return readString(userKeyOption (getRuntime().getCurrentScope().getConverter())
                    ,getRuntime().getCurrentScope().getConverter(), "UserKey") ;
        }

        public DataNode userKeyOption(ValueConverter converter)
        {
            if ( userKeyField == null)
                userKeyField = getAttrObject("UserKey");


            return resolveSource(userKeyField

                    ,converter) ;
        }



        public String getEnableUserLogs()  {
            return readString(enableUserLogsOption (getRuntime().getCurrentScope().getConverter())
                    ,getRuntime().getCurrentScope().getConverter(), "EnableUserLogs") ;
        }

        public DataNode enableUserLogsOption(ValueConverter converter)
        {
            if ( enableUserLogsField == null)
                enableUserLogsField = getAttrObject("EnableUserLogs");

            return resolveSource(enableUserLogsField
                    ,converter) ;
        }


        public String getOperation()  {
            return readString(operationOption (getRuntime().getCurrentScope().getConverter())
                    ,getRuntime().getCurrentScope().getConverter(), "Operation") ;
        }

        public DataNode operationOption(ValueConverter converter)
        {
            if ( operationField == null)
                operationField = getAttrObject("Operation");

            return resolveSource(operationField
                    ,converter) ;
        }

        /**
         * This action has no child actions.
         */
        @Override
        public List<Object> children() {
            return new ArrayList<Object>() ;
        }


        @Override
        public Bindings.ActionResult select(String name) {
            // The action exposes no named bindings to lookups.
            return Bindings.Binding.empty();
        }

        @Override
        public DataNode execute() {
            // Operation is not in Defaults, so the node must supply it; a null value would fail at
            // the first equalsIgnoreCase below.
            String computeOperation  =  getOperation();
            AppLogger.getInstance().info(TAG, "LogOperation doAct operation: " + computeOperation + " computeUserKey" + getUserKey()) ;

            if (computeOperation.equalsIgnoreCase("EnableLocationLogs")) {
                AppLogger.getInstance().info(TAG, "LogOperation EnableLocationLogs  computeEnableLocationLogs " + ValueConverter.toBoolean(getEnableLocationLogs(), false)
                        + "; computeLocationId: " + getLocationId());
                 // toBoolean defaults to false here, so a missing or unparseable flag turns
                 // location logs off.
                 LogManager.getInstance().setUserInfoAndLocationLogs(getLocationId(),getUserKey(), ValueConverter.toBoolean(getEnableLocationLogs(), false));
            }else
            if (computeOperation.equalsIgnoreCase("EnableUserLogs")) {
                AppLogger.getInstance().info(TAG, "LogOperation EnableUserLogs computeEnableUserLogs " + ValueConverter.toBoolean(getEnableUserLogs(), false)
                        + "; computeLocationId: " + getLocationId() + "; computeUserKey: " + getUserKey());
                LogManager.getInstance().setUserInfoAndUserLogs(getLocationId(),getUserKey(), ValueConverter.toBoolean(getEnableUserLogs(), false));
            }else
            if (computeOperation.equalsIgnoreCase("EnableLastLoadSuccessfulLogs")) {
                AppLogger.getInstance().info(TAG, "LogOperation EnableLogsLoadFailed computeLastLoadSuccessful " + ValueConverter.toBoolean(getLastLoadSuccessful(), true)
                         + "; computeLocationId: " + getLocationId()) ;

               // The default is true, so only an explicit false value counts as a failed load. In
               // recordLoadFailure, the failure count rises by one up to 3, and a failure at 3
               // uploads the log. For example, a stored count of 2 plus a failure gives 3, and the
               // next failure starts the upload. The first call ever only marks that user info
               // exists.
               LogManager.getInstance().recordLoadFailure(getLocationId(), getUserKey(),ValueConverter.toBoolean(getLastLoadSuccessful(),true));
            }else
            if (computeOperation.equalsIgnoreCase("UploadLogFile")) {

                // Stores the ids before uploading, because the upload names the file from the
                // stored location id and user key. The upload finishes asynchronously, after the
                // log line below.
                LogManager.getInstance().setUserInfoAndUpload(getLocationId(),getUserKey());
                AppLogger.getInstance().info(TAG, "LogOperation UploadLogFile computeLocationId: " + getLocationId() + " computeUserKey: " + getUserKey()) ;
            }


            // Returns the null node for every operation, including unrecognised ones.
            return DataNode.NullNode.nullNode();
        }
       }
}
