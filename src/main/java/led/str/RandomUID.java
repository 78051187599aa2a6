/*
 * Provides a component type whose instances take no attributes and produce a fresh random
 * identifier string each time they are evaluated. The factory constructs and initializes each
 * instance. Lookups through select find nothing, and the instance has no children.
 */
package led.str;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.TypeFactory;
import led.util.Bindings;

public class RandomUID extends TypeFactory
{

    @Override
    public Context2 instantiate(DataNode definition, Context2 parent)
    {
        UidGenerator provider = new UidGenerator(this, definition, parent);
        provider.init();

        return provider;
    }


    public static class UidGenerator extends Generator implements Evaluator
    {
        public UidGenerator(TypeFactory provider, DataNode definition, Context2 parent)
        {
            super(provider, definition, parent);
        }


        @Override
        public Bindings.ActionResult select(String key)
        {
            return Bindings.Binding.empty();
        }


        @Override
        public DataNode generate()
        {
            // UUID.randomUUID gives a version 4 UUID, formatted as 36 characters of hex digits and
            // hyphens, so repeated evaluations differ.
            return DataNode.wrap(UUID.randomUUID().toString());
        }

        @Override
        public List<Object> children()
        {
            return new ArrayList<Object>();
        }
    }
}
