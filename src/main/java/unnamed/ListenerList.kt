/*
 * Keeps elements only through weak references, so membership here never keeps an element alive.
 * Entries whose referent was collected are pruned lazily: size, isEmpty, contains and remove sweep
 * dead references as they walk the set. Iteration instead works on a strong snapshot of the
 * elements live at that moment.
 */
package unnamed

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet

class ListenerList<E>: MutableSet<E> {

    /**
     * Entries are distinct WeakReference objects, so lookups walk the set comparing referents
     * rather than hashing the element.
     */
    private val items = HashSet<WeakReference<E>>()

    override val size: Int
        get() {
            // Dead references are dropped first so the count covers only live elements.
            items.removeAll { it.get() == null }
            return items.size
        }

    override fun add(element: E): Boolean {
        return !contains(element) && items.add(WeakReference(element))
    }

    override fun addAll(elements: Collection<E>): Boolean {
        return items.addAll(elements.distinct().filter { !contains(it) }.mapTo(ArrayList(elements.size)) { WeakReference(it) })
    }

    override fun clear() {
        items.clear()
    }

    override fun contains(element: E): Boolean {
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val obj = iterator.next().get()
            if (obj == null) {
                iterator.remove()
            } else if (obj == element) {
                return true
            }
        }
        return false
    }

    override fun containsAll(elements: Collection<E>): Boolean {
        elements.forEach {
            if (!contains(it)) {
                return false
            }
        }

        return true
    }

    override fun isEmpty(): Boolean {
        items.removeAll { it.get() == null }
        return items.isEmpty()
    }

    override fun iterator(): MutableIterator<E> {
        return WeakSetIterator()
    }

    override fun remove(element: E): Boolean {
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val obj = iterator.next().get()
            if (obj == null) {
                iterator.remove()
            } else if (obj == element) {
                iterator.remove()
                return true
            }
        }

        return false
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        var removed = false
        elements.forEach {
            if (remove(it)) {
                removed = true
            }
        }
        return removed
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        // Drops every entry whose referent is not in elements; dead entries go too unless elements
        // contains null.
        return items.removeAll { !elements.contains(it.get()) }
    }

    private inner class WeakSetIterator : MutableIterator<E> {
        private val liveElements: Iterator<E>
        private var current: E? = null

        /**
         * The snapshot holds strong references for the iterator's life and is detached from the
         * backing set, so changes during iteration don't disturb it.
         */
        init {
            val backingSetAsList: MutableList<E> = ArrayList<E>()
            for (elementRef in items) {
                val element = elementRef.get()
                if (element != null) {
                    backingSetAsList.add(element)
                }
            }
            liveElements = backingSetAsList.iterator()
        }

        override fun hasNext(): Boolean {
            return liveElements.hasNext()
        }

        override fun next(): E {
            current = liveElements.next()
            return current!!
        }

        override fun remove() {
            // Removes through the outer set's remove, so next must have been called first.
            remove(current!!)
        }
    }

}
