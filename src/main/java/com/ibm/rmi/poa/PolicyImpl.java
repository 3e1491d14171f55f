/*
 * Holds one POA policy as a numeric type and value. Each nested subclass fixes the type to its
 * policy id and implements the matching typed interface. In that interface, value() turns the
 * stored int back into the policy's enum with from_int. policy_type returns the stored type, so a
 * caller can tell the kinds apart before casting to the subclass interface.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.*;

// A POA policy: type 16 (thread) to 22 (request processing) and the value's int; one subclass per kind.
public class PolicyImpl extends LocalObject implements Policy {
    /**
     * val holds the enum's int value, for example ThreadPolicyValue._ORB_CTRL_MODEL, which a
     * subclass's value() maps back.
     */
    final int type, val;

    PolicyImpl(int type, int val) {
        this.type = type;
        this.val = val;
    }

    public int policy_type() {
        return type;
    }

    /**
     * Both fields are final, so returning the same instance serves as a copy.
     */
    public Policy copy() {
        return this;
    }

    /**
     * There is nothing to release, since the policy holds only two ints.
     */
    public void destroy() {
    }

    static class Thr extends PolicyImpl implements ThreadPolicy {
        /**
         * Each subclass constructor passes its own policy id constant, so new Thr(v) has type
         * THREAD_POLICY_ID.value.
         */
        Thr(int v) { super(THREAD_POLICY_ID.value, v); }
        public ThreadPolicyValue value() { return ThreadPolicyValue.from_int(val); }
    }

    static class Life extends PolicyImpl implements LifespanPolicy {
        Life(int v) { super(LIFESPAN_POLICY_ID.value, v); }
        public LifespanPolicyValue value() { return LifespanPolicyValue.from_int(val); }
    }

    static class Uniq extends PolicyImpl implements IdUniquenessPolicy {
        Uniq(int v) { super(ID_UNIQUENESS_POLICY_ID.value, v); }
        public IdUniquenessPolicyValue value() { return IdUniquenessPolicyValue.from_int(val); }
    }

    static class Assign extends PolicyImpl implements IdAssignmentPolicy {
        Assign(int v) { super(ID_ASSIGNMENT_POLICY_ID.value, v); }
        public IdAssignmentPolicyValue value() { return IdAssignmentPolicyValue.from_int(val); }
    }

    static class Implicit extends PolicyImpl implements ImplicitActivationPolicy {
        Implicit(int v) { super(IMPLICIT_ACTIVATION_POLICY_ID.value, v); }
        public ImplicitActivationPolicyValue value() { return ImplicitActivationPolicyValue.from_int(val); }
    }

    static class Retain extends PolicyImpl implements ServantRetentionPolicy {
        Retain(int v) { super(SERVANT_RETENTION_POLICY_ID.value, v); }
        public ServantRetentionPolicyValue value() { return ServantRetentionPolicyValue.from_int(val); }
    }

    static class Proc extends PolicyImpl implements RequestProcessingPolicy {
        Proc(int v) { super(REQUEST_PROCESSING_POLICY_ID.value, v); }
        public RequestProcessingPolicyValue value() { return RequestProcessingPolicyValue.from_int(val); }
    }
}
