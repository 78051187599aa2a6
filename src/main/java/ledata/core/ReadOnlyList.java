/*
 * Read-only list wrappers that copy their items into an internal list at construction and expose
 * them only through size, get and an index-based iterator. ValueList and TypedList cast each
 * stored item with Converter.cast. The FragmentList types instead resolve each stored item into a
 * DataNode through Instance.resolveSource, using the converter of an ExecutionContext that must be
 * set with setContext before the first get.
 */
package ledata.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import led.util.Converter;

/**
 * Items are stored untyped. Subclasses decide in get how a stored item becomes a T.
 */
public abstract class ReadOnlyList<T, S> implements Iterable<T>
{
    private ArrayList<Object> items = new ArrayList<Object>();

    public ReadOnlyList()
    {
    }

    public ReadOnlyList(Collection<S> items_)
    {
        this.addItems(items_);
    }

    protected ArrayList<Object> getItems(){return items;}
    protected void addItems(Collection<S> items_)
    {
        // A null collection leaves the list empty.
        if (items_ != null)
        {
            items.addAll(items_);
        }
    }

    public int size(){return items.size();}

    public abstract T get(int idx_);

    @Override
    public Iterator<T> iterator()
    {
        return new ReadOnlyIterator();
    }

    public static class ValueList<PT> extends ReadOnlyList<PT, PT>
    {
        public ValueList(Collection<PT> items_)
        {
            super(items_);
        }

        @Override
        public PT get(int idx_)
        {
            // The cast happens at read time, because items are stored as Object.
            final Object item = this.getItems().get(idx_);
            return Converter.cast(item);
        }
    }

    public static class TypedList<T> extends ReadOnlyList<T, T>
    {
        public TypedList(Collection<T> items_)
        {
            super(items_);
        }
        @Override
        public T get(int idx_)
        {
            final Object item = this.getItems().get(idx_);
            return Converter.cast(item);
        }
    }

    public static abstract class ContextualList<T, S> extends ReadOnlyList<T, S>
    {
        private ExecutionContext context;

        public void setContext(ExecutionContext context_){context = context_;}
        protected ExecutionContext getContext(){return context;}
    }

    public static abstract class FragmentList<T> extends ContextualList<T, DataNode>
    {
        /**
         * threadContext_ is not stored. Only the items are kept, and the context comes later from
         * setContext.
         */
        public FragmentList(
                ThreadContext threadContext_,
                Collection<DataNode> items_)
        {
            this.addItems(items_);
        }
        protected DataNode createFragment(int idx_)
        {
            Object orig = this.getItems().get(idx_);
            // getContext must already be set. The item is resolved again on every call, with
            // nothing cached.
            return Instance.resolveSource(orig, getContext().getConverter());
        }
    }

    public static class RawFragmentList extends FragmentList
    {
        public RawFragmentList(
                ThreadContext threadContext_,
                Collection items_)
        {
            super(threadContext_, items_);
        }

        /**
         * Because the superclass is used as a raw type, get returns Object; getFragment returns
         * the same value typed as DataNode.
         */
        @Override
        public Object get(int idx_)
        {
            return getFragment(idx_);
        }

        public DataNode getFragment(int idx_)
        {
            return createFragment(idx_);
        }
    }

    /**
     * The iterator reads live by index through get, so conversion happens on every access.
     */
    private class ReadOnlyIterator implements java.util.Iterator<T>
    {
        private int index = 0;

        @Override
        public boolean hasNext() {
              return this.index < size();
        }
        @Override
        public T next() {
            return get(this.index++);
        }
        @Override
        public void remove() {
            // There is no way to remove items, consistent with the list offering no way to change
            // them.
            throw new RuntimeException("LedReadOnlyListIterator: Does not support remove");
        }
    }
}
