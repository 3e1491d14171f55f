package com.ibm.rmi.corba;

// corbaname:<corbaloc>#<string name>, resolved through the naming context found at the corbaloc.
public class Corbaname extends Corbaloc {
    public Corbaname(String url) {
        super(url);
    }
}
