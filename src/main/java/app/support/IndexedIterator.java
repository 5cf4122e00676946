package app.support;

import java.util.NoSuchElementException;

public abstract class IndexedIterator extends ListIteratorBase {
    public final int size;
    public int index;

    public IndexedIterator(int size, int index) {
        Checks.checkPositionIndex(index, size, "index");
        this.size = size;
        this.index = index;
    }

    public abstract Object get(int index);

    @Override
    public final boolean hasNext() {
        return index < size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return get(index++);
    }

    @Override
    public final int nextIndex() {
        return index;
    }

    @Override
    public final boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return get(--index);
    }

    @Override
    public final int previousIndex() {
        return index - 1;
    }
}
