/*
 * Fills a code template for a profile type in either Java or Objective-C, chosen by the Language
 * attribute. generate parses the Template attribute as XML and scans the OriginalSource text for
 * AddImport and AddImplementsInterfaces marker lines. It then builds a TEMP element from the
 * ProfileType holding package and class names, base type, interfaces, escaped defaults, one Field
 * child per field and de-duplicated imports. TemplateTransformer applies the template to that
 * element; the output text has its placeholders reversed, and blocks between specific-code markers
 * in OriginalSource replace the matching generated blocks. Attribute references are cached in
 * fields, while their values are resolved on each call through the current scope's converter.
 */
package led.emit;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.util.StringSplitter;
import led.xml.DataSource2;
import led.xml.ElementBuilder;
import led.parser.ParseException2;
import led.xml.TemplateTransformer;
import led.xml.XmlElement;

/**
 * Code template filler.
 * This takes a code template and a profile type, builds a temp tree
 * with some additional meta data from the profile type, and hands that
 * tree to the template transformer to produce the final code.
 */
public class GCGenerator extends TypeFactory {
    // instantiate an instance
    @Override
    public Context2 instantiate(DataNode spec, Context2 context) {
        Instance instance = new GCGeneratorInstance(this, spec, context);
        instance.init();
        return instance;
    }

    /**
     * Runtime part of the type.
     */
    public static class GCGeneratorInstance extends Generator implements Evaluator {
        /**
         * Attribute references, each fetched on first use and kept; the values they point to are
         * resolved again on every getter call.
         */
        private Object templateRef;
        private Object profileTypeRef;
        private Object originalSourceRef;
        private Object languageRef;

        /**
         * Instance constructor passes the factory, properties,
         * and parent context to the super class.
         */
        public GCGeneratorInstance(TypeFactory factory, DataNode properties, Context2 context) {
            super(factory, properties, context);
        }

        // Implement the properties and other functions
        public DataNode getLanguage(ValueConverter producer) {
            if (languageRef == null) languageRef = getAttrObject("Language");
            return resolveSource(languageRef, producer);
        }
        public DataNode getOriginalSource(ValueConverter producer) {
            if (originalSourceRef == null) originalSourceRef = getAttrObject("OriginalSource");
            return resolveSource(originalSourceRef, producer);
        }
        public DataNode getProfileType(ValueConverter producer) {
            if (profileTypeRef == null) profileTypeRef = getAttrObject("ProfileType");
            return resolveSource(profileTypeRef, producer);
        }
        public DataNode getTemplate(ValueConverter producer) {
            if (templateRef == null) templateRef = getAttrObject("Template");
            return resolveSource(templateRef, producer);
        }

        @Override
        public ActionResult select(String channel) {
            // No channels are exposed; every name yields an empty binding.
            return Binding.empty();
        }

        /**
         * produce is how a Generator implements the Evaluator output.
         */
        @Override
        protected DataNode generate() {
            String result = null;

            DataNode sourceNode = getCurrentSource();
            XmlElement sourceElem;
            try {
                // The template text must parse as XML; on failure the error is logged and a
                // wrapped null is returned before any other work.
                sourceElem = new DataSource2(sourceNode.string()).getRoot();
            } catch (ParseException2 e) {
                ErrorReporter.getReporter().logException(e);
                return DataNode.wrap(null);
            }

            // The same OriginalSource text feeds the import markers, the interface markers and the
            // final specific-code merge.
            String addedCode = getOriginalSource(getRuntime().getCurrentScope().getConverter()).string();
            ArrayList<String> imports = new ArrayList<String>();
            collectAddImports(addedCode, imports);

            String implementsInterfaces
                = joinAddedInterfaces(addedCode);
            ElementBuilder tempTree =
                buildTempTree(getCurrentProfileType(), imports, implementsInterfaces);

            TemplateTransformer h = new TemplateTransformer(sourceElem);
            DataSource2 outputSource = null;
            try {
                // A transform failure is only logged; outputSource stays null and the method
                // returns a wrapped null.
                outputSource = h.transform(DataNode.wrap(tempTree.build()));
            } catch (ParseException2 e) {
                ErrorReporter.getReporter().logException(e);
            }

            if (outputSource != null) {
                result = outputSource.getRoot().getText();
                if (result != null) {
                    // Reverses the placeholders written by escapeForTemplate. "&quot;" becomes an
                    // escaped quote (\") because the text lands inside a string literal in
                    // generated code.
                    result = result.replace("&gt;", ">");
                    result = result.replace("&lt;", "<");
                    result = result.replace("&eql;", "=");
                    result = result.replace("&quot;", "\\\"");
                    // Merging happens after unescaping, so blocks copied from OriginalSource never
                    // pass through the placeholder replacement.
                    result = mergeSpecificCode(result, addedCode);
                }
            }
            return DataNode.wrap(result);
        }

        private boolean isObjc() {
            // Upper-casing with Locale.ENGLISH keeps the comparison independent of the default
            // locale, so java and Java both match JAVA; the Language value is resolved afresh on
            // each call.
            return "OBJC".equals(getLanguageName().toUpperCase(Locale.ENGLISH));
        }
        private boolean isJava() {
            return "JAVA".equals(getLanguageName().toUpperCase(Locale.ENGLISH));
        }

        /**
         * Example: the text x AddImport: led.a.B followed by a newline and more text adds led.a.B;
         * searching again from istart+1 moves on to the next marker.
         */
        private void collectAddImports(String buf, ArrayList<String> list) {
            if (buf == null) return;
            // Each "AddImport:" marker contributes the trimmed rest of its line, or of the text
            // when no platform line separator follows.
            int istart = buf.indexOf("AddImport:");
            while (istart >= 0) {
                int iend = buf.indexOf(StringSplitter.newline(), istart);
                if (iend < 0) iend = buf.length();
                String line = buf.substring(istart + "AddImport:".length(), iend);
                list.add(line.trim());

                istart = buf.indexOf("AddImport:", istart+1);
            }
        }
        /**
         * Adds the imports one interface or field type needs. Objective-C entries carry H: for
         * header imports or M: for implementation-file imports and are split into HImport and
         * MImport groups later. Java entries are full class names that buildTempTree reduces to
         * package wildcards, so for Java repeated names here collapse to one import.
         */
        private void addInterfaceImports(ArrayList<String> interfaces,
                                         String interfaceName,
                                         boolean isArray,
                                         boolean isPT,
                                         boolean isType) {
            if (isObjc()) {
                if ("LedData".equals(interfaceName)) {
                    interfaces.add("H:LedData.h");
                } else if ("ISource".equals(interfaceName)) {
                    interfaces.add("H:ISource.h");
                    interfaces.add("H:LedISourceInstanceBase.h");
                } else if ("IAction".equals(interfaceName)) {
                    interfaces.add("H:IAction.h");
                    if (isType) interfaces.add("H:LedIActionInstanceBase.h");
                } else if ("IGUI".equals(interfaceName)) {
                    interfaces.add("H:IGUI.h");
                } else if ("IViewController".equals(interfaceName)) {
                    interfaces.add("H:IViewController.h");
                }
                if (isArray || "LedData".equals(interfaceName))
                    interfaces.add("H:LedReadOnlyList.h");
                // A profile-type header is named after the last dotted segment: led.x.Foo gives
                // H:Foo.h.
                if (isPT) {
                    interfaces.add("H:"
                            + interfaceName.substring(interfaceName.lastIndexOf('.')+1)
                            + ".h");
                    interfaces.add("M:LedInflator.h");
                    interfaces.add("M:LedConsts.h");
                }
            }
            if (isJava()) {
                if (isArray) interfaces.add("java.util.ArrayList");
                if (isPT) interfaces.add(interfaceName);
                // Java adds LedReadOnlyList only for array fields of these three element types.
                if ((     "LedData".equals(interfaceName)
                       || "String".equals(interfaceName)
                       || "IGUI".equals(interfaceName)
                    )
                    && isArray
                ) {
                    interfaces.add("led.core.LedReadOnlyList");
                }
                if ("ISource".equals(interfaceName))
                    interfaces.add("led.utils.LedUtils");
                if ("IAction".equals(interfaceName))
                    interfaces.add("led.utils.LedUtils");
                if ("IGUI".equals(interfaceName))
                    interfaces.add("led.utils.LedUtils");
                if ("IViewController".equals(interfaceName))
                    interfaces.add("led.utils.LedUtils");
                // LedUtils is also needed by array fields of a profile type.
                if (isPT && isArray)
                    interfaces.add("led.utils.LedUtils");
            }
        }
        /**
         * Builds the TEMP element the template reads. Attributes come from profileType and Field
         * children from its Field entries. Import children (Java), or HImport and MImport groups
         * (Objective-C), come from importList, which arrives holding the AddImport lines and is
         * extended here.
         */
        private ElementBuilder buildTempTree(DataNode profileType,
                                             ArrayList<String> importList,
                                             String       extraInterfaces) {
            if (isJava())
                importList.add("java.util.List");
            ElementBuilder result = new ElementBuilder("TEMP");
            // PackageName always gets the led. prefix, and the Java import reduction below
            // compares against this prefixed value.
            result.setAttr("PackageName", "led." + profileType.stringOf("PackageName"));
            result.setAttr("ClassName", profileType.stringOf("ClassName"));
            String basePT = profileType.stringOf("BasePT");
            // Example: BasePT a.b.Base imports led.a.b.Base in Java or H:Base.h in Objective-C,
            // and the BasePT attribute keeps only Base.
            if (basePT != null) {
                if (isJava())
                    importList.add("led." + basePT);
                if (isObjc())
                    importList.add("H:" + basePT.substring(basePT.lastIndexOf('.')+1) + ".h");
                result.setAttr("BasePT", basePT.substring(basePT.lastIndexOf('.')+1));
            }
            String typeStr = profileType.stringOf("type");
            String implementsStr;
            if (typeStr != null) {
                // The type attribute holds the type alone; ImplementsInterfaces gets the type and
                // the extras joined by a comma, or only the extras when there is no type.
                implementsStr = qualifyType(typeStr, false);
                result.setAttr("type", implementsStr);
                if (extraInterfaces != null) {
                    implementsStr = implementsStr + "," + extraInterfaces;
                }
                // For a comma-separated type list, each trimmed name gets its imports as a type,
                // with the array and profile-type flags off.
                if (typeStr.indexOf(',') >= 0) {
                    for (String anInterface : typeStr.split(",")) {
                        anInterface = anInterface.trim();
                        addInterfaceImports(importList, anInterface, false, false, true);
                    }
                } else {
                    addInterfaceImports(importList, typeStr.trim(), false, false, true);
                }
            } else {
                implementsStr = extraInterfaces;
            }
            if (implementsStr != null) {
                result.setAttr("ImplementsInterfaces", implementsStr);
            }
            // A Defaults child is flattened and wrapped in quotes because it is placed inside a
            // string literal, and the matching Java or Objective-C import is added.
            DataNode defaults = profileType.first("Defaults");
            if (!defaults.isEmpty()) {
                String defaultsStr = escapeForTemplate(defaults);
                result.setAttr("Defaults", "\"" + defaultsStr + "\"");
                if (isJava()) importList.add("led.xml.LedXmlException");
                else if (isObjc()) importList.add("M:LedXml.h");
            }
            // add fields
            for (DataNode field : profileType.childrenNamed("Field")) {
                ElementBuilder fieldElem = new ElementBuilder("Field");
                fieldElem.setAttr("ClassName",profileType.stringOf("ClassName"));
                String fieldType = null;
                String fieldPTName = null;
                String fieldPTInstance = null;
                // A field has either a plain type or a profile type in PT; the PT path runs only
                // when type is absent.
                fieldType = field.stringOf("type");
                if (fieldType != null) {
                    fieldElem.setAttr("type", qualifyType(fieldType, false));
                } else {
                    // Example: PT x.Foo in Java becomes led.x.Foo with PTInstance Foo.FooInstance;
                    // in Objective-C PT stays x.Foo and PTInstance is FooInstance.
                    fieldPTName = qualifyType(field.stringOf("PT"), true);
                    if (isJava()) {
                        fieldPTInstance
                            = fieldPTName.substring(fieldPTName.lastIndexOf('.')+1)
                              + fieldPTName.substring(fieldPTName.lastIndexOf('.'))
                              + "Instance";
                        fieldElem.setAttr("PT", fieldPTName);
                    }
                    if (isObjc()) {
                        fieldPTInstance
                            = fieldPTName.substring(fieldPTName.lastIndexOf('.')+1)
                              + "Instance";
                        fieldElem.setAttr("PT", fieldPTName);
                    }
                    fieldElem.setAttr("PTInstance", fieldPTInstance);
                }
                DataNode fd = field.first("Defaults");
                if (!fd.isEmpty()) {
                    String fdStr = escapeForTemplate(fd);
                    fieldElem.setAttr("Defaults", "\"" + fdStr + "\"");
                    if (isJava()) importList.add("led.xml.LedXmlException");
                    else if (isObjc()) importList.add("M:LedXml.h");
                }

                fieldElem.setAttr("Name", field.stringOf("Name"));
                // IsArray is converted with false as the fallback and stored as Y or N for the
                // template.
                boolean isArray = ValueConverter.toBoolean(field.stringOf("IsArray"), Boolean.FALSE);
                fieldElem.setAttr("IsArray", isArray ? "Y" : "N");
                // Imports use the plain type, or the qualified PT name flagged as a profile type.
                addInterfaceImports(importList, fieldType != null ? fieldType : fieldPTName,
                                    isArray, fieldType == null, false);
                result.addChild(fieldElem);
            }
            // The generation timestamp makes the output differ between runs.
            String dt = new Date().toString();
            result.setAttr("AutoGenDateStr", dt);
            ArrayList<String> imports = new ArrayList<String>();
            if (isJava()) {
                importList.add("led.core.*");
            } else {
                if (isObjc()) {
                    importList.add("H:LedGenericClass.h");
                    importList.add("H:LedInstanceBase.h");
                }
            }
            // Java: each entry is cut to its package and emitted once as a wildcard unless it is
            // the class's own package. Example: java.util.List gives java.util.*, and led.core.*
            // gives led.core.* again. Every entry needs a dot, since substring(0, -1) throws.
            if (isJava()) for (String fullName : importList) {
                String importPkg = fullName.substring(0, fullName.lastIndexOf('.'));
                if (!importPkg.equals(result.getAttribute("PackageName"))) {
                    importPkg = importPkg + ".*";
                    if (!imports.contains(importPkg)) imports.add(importPkg);
                }
            } else if (isObjc()) for (String fullName : importList) {
                if (fullName.startsWith("H:")) {
                    if (!imports.contains(fullName)) imports.add(fullName);
                } else if (fullName.startsWith("M:")) {
                    if (!imports.contains("H" + fullName.substring(1)))
                        imports.add(fullName);
                }
            }
            if (isJava()) {
                for (String i : imports) {
                    ElementBuilder imp = new ElementBuilder("Import");
                    imp.setAttr("FullName", i);
                    result.addChild(imp);
                }
            } else if (isObjc()) {
                // Both groups are added even when empty; FullName drops the two-character prefix.
                ElementBuilder himports = new ElementBuilder("HImport");
                ElementBuilder mimports = new ElementBuilder("MImport");
                result.addChild(himports);
                result.addChild(mimports);
                for (String i : imports) {
                    ElementBuilder imp = new ElementBuilder("Import");
                    imp.setAttr("FullName", i.substring(2));
                    if (i.startsWith("H:")) himports.addChild(imp);
                    if (i.startsWith("M:")) mimports.addChild(imp);
                }
            }
            return result;
        }
        /**
         * Example: in Objective-C gui.IGUI becomes IGUI; in Java with packaged set x.Foo becomes
         * led.x.Foo; any other language returns the name unchanged.
         */
        private String qualifyType(String typeStr, boolean packaged) {
            if (isObjc()) {
                if (typeStr.contains("gui.IGUI")) {
                    typeStr = typeStr.replace("gui.IGUI", "IGUI");
                }
                if (typeStr.contains("gui.IViewController")) {
                    typeStr = typeStr.replace("gui.IViewController", "IViewController");
                }
            }
            if (isJava()) {
                if (packaged) {
                    typeStr = "led." + typeStr;
                }
            }
            return typeStr;
        }
        /**
         * Uses the same marker scan as collectAddImports. Markers carrying A and B give A, B, and
         * text with no marker gives null, so buildTempTree adds no extras.
         */
        private String joinAddedInterfaces(String buf) {
            String result = null;
            if (buf != null) {
                ArrayList<String> interfaces = new ArrayList<String>();
                int istart = buf.indexOf("AddImplementsInterfaces:");
                while (istart >= 0) {
                    int iend = buf.indexOf(StringSplitter.newline(), istart);
                    if (iend < 0) iend = buf.length();
                    String line = buf.substring(istart + "AddImplementsInterfaces:".length(), iend);
                    interfaces.add(line.trim());

                    istart = buf.indexOf("AddImplementsInterfaces:", istart+1);
                }
                if (interfaces.size() == 0) return null;
                result = "";
                Iterator<String> it = interfaces.iterator();
                while (it.hasNext()) {
                    result += it.next();
                    if (it.hasNext()) result += ", ";
                }
            }
            return result;
        }
        private String mergeSpecificCode(String result, String addedCode) {
            String srcCode = result.trim();
            if (addedCode != null && !addedCode.equals("")) {
                int istart = addedCode.indexOf("/* Start specific code ");
                while (istart >= 0) {
                    int textEnd = addedCode.indexOf("*/", istart);
                    String usage = addedCode.substring(istart + "/* Start specific code ".length(), textEnd);
                    if (!"".equals(usage)) usage = usage.trim() + " ";
                    int endSpecificCode = addedCode.indexOf("/* End specific code */", istart);

                    String targetStartStr = "/* Start specific code " + usage + "*/";
                    int startIndex = srcCode.indexOf(targetStartStr);
                    int endIndex = srcCode.indexOf("/* End specific code */", startIndex);
                    // A block without a start and end marker pair in the generated code stays as
                    // generated; a substring failure, such as addedCode having no end marker, is
                    // caught and also leaves it unchanged.
                    if (startIndex >= 0 && endIndex >= 0)
                        try {
                            String s1 = srcCode.substring(0, startIndex);
                            String s1Added = addedCode.substring(istart, endSpecificCode);
                            String s2 = srcCode.substring(endIndex);
                            srcCode = s1 + s1Added + s2;
                        } catch (Exception e) {
                            String anErr = usage + e.getMessage();
                        }
                    // When addedCode lacks the end marker, endSpecificCode is -1 and the next
                    // search continues just past the current start marker.
                    istart = addedCode.indexOf("/* Start specific code ",
                                               endSpecificCode >= 0 ? endSpecificCode : istart + 1);
                }
                if (!srcCode.equals(addedCode)) {
                    addedCode = srcCode;
                }
            } else {
                addedCode = srcCode;
            }
            // Every path returns srcCode, the trimmed template output with any merged blocks.
            return addedCode;
        }

        /**
         * Flattens XML for a string literal: lines are trimmed and joined, line breaks removed,
         * and the characters < > " = replaced by placeholders that generate reverses. Example: <D
         * a="1"> then <x/> then </D> on three lines becomes &lt;D
         * a&eql;&quot;1&quot;&gt;&lt;x/&gt;&lt;/D&gt;.
         */
        private String escapeForTemplate(DataNode fd) {
            String fdStr = DataNode.NodeConverter.toXml(fd);
            if (fdStr.indexOf('\n') >= 0) {
                String[] lines = fdStr.split("\\n");
                StringBuilder sb = new StringBuilder();
                for (String line : lines) {
                    sb.append(line.trim());
                }
                fdStr = sb.toString();
            } else {
                fdStr = fdStr.trim();
            }
            fdStr = fdStr.replace("\n", "");
            fdStr = fdStr.replace("\r", "");
            fdStr = fdStr.replace("<", "&lt;");
            fdStr = fdStr.replace(">", "&gt;");
            fdStr = fdStr.replace("\"", "&quot;");
            fdStr = fdStr.replace("=", "&eql;");
            return fdStr;
        }

            public DataNode getCurrentSource() {
                return getTemplate(getRuntime().getCurrentScope().getConverter());
            }
            public DataNode getCurrentProfileType() {
                return getProfileType(getRuntime().getCurrentScope().getConverter());
            }
            /**
             * Resolved on every call, so isJava and isObjc follow the current Language value.
             */
            public String getLanguageName() {
                ValueConverter converter = getRuntime().getCurrentScope().getConverter();
                return readString(getLanguage(converter), converter, "Language");
            }

        /**
         * @return the inputs this instance reads from; none here
         */
        @Override
        public List<Object> children() {
            return new ArrayList<Object>();
        }
    }
}
