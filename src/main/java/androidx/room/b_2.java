package androidx.room;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Abstract and empty here; subclasses must supply every SupportSQLiteOpenHelper member.
 */
public abstract class b_2 implements SupportSQLiteOpenHelper {
}
