/*
 * Gives IOR interceptors a view of one profile under construction and of the POA it belongs to;
 * for the ORB's own profile the POA is null. Components added go straight into the profile, so
 * interceptors change it in place. Policy, manager id and state come from the POA, with fixed
 * answers when there is none.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.poa.POAImpl;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.*;

// What IOR interceptors see: the profile being built and its POA (null for the ORB's own profile).
class IORInfoImpl extends LocalObject implements IORInfo {
    private final Profile profile;
    private final POAImpl poa;

    IORInfoImpl(Profile profile, POAImpl poa) {
        this.profile = profile;
        this.poa = poa;
    }

    public Policy get_effective_policy(int type) {
        // Without a POA no policy exists, so every type ends in INV_POLICY below.
        Policy p = poa == null ? null : poa.policy(type);
        if (p == null) throw RequestInfoImpl.noPolicy(type);
        return p;
    }

    public void add_ior_component(TaggedComponent c) { profile.addComponent(c.tag, c.component_data); }

    public void add_ior_component_to_profile(TaggedComponent c, int id) {
        // Only the IIOP profile is held here, so any other profile id is refused before anything
        // is added.
        if (id != Profile.TAG_INTERNET_IOP) throw new BAD_PARAM("No profile " + id, 1330446365, CompletionStatus.COMPLETED_NO);
        add_ior_component(c);
    }

    /**
     * Identity hash of the manager object, so POAs sharing one manager report the same id; 0 is
     * returned when there is no POA.
     */
    public int manager_id() { return poa == null ? 0 : System.identityHashCode(poa.the_POAManager()); }

    /**
     * Without a POA the state is reported as ACTIVE.
     */
    public short state() { return poa == null ? ACTIVE.value : (short) poa.the_POAManager().get_state().value(); }

    public ObjectReferenceTemplate adapter_template() { throw new NO_IMPLEMENT("adapter_template", 0, CompletionStatus.COMPLETED_NO); }

    public ObjectReferenceFactory current_factory() { throw new NO_IMPLEMENT("current_factory", 0, CompletionStatus.COMPLETED_NO); }

    public void current_factory(ObjectReferenceFactory f) { throw new NO_IMPLEMENT("current_factory", 0, CompletionStatus.COMPLETED_NO); }
}
