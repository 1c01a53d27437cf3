// Stand-in for a library's containers (not served under these names), on the JDK's.
package s

class e_2<T>(capacity: Int) : ArrayList<T>(capacity)

class h_2<K, V> : HashMap<K, V>()

class j_2<K, V>(capacity: Int) : HashMap<K, V>(capacity)
