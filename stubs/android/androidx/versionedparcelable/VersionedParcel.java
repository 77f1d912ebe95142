/*
 * Stand-in for androidx.versionedparcelable's VersionedParcel: the library is served, but its base
 * declares 29 abstract readers and writers, and VersionedParcelParcel implements three of them.
 * This base holds the three shared caches and declares just those three.
 */
package androidx.versionedparcelable;

import androidx.collection.ArrayMap;

/** Base of a parcel field reader and writer: three shared caches and field access by id. */
public abstract class VersionedParcel {
    public final ArrayMap<Object, Object> readCache;
    public final ArrayMap<Object, Object> writeCache;
    public final ArrayMap<Object, Object> classCache;

    public VersionedParcel(ArrayMap<Object, Object> readCache, ArrayMap<Object, Object> writeCache,
            ArrayMap<Object, Object> classCache) {
        this.readCache = readCache; this.writeCache = writeCache; this.classCache = classCache;
    }

    /** A reader or writer for a nested part. */
    public abstract VersionedParcel createSubParcel();

    /** Moves to the field with this id; false when there is none. */
    public abstract boolean readField(int fieldId);

    /** Starts the field with this id. */
    public abstract void setOutputField(int fieldId);
}
