package com.ibm.rmi.corba;

// Keeps the TypeCodes that recursive TypeCodes refer to.
public interface TypeCodeFactory {
    void setTypeCode(String id, TypeCodeImpl code);

    TypeCodeImpl getTypeCode(String id);
}
