package n4

import java.util.Random

/**
 * Per-thread holder read by CachedRandomSource as a java.util.Random: each thread gets its own.
 */
class b_2(private val variant: Int) : ThreadLocal<Any>() {
    override fun initialValue(): Any = Random()
}
