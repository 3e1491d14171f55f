package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.Plugin;

// Host (application server) channel framework plug-in; the ORB holds only this interface.
public interface IIOPChannelPlugin extends Plugin {
    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();
}
