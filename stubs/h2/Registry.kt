// Stand-in for a crypto library's serialization registry classes (not served under these names):
// the keys, parsers and serializers are plain values.
package h2

import o2.a_2
import java.nio.ByteBuffer

/** A serialization type. */
interface f0_2

/** Another serialization type. */
interface g0_2

/** Parser index: serialization type and object identifier. */
data class j0_2(val serializationType: Class<*>, val identifier: String)

/** Serializer index: key class and serialization type. */
data class k0_2(val keyClass: Class<*>, val serializationType: Class<*>)

/** Parsers of [f0_2] ([c_2]) and of [g0_2] ([t_2]): identifier [a] and the parse function. */
data class c_2(val a: String, val parse: (f0_2) -> Any)
data class t_2(val a: String, val parse: (g0_2) -> Any)

/** Serializers of key class [a] to [f0_2] ([e_2]) and to [g0_2] ([v_2]). */
data class e_2(val a: Class<*>, val serialize: (Any) -> f0_2)
data class v_2(val a: Class<*>, val serialize: (Any) -> g0_2)

/** Registry: serializers (a) and parsers (b) of [f0_2], serializers (c) and parsers (d) of [g0_2]. */
class l0_2 {
    val a = HashMap<Any, Any>()
    val b = HashMap<Any, Any>()
    val c = HashMap<Any, Any>()
    val d = HashMap<Any, Any>()
}

/** Output prefixes. */
object s_2 {
    /** The empty prefix. */
    @JvmField
    val a = a_2(ByteArray(0))

    /** 0x01 and the id, big-endian. */
    fun a(id: Int) = a_2(ByteBuffer.allocate(5).put(1).putInt(id).array())

    /** 0x00 and the id, big-endian. */
    fun b(id: Int) = a_2(ByteBuffer.allocate(5).put(0).putInt(id).array())
}
