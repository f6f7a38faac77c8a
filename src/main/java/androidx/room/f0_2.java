package androidx.room;

import app.database.d_2;

/**
 * Abstract and empty here; subclasses must supply every d_2 member.
 */
public abstract class f0_2 implements d_2 {
}
