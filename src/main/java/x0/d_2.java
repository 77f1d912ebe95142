package x0;

/** Three values carried together: two numbers and a text. */
public final class d_2 {
    public final Integer a;
    public final Integer b;
    public final String c;

    public d_2(Integer a, Integer b, String c) {this.a = a; this.b = b; this.c = c;}
}
