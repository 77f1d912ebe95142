package s0;

import l.f;

/** Base of a parcel field reader and writer: three shared caches and field access by id. */
public abstract class a_2 {
    public final f a;
    public final f b;
    public final f c;

    public a_2(f a, f b, f c) {this.a = a; this.b = b; this.c = c;}

    /** A reader or writer for a nested part. */
    public abstract a_2 a();

    /** Moves to the field with this id; false when there is none. */
    public abstract boolean e(int key);

    /** Starts the field with this id. */
    public abstract void h(int key);
}
