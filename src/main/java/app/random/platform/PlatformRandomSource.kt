/*
 * Returns the calling thread's ThreadLocalRandom, keeping no random state of its own.
 */
package app.random.platform

import app.random.base.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class PlatformRandomSource : RandomSource() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
