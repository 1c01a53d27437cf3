// Stand-in for a crypto library's HMAC parameter classes (not served under these names): values.
package i2

/** Hash types. */
enum class k_2(private val algorithm: String) {
    b("SHA1"), c("SHA224"), d("SHA256"), e("SHA384"), f("SHA512");

    override fun toString() = algorithm
}

/** An output-prefix variant. */
class l_2

/** HMAC parameters. */
data class m_2(val keySize: Int, val tagSize: Int, val variant: l_2, val hashType: k_2)

/** A type held by the logger that makes it forward to the engine. */
class b_2
