/*
 * Supplies each thread its own lazily created java.util.Random, kept for that thread's lifetime.
 */
package app.random.base

import java.util.Random

class CachedRandomSource : RandomSource() {

    private val randomHolder = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random = randomHolder.get()

}
