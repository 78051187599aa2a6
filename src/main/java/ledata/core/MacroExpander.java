/*
 * Expands macro usages inside an XML element tree. register parses each definition's signature and
 * stores it in a map under that signature with spaces removed. expand copies the input into an
 * ElementBuilder, and expandAll runs expandOnce on a node until a pass changes nothing, then
 * recurses into its children. For each usage, the arguments are substituted into the macro body as
 * text and the result is parsed again. expandByMode then merges it into the node as attributes, as
 * the node's own content, or as child nodes named by the attribute key.
 */
package ledata.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import led.f.KeyValuePair;
import led.xml.DataSource2;
import led.xml.ElementBuilder;
import led.parser.ParseException2;
import led.xml.XmlElement;

public class MacroExpander
{
    private static char openParen = '(';
    private static char closeParen = ')';

    private static String valuePrefix = ":";
    private static String macroTag = "macro";
    private static String selfTag = "self";
    private static String nodeTag = "Node";
    private static String parentTag = "Parent";
    private static String dot = ".";

    protected static String wildcard = "*";
    protected static String definitionTag = "Definition";

    public static class MacroException extends Exception
    {
        public MacroException(String arg_)
        {
            super(arg_);
        }
    }

    public static class Macro
    {
        private ArrayList<String> parameters;
        private String signature;
        private String body;


        /**
         * A definition without the Definition attribute is rejected. With includeParens_ true,
         * "sum(a)(b)" gives the signature "sum()()" and the parameters "(a)" and "(b)", so each
         * parenthesised group is one parameter and keeps its parentheses.
         */
        public Macro(XmlElement definition_)throws MacroException
        {
            String signatureAttr = definition_.getAttribute(definitionTag);
            if (null == signatureAttr)
            {
                throw new MacroException("Missing \""+definitionTag+"\" tag in macro: "+definition_.getName());
            }

            parameters = new ArrayList<String>();
            signature  = extractGroups(signatureAttr, parameters, true);
            body       = definition_.getText();
        }

        public String getSignature()
        {
            return signature;
        }

        public XmlElement expand(List<String> args_, ElementBuilder invoker_)throws MacroException, ParseException2
        {
            // Arguments pair with parameters by position, so the counts must be equal.
            if (parameters.size() != args_.size())
            {
                throw new MacroException("Macro \""+signature+"\" has "+parameters.size()+" and it called with "+args_.size()+" by \""+signature+"\"");
            }

            String expandedBody = body;
            ArrayList<String> replaceSet = new ArrayList<String>();
            int argIdx = 0;
            for (String p : parameters)
            {
                String arg = args_.get(argIdx ++);
                // An argument starting with "*" names a node of the invoker that should be
                // redirected into the body instead of pasted in as text.
                boolean simpleReplacement = !(arg.startsWith(wildcard));
                if (!simpleReplacement)
                {
                    // Removing p and collapsing "(p)" to "()" give the same string when p never
                    // occurs or sits inside an extra pair of parentheses at every occurrence. In
                    // that case the star argument is still substituted as plain text.
                    String testBody = expandedBody.replace(p, "");
                    String redirection = "(" + p + ")";
                    String redirectionBody = expandedBody.replace(redirection, "()");
                    simpleReplacement = testBody.equals(redirectionBody);
                }

                if (simpleReplacement)
                {
                    // Plain textual replacement: in "sum(a)(b)" called as ":sum(1)(2)", every
                    // "(a)" in the body becomes "1".
                    expandedBody = expandedBody.replace(p, arg);
                }
                else
                {
                    // redirection of a const expression:
                    String targetNodeName = arg.substring(1);

                    int targetNameIdx = expandedBody.indexOf(p);
                    while (targetNameIdx >= 0)
                    {
                        // The search walks backwards from the occurrence to the opening quote,
                        // then to the '=', then to the space before the attribute name. In <Node
                        // dst="(t)"/> this gives the attribute name "dst".
                        int valueStart = expandedBody.lastIndexOf('\"', targetNameIdx);
                        int formastart = expandedBody.lastIndexOf('=', valueStart);
                        int nameStart = expandedBody.lastIndexOf(' ', formastart);

                        String attrName = expandedBody.substring(nameStart+1,formastart);

                        String maybeMap = expandedBody.substring(nameStart+1, (valueStart+1+p.length()+1));
                        // The occurrence must fill the whole attribute value, exactly name="p"; p
                        // embedded in other text is rejected.
                        if (!maybeMap.equals(attrName+"=\""+p+"\""))
                        {
                            throw new MacroException("Invalid usage of redirection in macros");
                        }

                        // The source is the invoker's child with that name. If there is no such
                        // child, an attribute of that name is turned into an element whose text is
                        // the attribute value.
                        ElementBuilder tnb = invoker_.getChild(targetNodeName);
                        if (null == tnb)
                        {
                            if (!(null == invoker_.getAttribute(targetNodeName)))
                            {
                                tnb = new ElementBuilder(targetNodeName);
                                tnb.setText(invoker_.getAttribute(targetNodeName));
                            }
                            else
                            {
                                throw new MacroException("Missing \""+targetNodeName+"\" child");
                            }
                        }

                        ElementBuilder tn = tnb.copy();
                        // The copy takes the attribute's name, so in the example the redirected
                        // node becomes a "dst" child.
                        tn.setName(attrName);

                        int tagEndIdx = expandedBody.indexOf('>', formastart);
                        // The copy is inserted just after the '>' that ends the enclosing start
                        // tag. A self-closing tag is first rewritten as an open and close pair,
                        // with the tag name read from '<' to the first space; that space always
                        // exists because the tag carries this attribute.
                        if ('/' != expandedBody.charAt(tagEndIdx-1))
                        {
                            expandedBody = expandedBody.substring(0,tagEndIdx+1) + tn.toString() + expandedBody.substring(tagEndIdx+1,expandedBody.length());
                        }
                        else
                        {
                            int tagStartIdx = expandedBody.lastIndexOf('<', formastart);
                            int spaceIdx = expandedBody.indexOf(' ', tagStartIdx);
                            String tagName = expandedBody.substring(tagStartIdx +1, spaceIdx);
                            expandedBody = expandedBody.substring(0,tagEndIdx-1) + ">" +
                                                tn.toString() + "</" + tagName +
                                                ">" + expandedBody.substring(tagEndIdx+1,expandedBody.length());
                        }

                        // now remove the redirection macro - the part '.... name="*(p)"'
                        expandedBody = expandedBody.substring(0,nameStart) + expandedBody.substring(valueStart+p.length()+2);

                        // The attribute text has already been cut out, so the search resumes at
                        // nameStart for the next occurrence.
                        targetNameIdx = expandedBody.indexOf(p, nameStart);
                    }

                    if (!replaceSet.contains(targetNodeName))
                    {
                        replaceSet.add(targetNodeName);
                    }
                }
            }

            for (String tgtName : replaceSet)
            {
                // Each redirected source child is removed from the invoker, since a copy now lives
                // inside the expanded body.
                ElementBuilder tgt = invoker_.getChild(tgtName);
                if (null == tgt)
                {
                    ElementBuilder newGuy = invoker_.detachChild(tgtName);
                    invoker_.addChild(newGuy);
                }
                else
                {
                    invoker_.removeChild(tgt);
                }
            }

            // The wrapper gives the body one root, so several top-level elements such as Parent
            // and Node parse together as its children.
            String cloneStr = "<Macro>"+expandedBody+"</Macro>";
            return DataSource2.parse(cloneStr);
        }
    }

    /**
     * Splits a string into its top-level parenthesised groups and collects them into groups_. It
     * returns the text outside the groups with each group reduced to "()". Nested parentheses stay
     * inside their group because of the depth count, and a group left unclosed at the end is not
     * added.
     */
    protected static String extractGroups(String string_, List<String> groups_, boolean includeParens_)
    {
        StringBuilder result = new StringBuilder();

        int idx = 0;
        int groupStart = 0;
        int parenDepth = 0;
        while (idx < string_.length())
        {
            char c = string_.charAt(idx);
            if (parenDepth == 0)
            {
                result.append(c);
                if (c == openParen)
                {
                    ++ parenDepth;
                    groupStart = idx;
                }
            }
            else
            {
                if (c == openParen)
                {
                    ++ parenDepth;
                }
                if (c == closeParen)
                {
                    -- parenDepth;
                    if (parenDepth == 0)
                    {
                        result.append(c);
                        String group = includeParens_ ? string_.substring(groupStart,idx+1) : string_.substring(groupStart+1,idx);
                        groups_.add(group);
                    }
                }
            }

            ++ idx;
        }

        return result.toString();
    }

    private Map<String, Macro> macros;

    public MacroExpander()
    {
        macros = new HashMap<String, Macro>();
    }

    /**
     * An existing child is looked up on parent_, so in a dotted path every segment is resolved
     * against the node reached by the previous segment.
     */
    private ElementBuilder findOrAddChild(ElementBuilder src_, ElementBuilder parent_, String nodeName_)
    {
        ElementBuilder rv;
        if (!(null == parent_.getChild(nodeName_)))
        {
            rv = parent_.getChild(nodeName_);
        }
        else
        {
            rv = new ElementBuilder(nodeName_);
            parent_.addChild(rv);
        }

        return rv;
    }

    private void expandUsage(ElementBuilder node_, String attributeName_, String macroUsage_)
            throws MacroException, ParseException2
    {
        ArrayList<String> args = new ArrayList<String>();
        // Groups are taken without parentheses here, so ":sum(1)(2)" yields the key "sum()()" and
        // the arguments "1" and "2". Spaces are removed to match the key built in register.
        String macroName = extractGroups(macroUsage_, args, false).replaceAll(" ","");
        Macro macro = macros.get(macroName);
        if (null == macro)
        {
            // The location attributes are read only to make the error message point at the usage
            // in its source file.
            String fid = node_.getAttribute("XML_FILE_ID");
            String line = node_.getAttribute("XML_LINE");
            String col  = node_.getAttribute("XML_COL");
            throw new MacroException("Could not find macro: \""+macroName+"\" in file: "+fid+" - line: "+line+" col: "+col+".\n"+
                    " field name: "+attributeName_+", usage: "+macroUsage_);
        }

        XmlElement definition = macro.expand(args, node_);
        expandByMode(node_,definition, attributeName_, macroName);
    }

    private void copyMacroContent(ElementBuilder destNode_, XmlElement definition_, String usage_)
            throws MacroException
    {
        if (!(null == definition_))
        {
            for(int ia = 0;ia < definition_.attributeCount();++ia)
            {
                KeyValuePair<String, String> pair = definition_.getAttributeAt(ia);
                // The three location keys may already be present on the destination. In that case
                // the destination's own value is kept instead of causing an error.
                boolean allowOverwrite = pair.getKey().equals("XML_FILE_ID") ||
                                         pair.getKey().equals("XML_LINE") ||
                                         pair.getKey().equals("XML_COL");
                boolean keyExists = !(null == destNode_.getAttribute(pair.getKey()));
                if (keyExists && !allowOverwrite)
                {
                    throw new MacroException("Attribute \""+pair.getKey()+"\" already exists. Macro: "+usage_+" . at node:\n"+destNode_.toString());
                }

                if (!(keyExists && allowOverwrite))
                {
                    destNode_.setAttr(pair.getKey(), pair.getValue());
                }
            }

            // All child-name conflicts are checked before any child is added. A conflict therefore
            // throws with the attributes already copied but no children added.
            for(int ia = 0;ia < definition_.childCount();++ia)
            {
                XmlElement def = definition_.getChildAt(ia);
                String ndName = def.getName();
                if (!(null == destNode_.getChild(ndName)))
                {
                    // experiment: allow a special child StackVar to be copied from macro
                    // even if already exists
                    if (!"StackVar".equals(ndName))
                    {
                        throw new MacroException("Child node \""+def.getName()+"\" already exists. Macro: "+usage_+" . at node:\n"+
                                destNode_.toString());
                    }

                    Logger2 reporter = ErrorReporter.getReporter();
                    if (reporter.isEnabled())
                    {
                        reporter.logInfo("experimenting with leaving StackVars in macros");
                    }
                }
            }

            for (int idc = 0; idc < definition_.childCount(); ++idc)
            {
                XmlElement definitionChild = definition_.getChildAt(idc);
                ElementBuilder builder = new ElementBuilder(definitionChild);
                destNode_.addChild(builder);
            }
        }
    }

    private void expandByMode(ElementBuilder node_, XmlElement definition_, String mode_, String usage_)
        throws MacroException
    {
        // mode_ is the attribute key of the usage. "macro" merges the Parent element's attributes
        // and children into the node itself, and a Node child is not allowed.
        if (mode_.equals(macroTag))
        {
            // the direct use "macro:"
            // here, the definition should be raw attributes and child nodes
            if (!(null == definition_.getChild(nodeTag)))
            {
                throw new MacroException("Trying to exapnd macro \""+usage_+"\" as a simple attribute, while macro has child nodes");
            }

            XmlElement containerSource = definition_.getChild(parentTag);
            copyMacroContent(node_, containerSource, usage_);
        }
        else
        if (mode_.equals(selfTag))
        {
            // A self usage needs either a single Node element or a Parent element, but not both.
            // Several Node elements count as none.
            XmlElement csNode = definition_.getChild(nodeTag);
            if (!(definition_.childrenNamed(nodeTag).size() == 1))
            {
                csNode = null;
            }

            XmlElement csParent = definition_.getChild(parentTag);

            if ((null == csNode) && (null == csParent) || 
                (!(null == csNode) && !(null == csParent)) )
            {
                throw new MacroException("Trying to exapnd macro \""+usage_+"\" as a self macro, but macro has to have exactly one child or parent");
            }

            XmlElement containerSource = csNode;
            if (null == containerSource)
            {
                containerSource = csParent;
            }

            copyMacroContent(node_, containerSource, usage_);
        }
        else
        {
            // In every other mode the key names the children to create, and each Node element of
            // the definition becomes one such child.
            if (!(null == definition_.getChild(parentTag)))
            {
                throw new MacroException("Trying to exapnd macro \""+usage_+"\" as a child node, while macro has parent node");
            }
            ElementBuilder targetParent = node_;

            if (mode_.indexOf('.') >= 0)
            {
                // A dotted key such as "a.b" walks or creates child a and then b beneath it. The
                // last segment, "b", becomes the name of the created children.
                String[] paths = mode_.split(Pattern.quote(dot));
                for (String p : paths)
                {
                    targetParent = findOrAddChild(node_, targetParent, p);
                }
                mode_ = paths[paths.length-1];
            }
            else
            {
                targetParent = findOrAddChild(node_, targetParent, mode_);
            }

            targetParent = targetParent.getNode();
            // the definition is a set of node definitions
            // they are of the child form
            ElementBuilder oldMatch = targetParent.getChild(mode_);
            // Any existing child with that name under the target is removed first, so the Node
            // copies take its place rather than appearing next to it.
            targetParent.removeChild(oldMatch);

            List<XmlElement> macroTargets = definition_.childrenNamed(nodeTag);
            for (XmlElement m : macroTargets)
            {
                ElementBuilder copy = new ElementBuilder(mode_);
                copyMacroContent(copy, m, usage_);
                targetParent.addChild(copy);
            }
        }
    }

    /**
     * Makes one pass over the node and reports whether anything changed. Removing an attribute or
     * child moves the next one into the current index, which is why the index advances only when
     * nothing was removed.
     */
    private boolean expandOnce(ElementBuilder node_)
        throws MacroException, ParseException2
    {
        boolean rv = false;

        int ia = 0;
        while (ia < node_.attributeCount())
        {
            KeyValuePair<String, String> pair = node_.getAttributeAt(ia);

            // A key "a.b" with value v becomes attribute "b" = v on child a. A deeper key like
            // "a.b.c" leaves "b.c" on a, which is split when expandAll reaches a.
            if (pair.getKey().contains(dot))
            {
                // the attribute denotes a child - and a sublevel of children may follow
                // create the child level so they can be resolved
                node_.removeAttribute(pair);
                int splitIdx = pair.getKey().indexOf(dot);
                String childName = pair.getKey().substring(0, splitIdx);
                String rest = pair.getKey().substring(splitIdx + 1);

                ElementBuilder c = node_.getChild(childName);
                if (null == c)
                {
                    c = new ElementBuilder(childName);
                    node_.addChild(c);
                }

                c.setAttr(rest, pair.getValue());
                rv = true;
            }
            else
            if (pair.getValue().startsWith(valuePrefix) || pair.getKey().equals(macroTag) ||
                pair.getKey().equals(selfTag))
            {
                node_.removeAttribute(pair);
                // Only the ":" prefix is stripped. For the macro and self keys the whole value is
                // the usage.
                String mu = pair.getValue().startsWith(valuePrefix) ? pair.getValue().substring(1) : pair.getValue();
                expandUsage(node_, pair.getKey(), mu);
                rv = true;
            }
            else
            {
                ++ ia;
            }
        }

        int idc = 0;
        while (idc < node_.childCount())
        {
            ElementBuilder child = node_.getChildAt(idc);
            // A macro child element carries its usage as text and is expanded in "macro" mode.
            if (child.getName().equals(macroTag))
            {
                node_.removeChild(child);
                expandUsage(node_, child.getName(), child.getText());
                rv = true;
            }
            else
            {
                ++ idc;
            }
        }

        return rv;
    }

    private void expandAll(ElementBuilder cur_)
        throws MacroException, ParseException2
    {
        while (expandOnce(cur_));

        for (int i = 0; i < cur_.childCount(); ++ i)
        {
            ElementBuilder n = cur_.getChildAt(i);
            expandAll(n);
        }
    }

    public ElementBuilder expand(XmlElement node_)
            throws MacroException, ParseException2
    {
        // The input element is copied into a builder, and expansion works on that copy.
        ElementBuilder rv = new ElementBuilder(node_);
        expandAll(rv);
        return rv;
    }

    public void register(XmlElement def_)
        throws MacroException
    {
        Macro macro = new Macro(def_);

        // The key is the signature with spaces removed, matching the lookup in expandUsage. A
        // second definition with the same key makes registration throw.
        Macro existing = macros.put(macro.getSignature().replaceAll(" ",""), macro);
        if (!(null == existing))
        {
            throw new MacroException("Added macro with same name twice: "+macro.getSignature());
        }
    }
}
