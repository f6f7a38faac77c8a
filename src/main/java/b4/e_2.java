/*
 * Immutable holder of a single int, which the constructor sets.
 */
package b4;

/**
 * Stands for a class of the shrunk build that no library class can be told for; it keeps the
 * one value its only caller, androidx.room.h0_2, builds it with.
 */
public final class e_2 {
    public final int a;

    public e_2(int a) {
        this.a = a;
    }
}
