package s0;

import android.os.Parcel;
import android.util.SparseIntArray;

import l.f;

public final class b extends a_2
{
    public final Parcel e;

    public final int g;
    public final String h;
    public int j;

    public final SparseIntArray d = new SparseIntArray();
    public int i = -1;
    public int k = -1;
    public final int f;

    /**
     * Starts at the parcel's current position and reads or writes up to its data size, with an
     * empty prefix and fresh caches.
     */
    public b(Parcel p)
        {this(p, p.dataPosition(), p.dataSize(), "", new f(0), new f(0), new f(0));}

    public b(Parcel p, int offset, int limit, String pre, f readCache, f writeCache, f classCache)
    {
        super(readCache, writeCache, classCache);
        e = p; 
        f = offset; 
        g = limit; 
        j = offset;
        h = pre;
    }

    @Override public final b a() {
        Parcel p = this.e;
        int offset = p.dataPosition(); 
        // If no field has been read yet (j still equals the start offset), the child keeps this
        // limit; otherwise it ends where the current field ends.
        int limit = (this.j == this.f) ? this.g : this.j;
        return new b(p, offset, limit, this.h + "  ", this.a, this.b, this.c);
    }

    // Scans forward through size-prefixed fields until the requested id is reached.
    @Override public final boolean e(int key) {
        while (this.j < this.g) {
            if (this.k == key) return true;
            // Ids are compared as decimal strings, so 10 sorts before 9; the scan stops once the
            // current id sorts after the requested one.
            if (String.valueOf(this.k).compareTo(String.valueOf(key)) > 0) return false;
            int p = this.j;
            Parcel parcel = this.e;
            parcel.setDataPosition(p);
            // Each field starts with its total length, header included, then its id, so adding len
            // lands on the next field.
            int len = parcel.readInt();
            this.k = parcel.readInt();
            this.j += len;
        }
        return this.k == key;
    }

    // Back-patches the size of the previous field, then writes the header of the new one.
    @Override public final void h(int key) {
        int prev = this.i;
        SparseIntArray offs = this.d;
        Parcel P = this.e;
        // i starts at -1, so the first field has no earlier size to patch.
        if (prev >= 0) {
            int pos = offs.get(prev);
            int p = P.dataPosition();
            P.setDataPosition(pos);
            P.writeInt(p - pos);
            P.setDataPosition(p);
        }
        this.i = key;
        offs.put(key, P.dataPosition());
        // Placeholder length, overwritten when the next field begins.
        P.writeInt(0);
        P.writeInt(key);
    }
}
