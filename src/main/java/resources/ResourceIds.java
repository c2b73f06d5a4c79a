/*
 * Four int constants; the compiler copies them into callers, so changing one takes effect only
 * after callers are recompiled.
 */
package resources;

public final class ResourceIds {
    public static final int resourceIdA = 2131951655;
    public static final int resourceIdB = 2131952062;
    public static final int resourceIdC = 2131952074;
    public static final int resourceIdD = 2131952075;
}
