package androidx.versionedparcelable;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class VersionedParcelParcel extends VersionedParcel
{
    public final Parcel parcel;

    public final int end;
    public final String prefix;
    public int nextRead;

    public final SparseIntArray fieldOffsets = new SparseIntArray();
    public int currentField = -1;
    public int fieldId = -1;
    public final int offset;

    /**
     * Starts at the parcel's current position and reads or writes up to its data size, with an
     * empty prefix and fresh caches.
     */
    public VersionedParcelParcel(Parcel p)
        {this(p, p.dataPosition(), p.dataSize(), "", new ArrayMap<>(0), new ArrayMap<>(0), new ArrayMap<>(0));}

    public VersionedParcelParcel(Parcel p, int offset, int limit, String pre, ArrayMap<Object, Object> readCache,
            ArrayMap<Object, Object> writeCache, ArrayMap<Object, Object> classCache)
    {
        super(readCache, writeCache, classCache);
        parcel = p;
        this.offset = offset;
        end = limit;
        nextRead = offset;
        prefix = pre;
    }

    @Override public final VersionedParcelParcel createSubParcel() {
        int start = parcel.dataPosition();
        // If no field has been read yet (nextRead still equals the start offset), the child keeps
        // this limit; otherwise it ends where the current field ends.
        int limit = (this.nextRead == this.offset) ? this.end : this.nextRead;
        return new VersionedParcelParcel(parcel, start, limit, this.prefix + "  ", this.readCache, this.writeCache, this.classCache);
    }

    // Scans forward through size-prefixed fields until the requested id is reached.
    @Override public final boolean readField(int key) {
        while (this.nextRead < this.end) {
            if (this.fieldId == key) return true;
            // Ids are compared as decimal strings, so 10 sorts before 9; the scan stops once the
            // current id sorts after the requested one.
            if (String.valueOf(this.fieldId).compareTo(String.valueOf(key)) > 0) return false;
            parcel.setDataPosition(this.nextRead);
            // Each field starts with its total length, header included, then its id, so adding len
            // lands on the next field.
            int len = parcel.readInt();
            this.fieldId = parcel.readInt();
            this.nextRead += len;
        }
        return this.fieldId == key;
    }

    // Back-patches the size of the previous field, then writes the header of the new one.
    @Override public final void setOutputField(int key) {
        // currentField starts at -1, so the first field has no earlier size to patch.
        if (currentField >= 0) {
            int pos = fieldOffsets.get(currentField);
            int p = parcel.dataPosition();
            parcel.setDataPosition(pos);
            parcel.writeInt(p - pos);
            parcel.setDataPosition(p);
        }
        this.currentField = key;
        fieldOffsets.put(key, parcel.dataPosition());
        // Placeholder length, overwritten when the next field begins.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
