/*
 * Expands macros in an XML source tree and then splits out scoped elements. The factory parses a
 * small defaults node once and attaches it to every spec, giving Source a default of type
 * crux.AsInput. When evaluated, the instance evaluates its Macros input and registers each item as
 * a macro, then parses and expands its Source input. It rewrites each non-ScopeItem element
 * carrying ScopeName into a placeholder plus a ScopeItem copy, restores the root tag name and
 * reparses the result. Both inputs are resolved once, cached, and reachable as the Source and
 * Macros channels.
 */
package led.emit;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.MacroExpander;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import led.xml.ElementBuilder;
import led.parser.ParseException2;
import led.xml.XmlElement;

public class Compile extends TypeFactory {
    private DataNode defaults;

    public Compile() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString(
                "<Defaults>" +
                "<Source t=\"crux.AsInput\"/>" +
                "</Defaults>"
            );
        } catch (ParseException2 e) {
            // A parse failure is only logged; defaults then stays null and is still passed to
            // withChild on each instantiate.
            ErrorReporter.getReporter().logException(e);
        }
    }

    // instantiate an instance
    @Override
    public Context2 instantiate(DataNode spec, Context2 context) {
        spec = spec.withChild(defaults);
        Instance instance = new CompileInstance(this, spec, context);
        instance.init();
        return instance;
    }

    public static class CompileInstance extends Generator implements Evaluator {
        private Evaluator source;
        private Evaluator macros;

        public CompileInstance(TypeFactory factory, DataNode properties, Context2 context) {
            super(factory, properties, context);
        }

        /**
         * Macro definitions and the source both go through this same conversion before expansion.
         */
        private XmlElement parseSource(DataNode node) throws ParseException2 {
            return DataNode.NodeConverter.toBuilder(node, false).build();
        }
        /**
         * Performs at most one split per call and reports whether it did. Scanning b's children in
         * order, the first non-ScopeItem child with a ScopeName attribute is replaced by an empty
         * element of the same name whose n attribute holds the scope name, and a copy renamed
         * ScopeItem is appended to b. Example: Root holding Panel ScopeName=a with child X becomes
         * Root holding Panel n=a followed by ScopeItem with X. Returning right after the change
         * stops iteration over a child list that was just modified.
         */
        private boolean expandScopeOnce(ElementBuilder b) {
            for (int i=0; i<b.childCount(); i++) {
                ElementBuilder item = b.getChildAt(i);
                String tag = item.getName();
                if (tag.equals("ScopeItem")) {
                    // scope items are not split again, only their children
                } else {
                    String n = item.getAttribute("ScopeName");
                    if (n != null) {
                        ElementBuilder si = item.copy();
                        si.setName("ScopeItem");
                        b.addChild(si);
                        ElementBuilder sb = new ElementBuilder(item.getName());
                        sb.setAttr("n", n);
                        b.replace(item, sb);
                        return true;
                    }
                }
                // Drains item until none of its direct children splits; deeper levels are drained
                // by their own recursive loops, so a true result only ever concerns b's direct
                // children.
                while (expandScopeOnce(item)) {
                    // continue
                }
            }
            return false;
        }
        /**
         * Repeats single splits until a full pass changes nothing; appended ScopeItem copies are
         * skipped for splitting but still descended into.
         */
        private void expandAllScopes(ElementBuilder b) {
            while (expandScopeOnce(b)) {
                // continue
            }
        }

        @Override
        public ActionResult select(String channel) {
            // Only Source and Macros are bound, to the cached evaluators; any other name gets an
            // empty binding.
            return "Source".equals(channel)
                   ? new Binding(getSource(), false)
                   : "Macros".equals(channel)
                     ? new Binding(getMacros(), false)
                     : Binding.empty();
        }

        /**
         * produce is how a Generator implements the Evaluator output.
         */
        @Override
        public DataNode generate() {
            try {
                MacroExpander expander = new MacroExpander();
                // Every macro is registered before the source is expanded, so the expansion sees
                // all of them.
                DataNode ml = getMacrosXml();

                for (Object m : ml) {
                    XmlElement macro = parseSource(DataNode.wrap(m));
                    expander.register(macro);
                }

                DataNode rawSource = getSourceXml();
                XmlElement logical = parseSource(rawSource);
                ElementBuilder b = expander.expand(logical);

                expandAllScopes(b);
                // The root gets the raw source's tag name back after expansion and scope
                // splitting.
                b.setName(rawSource.tagName());

                // Serialising and reparsing turns the builder tree into a plain DataNode.
                return DataNode.NodeFactory.fromXmlString(b.toString());

            } catch (Exception e) {
                // Any failure, including a missing Source or Macros input, is reported to the
                // current scope, and the method then returns the null node.
                getRuntime().getCurrentScope().fail("Failed to expand macros: " + e.getMessage());
            }

            return DataNode.nullNode();
        }

        /**
         * The inputs are looked up once and cached; the *Xml getters
         * evaluate them.
         */
        public Evaluator getSource() {
            // A null lookup result is not cached, so the lookup is repeated on the next call.
            if (source == null) source = getSource("Source");
            return source;
        }
        public DataNode getSourceXml() {
            Evaluator g = getSource();
            if (g != null) {
                return g.evaluate();
            } else {
                throw new RuntimeException("Failed to generate \"Source\" since it is null");
            }
        }
        public Evaluator getMacros() {
            if (macros == null) macros = getSource("Macros");
            return macros;
        }

        @Override
        public List<Object> children() {
            // Only non-null inputs are listed, Source before Macros; calling the getters here also
            // fills their caches.
            ArrayList<Object> out = new ArrayList<Object>();
            if (getSource() != null) out.add(getSource());
            if (getMacros() != null) out.add(getMacros());
            return out;
        }
        public DataNode getMacrosXml() {
            Evaluator g = getMacros();
            if (g != null) {
                return g.evaluate();
            } else {
                throw new RuntimeException("Failed to generate \"Macros\" since it is null");
            }
        }
	}
}
