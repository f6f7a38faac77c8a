/*
 * Abstract supplier of a java.util.Random, which each subclass provides.
 */
package app.random.base

import java.util.Random

abstract class RandomSource {
    abstract fun getRandom(): Random
}
