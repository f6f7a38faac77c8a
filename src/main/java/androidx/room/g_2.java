package androidx.room;

import java.util.concurrent.Callable;

import h5.d_2;

import j5.h;

import q5.p_2;

import y5.q_2;

import i5.a_2;

/**
 * Runs the stored Callable once. create builds a fresh instance per continuation, so instances are
 * not shared between calls.
 */
public final class g_2 extends h implements p_2 {
    public final Callable d;

    public g_2(Callable callable, d_2 continuation) {
        super(2, continuation);
        this.d = callable;
    }

    @Override
    public final d_2 create(Object obj, d_2 continuation) {
        return new g_2(this.d, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((g_2) create((q_2) scope, (d_2) continuation)).invokeSuspend(d5.j_2.a);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        try {
            a_2 a_2Var = a_2.COROUTINE_SUSPENDED;
            a2.h0_2.g0(object);
            // The callable runs synchronously and its value is returned directly, so this step
            // never suspends.
            return this.d.call();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions from the callable unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
