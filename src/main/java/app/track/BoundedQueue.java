/*
 * Keeps a fixed number of the most recent elements in insertion order, wrapping a
 * LinkedList-backed Queue and dropping from the head when offer meets the capacity. Every other
 * Queue method passes straight through to the wrapped queue. get and set add index access by
 * copying the contents to an array, so each costs time proportional to the size. Nothing here is
 * synchronized, so callers do their own locking.
 */
package app.track;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class BoundedQueue<E> implements Queue<E> {

    private Queue<E> queue;
    private int capacity;

    /**
     * Appends without checking capacity; eviction happens only in offer.
     */
    @Override
    public boolean add(E e) {

        return queue.add(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {

        return queue.addAll(c);
    }

    /**
     * Index 0 is the head, the oldest element; an index outside 0..size-1 gives null instead of an
     * exception, so null can also mean a stored null.
     */
    public E get(int index) {
        int size = queue.size();
        if (index < 0 || index >= size) {
            return null;
        }
        Object[] array = new Object[size];
        queue.toArray(array);
        return (E)array[index];
    }

    /**
     * Replaces one slot by copying out, clearing and re-offering every element in the same order;
     * an out-of-range index returns false and leaves the queue untouched.
     */
    public boolean set(int index, E e) {

        int size = queue.size();
        if (index < 0 || index >= size) {
            return false;
        }

        int i = 0;
        Object[] array = new Object[size];
        queue.toArray(array);

        array[index] = e;
        queue.clear();
        while (i < size) {
            queue.offer((E)array[i]);
            ++i;
        }
        return true;
    }

    @Override
    public void clear() {

        queue.clear();
    }

    @Override
    public boolean contains(Object o) {

        return queue.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {

        return queue.containsAll(c);
    }

    @Override
    public E element() {

        return queue.element();
    }

    @Override
    public boolean isEmpty() {

        return queue.size() == 0;
    }

    @Override
    public Iterator<E> iterator() {

        return queue.iterator();
    }

    @Override
    public boolean offer(E e) {

        // drop the oldest element once the capacity is reached
        if (queue.size() >= capacity) {
            // Example with capacity 2: [a, b] and offer(c) polls a, leaving [b, c].
            queue.poll();
        }

        return queue.offer(e);
    }

    @Override
    public E peek() {

        return queue.peek();
    }

    @Override
    public E poll() {

        return queue.poll();
    }

    @Override
    public E remove() {

        return queue.remove();
    }

    @Override
    public boolean removeAll(Collection<?> c) {

        return queue.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {

        return queue.retainAll(c);
    }

    @Override
    public int size() {

        return queue.size();
    }

    @Override
    public Object[] toArray() {

        return queue.toArray();
    }

    @Override
    public boolean remove(Object o) {

        return queue.remove(o);
    }

    @Override
    public <T> T[] toArray(T[] a) {

        return queue.toArray(a);
    }

    public BoundedQueue(int cap) {

        this.queue = new LinkedList<E>();
        this.capacity = cap;
    }

}
