package com.ibm.CORBA.iiop;

// Host (application server) plug-in; the ORB holds only this interface. Refusals raise NO_PERMISSION.
public interface J2EEContainerPlugin extends Plugin {
    void checkRegister_value_factory(String repositoryId);

    void checkUnregister_value_factory(String repositoryId);
}
