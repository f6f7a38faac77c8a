/*
 * A suspend lambda that runs a stored Callable when it is resumed. create copies the lambda with
 * the same Callable and a new continuation. invoke calls create and then starts that copy with
 * Unit. invokeSuspend first rethrows a failed resume value, then returns the Callable's result
 * directly. Anything the Callable throws, checked exceptions included, reaches the caller without
 * being wrapped.
 */
package androidx.room;

import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class g_2 extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Callable callable;

    public g_2(Callable callable, Continuation continuation) {
        super(2, continuation);
        this.callable = callable;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each copy gets a fresh continuation but shares the same Callable, so a Callable with
        // side effects runs once per invoke.
        return new g_2(this.callable, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((g_2) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        try {
            kotlin.ResultKt.throwOnFailure(object);
            return this.callable.call();
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw keyword only satisfies the compiler, which
            // needs the catch block to end in a throw.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions from the callable unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
