/*
 * Computes one date/time value chosen by the Operation attribute. NOW formats the current time as
 * a string. DAYOFWEEK and HOUR read a calendar field, COMPARE orders two dates, DATEFROMLOCALDATE
 * formats the input date, and DATEWITHOFFSET shifts it by a number of seconds. The factory adds a
 * defaults node to the configuration, builds a DateQueryNode and initialises it. For every
 * operation except NOW, generate first reads TimeZone and LocalDateTime, then takes the input date
 * from LocalDateTime when that is non-empty, else from DateTime. Each attribute getter fetches its
 * raw attribute object once, caches it in a field, and resolves it again on every call with the
 * current scope's converter.
 */
package led.crux;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.DateFormatter;
import ledata.core.ErrorReporter;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.Evaluator;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.parser.ParseException2;

public class DateQuery extends TypeFactory {

    /**
     * Parsed once per factory and shared by every node it instantiates; it stays null if the XML
     * failed to parse.
     */
    private DataNode defaults;

    public DateQuery() {
        try {
            // Defaults are Seconds 0, an empty LocalDateTime and TimeZone, and a DateTime child
            // that is itself a DateQuery with Operation NOW.
            defaults = DataNode.NodeFactory.fromXmlString(
                    "<Defaults Seconds=\"0\" LocalDateTime=\"\" TimeZone=\"\"><DateTime Operation=\"NOW\" t=\"crux.DateQuery\"/></Defaults>");
        } catch (ParseException2 e) {
            // A parse failure is only logged, so construction still succeeds.
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        // The defaults node is added as a child of the data before the node is built, so the same
        // defaults go with every instance.
        data = data.withChild(defaults);
        Instance instance = new DateQueryNode(this, data, parent);
        // The node is initialised before it is handed back to the caller.
        instance.init();
        return instance;
    }

    public static class DateQueryNode extends Generator implements Evaluator {


        /**
         * Each of these fields caches the raw attribute object; null means "not looked up yet", so
         * an attribute that is absent is looked up again on every call.
         */
        private Object seconds;

        private Object timeZone;

        private Object operation;

        private Object localDateTime;

        private Object dateTime;

        private Object otherDateTime;

        public DateQueryNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        /**
         * The attribute object is cached on first use, but resolveSource runs on every call with
         * the converter passed in.
         */
        public DataNode getOperation(ValueConverter valueConverter) {
            if (operation == null) {
                operation = getAttrObject("Operation");
            }
            return resolveSource(operation, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            // No names are selectable on this node; every name gets an empty binding.
            return Binding.empty();
        }

        public DataNode getDateTime(ValueConverter valueConverter) {
            if (dateTime == null) {
                dateTime = getAttrObject("DateTime");
            }
            return resolveSource(dateTime, valueConverter);
        }

        public DataNode getOtherDateTime(ValueConverter valueConverter) {
            if (otherDateTime == null) {
                otherDateTime = getAttrObject("OtherDateTime");
            }
            return resolveSource(otherDateTime, valueConverter);
        }

        @Override
        public DataNode generate() {

            // Upper-casing with Locale.ENGLISH keeps the result independent of the default locale.
            // It also lets the case-sensitive equals checks for DATEFROMLOCALDATE and
            // DATEWITHOFFSET match input written in any case, e.g. "dateWithOffset".
            String operation = getOperationValue().toUpperCase(Locale.ENGLISH);

            DataNode ret;
            // NOW reads no other attribute; it formats the moment of the call with the formatter's
            // default form.
            if ("NOW".equalsIgnoreCase(operation)) {

                java.util.Date now = new Date();

                String s = DateFormatter.getInstance().formatDateTime(now);

                ret = DataNode.wrap(s);

            } else {

                // get the timezone and localDateTime arugments
                String timeZone = getTimeZoneValue();
                String localDateTimeString = getLocalDateTimeValue();

                // get the DateTime arguement
                Date dateTime;
                // With the default empty LocalDateTime the DateTime attribute is used. Otherwise
                // the local string is parsed in the given TimeZone, which may itself be the
                // default empty string.
                if (localDateTimeString.isEmpty()) {
                    dateTime = getDateTimeValue();
                } else {
                    dateTime = DateFormatter.getInstance().parseInTimeZone(localDateTimeString, timeZone);
                }

                if ("DAYOFWEEK".equalsIgnoreCase(operation)) {
                    // The field is read in the given time zone, so the same instant can give
                    // different days or hours for different TimeZone values.
                    int day = DateFormatter.getInstance().getCalendarField(Calendar.DAY_OF_WEEK, dateTime, timeZone);
                    ret = DataNode.wrap(day);
                } else if ("HOUR".equalsIgnoreCase(operation)) {
                    int hour = DateFormatter.getInstance().getCalendarField(Calendar.HOUR_OF_DAY, dateTime, timeZone);
                    ret = DataNode.wrap(hour);
                } else if ("COMPARE".equalsIgnoreCase(operation)) {
                    // get the OtherDateTime argument
                    Date otherDateTime = getOtherDateTimeValue();
                    // Date.compareTo gives a negative number when dateTime is earlier, 0 when both
                    // are equal, and a positive number when dateTime is later.
                    int comparison = dateTime.compareTo(otherDateTime);
                    ret = DataNode.wrap(comparison);
                } else if ("DATEFROMLOCALDATE".equals(operation)) {
                    String s = DateFormatter.getInstance().formatDateTime(dateTime);
                    ret = DataNode.wrap(s);
                } else if ("DATEWITHOFFSET".equals(operation)) {

                    // Seconds may be fractional; the product is truncated toward zero when cast to
                    // long. E.g. 90.5 becomes 90500 ms, and -1.0005 gives -1000.5, which becomes
                    // -1000 ms.
                    long seconds = (long) (1000 * getSecondsValue());
                    long ms = dateTime.getTime();
                    // A negative Seconds value moves the date backwards; the sum is in epoch
                    // milliseconds.
                    long newMs = ms + seconds;
                    Date newDateTime = new Date(newMs);
                    String s = DateFormatter.getInstance().formatDateTime(newDateTime);
                    ret = DataNode.wrap(s);

                } else {
                    // Any unrecognised operation yields a wrapped null rather than an error.
                    ret = DataNode.wrap(null);
                }
            }

            return ret;
        }

        public DataNode getLocalDateTime(ValueConverter valueConverter) {
            if (localDateTime == null) {
                localDateTime = getAttrObject("LocalDateTime");
            }
            return resolveSource(localDateTime, valueConverter);
        }

        public String getOperationValue() {
            // Both the resolve and the read use the converter of whatever scope is current at call
            // time.
            return readString(getOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation");
        }

        public DataNode getTimeZone(ValueConverter valueConverter) {
            if (timeZone == null) {
                timeZone = getAttrObject("TimeZone");
            }
            return resolveSource(timeZone, valueConverter);
        }

        public Date getDateTimeValue() {
            return readDate(getDateTime(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "DateTime");
        }

        public DataNode getSeconds(ValueConverter valueConverter) {
            if (seconds == null) {
                seconds = getAttrObject("Seconds");
            }
            return resolveSource(seconds, valueConverter);
        }

        public Date getOtherDateTimeValue() {
            return readDate(getOtherDateTime(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "OtherDateTime");
        }

        @Override
        public List<Object> children() {

            List<Object> ret = new ArrayList<>();

            return ret;
        }

        public String getLocalDateTimeValue() {
            return readString(getLocalDateTime(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "LocalDateTime");
        }

        public String getTimeZoneValue() {
            return readString(getTimeZone(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TimeZone");
        }

        public double getSecondsValue() {
            return readDouble(getSeconds(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Seconds");
        }
    }
}
