/*
 * Formats the DateTime input as a string, using the Format pattern and the TimeZone through
 * DateFormatter.formatWithPattern. The factory supplies defaults of an empty TimeZone and an
 * AsInput DateTime child; Format has no default. generate gets one converter from the current
 * scope and uses it to turn the DateTime node into a Date. It then reads TimeZone and Format as
 * strings, and those reads fetch the scope's converter again.
 */
package led.crux;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class FormatDate extends TypeFactory {

    /**
     * Parsed once per factory; null after a logged parse failure.
     */
    private DataNode defaults;

    public FormatDate() {
        try {
            defaults = DataNode.NodeFactory
                    .fromXmlString("<Defaults TimeZone=\"\"><DateTime t=\"crux.AsInput\"/></Defaults>");
        } catch (ParseException2 e) {
            ErrorReporter.getReporter().logException(e);
        }
    }

    @Override
    public Context2 instantiate(DataNode data, Context2 parent) {
        data = data.withChild(defaults);
        Instance instance = new FormatDateNode(this, data, parent);
        instance.init();
        return instance;
    }

    public static class FormatDateNode extends Generator implements Evaluator {

        /**
         * Raw attribute objects, each cached on first lookup; null means "not fetched yet".
         */
        private Object format;

        private Object dateTime;

        private Object timeZone;

        public FormatDateNode(TypeFactory factory, DataNode data, Context2 parent) {
            super(factory, data, parent);
        }

        public DataNode getDateTime(ValueConverter valueConverter) {
            if (dateTime == null) {
                dateTime = getAttrObject("DateTime");
            }
            return resolveSource(dateTime, valueConverter);
        }

        @Override
        public ActionResult select(String name) {
            // No names are selectable; every name gets an empty binding.
            return Binding.empty();
        }

        public DataNode getFormat(ValueConverter valueConverter) {
            if (format == null) {
                format = getAttrObject("Format");
            }
            return resolveSource(format, valueConverter);
        }

        public DataNode getTimeZone(ValueConverter valueConverter) {
            if (timeZone == null) {
                timeZone = getAttrObject("TimeZone");
            }
            return resolveSource(timeZone, valueConverter);
        }

        @Override
        public DataNode generate() {

            // This converter is fetched once and used for the DateTime lookup and conversion
            // below.
            ValueConverter c = getRuntime().getCurrentScope().getConverter();

            // get dateTime argument
            DataNode dateTimeNode = getDateTime(c);
            // When the node cannot be converted, the fallback is new Date(0), the epoch at 0 ms.
            // The output then shows the epoch in the chosen zone rather than failing.
            Date dateTime = c.getDate(dateTimeNode, new Date(0));

            // get the timeZone and format argument
            String timeZone = getTimeZoneValue();
            // Format is read like any other string attribute; its default comes only from the
            // data, not from the defaults XML.
            String format = getFormatValue();

            // return the date using format and time zone
            String ret = DateFormatter.getInstance().formatWithPattern(dateTime, format, timeZone);

            return DataNode.wrap(ret);
        }

        public String getFormatValue() {
            return readString(getFormat(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Format");
        }

        public String getTimeZoneValue() {
            return readString(getTimeZone(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "TimeZone");
        }

        @Override
        public List<Object> children() {

            List<Object> ret = new ArrayList<>();

            return ret;
        }
    }
}
