/*
 * Registers a generator type whose runner reads no attributes, exposes no actions or children, and
 * returns a plain Java null from generate.
 */
package led.math;

import java.util.ArrayList;
import java.util.List;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Implements a Generator that currently produces no value.
 */

public class HashStringToNumber extends TypeFactory {
    public HashStringToNumber() {
    }

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        // The argument node is passed through unchanged; no defaults node is attached.
        Instance instance = new HashStringToNumberRunner(this, argNode, currentContext);
        instance.init();
        return instance;
    }

    public static class HashStringToNumberRunner extends Generator implements Evaluator {
        public HashStringToNumberRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);
        }

        @Override
        public ActionResult select(String action) {
            return Binding.empty();
        }

        @Override
        public DataNode generate() {
            // Returns null itself, not a node made by DataNode.wrap, so callers receive no node at
            // all.
            return null;
        }

        @Override
        public List<Object> children() {
            return new ArrayList();
        }

    }
}
