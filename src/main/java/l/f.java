package l;

import java.util.HashMap;

/** A map used as a cache, sized up front. */
public class f extends HashMap<Object, Object> {
    public f(int capacity) {super(capacity);}
}
