/*
 * A closed set of exactly two instances, ALWAYS and NEVER, fixed by the private constructor, so
 * identity comparison is enough.
 */
package com.ibm.CORBA.channel.orb;

public final class ORBWorkQueueUsePolicy {
    public static final ORBWorkQueueUsePolicy ALWAYS = new ORBWorkQueueUsePolicy("ALWAYS");
    public static final ORBWorkQueueUsePolicy NEVER = new ORBWorkQueueUsePolicy("NEVER");

    private final String name;

    private ORBWorkQueueUsePolicy(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
