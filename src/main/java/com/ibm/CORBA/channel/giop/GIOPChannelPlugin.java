package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.Plugin;

// Host (application server) channel framework plug-in; the ORB holds only this interface.
public interface GIOPChannelPlugin extends Plugin {
}
