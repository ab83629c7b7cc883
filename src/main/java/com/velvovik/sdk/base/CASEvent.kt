package com.velvovik.sdk.base

/**
 * A list of listeners that a caller walks from getRoot() along Node.next. Adding and removing
 * build a new chain, so a walk in progress keeps the nodes it started with.
 */
class CASEvent<T> {
    class Node<T>(@JvmField val value: T, @JvmField val next: Node<T>?)

    /**
     * getRoot is not synchronized, so a new chain has to be volatile for readers to see it at
     * once.
     */
    @Volatile
    private var root: Node<T>? = null

    fun getRoot(): Node<T>? = root

    @Synchronized
    fun add(listener: T) {
        var node = root
        while (node != null) {
            // Duplicates are compared with equals and ignored, so one listener is never called
            // twice per walk.
            if (node.value == listener) return
            node = node.next
        }
        root = appended(root, listener)
    }

    @Synchronized
    fun remove(listener: T) {
        // Removes the first equal node only; the nodes after it are shared, those before it
        // copied.
        root = without(root, listener)
    }

    @Synchronized
    fun clear() {
        root = null
    }

    /**
     * Copies every node and recurses once per node, so an add costs time and stack in proportion
     * to the list.
     */
    private fun appended(node: Node<T>?, listener: T): Node<T> =
        if (node == null) Node(listener, null) else Node(node.value, appended(node.next, listener))

    private fun without(node: Node<T>?, listener: T): Node<T>? {
        if (node == null) return null
        if (node.value == listener) return node.next
        return Node(node.value, without(node.next, listener))
    }
}
