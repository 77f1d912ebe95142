package p0;

/** Marks a callback; it declares no members. */
public interface j_2 {
}
