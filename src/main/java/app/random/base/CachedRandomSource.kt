package app.random.base

import java.util.Random
import n4.b_2

class CachedRandomSource : RandomSource() {

    private val randomHolder = b_2(2)

    override fun getRandom(): Random = randomHolder.get() as Random

}
