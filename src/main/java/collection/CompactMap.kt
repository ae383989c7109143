/*
 * A HashMap subclass with no added behaviour, usable wherever a mutable map is expected.
 */
package collection

class CompactMap<K, V> : HashMap<K, V>()
