// Stand-in for a crypto library's AES parameter and key classes (not served under these names): values.
package z1

import androidx.lifecycle.c0_2
import o2.a_2

/** Variants: [h] prefix 0x00 and id, [i] prefix 0x01 and id, [j] no prefix. */
enum class i_2(private val label: String) {
    h("CRUNCHY"), i("TINK"), j("NO_PREFIX");

    override fun toString() = label
}

/** AES-CTR-HMAC AEAD parameters: AES key size [a], HMAC key size [b], variant [e]. */
class j_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val e: i_2) {
    /** Whether a key needs an id. */
    fun a() = e != i_2.j
}

/** AES-CTR-HMAC AEAD key. */
class f_2(val parameters: j_2, val aesKey: c0_2, val hmacKey: c0_2, val outputPrefix: a_2, val id: Int?)

/** AES parameters with an IV and a tag. */
data class m_2(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: i_2)
data class p_2(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: i_2)
