package x0;

/** A failed result: holds what was thrown so the receiver can tell it from a value. */
public final class b {
    public final Throwable a;

    public b(Throwable a) {this.a = a;}
}
