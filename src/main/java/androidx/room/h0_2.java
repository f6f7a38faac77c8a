/*
 * Holds one shared static instance, built when the class loads.
 */
package androidx.room;

import b4.e_2;

public abstract class h0_2 implements kotlin.coroutines.CoroutineContext.Key {

    public static final e_2 d;

    static {
        d = new e_2(8);
    }
}
