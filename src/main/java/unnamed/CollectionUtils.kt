/*
 * Declares CollectionUtils as a concrete subclass of EmptyNodeListBase with no members of its own.
 */
package unnamed

public class CollectionUtils : EmptyNodeListBase()
