/*
 * Creates DynAnyImpl objects from a type code or from a value, refusing Principal, native and
 * abstract interface types, including through aliases.
 */
package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {
    private final org.omg.CORBA.ORB orb;

    public DynAnyFactoryImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode {
        // Run for its kind check, so a value of a refused type fails the same way as its type
        // code.
        create_dyn_any_from_type_code(value.type());
        return DynAnyImpl.make(orb, value);
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode {
        // res strips aliases, so an alias of a refused kind is refused too.
        switch (DynAnyImpl.res(type).kind().value()) {
        case TCKind._tk_Principal: case TCKind._tk_native: case TCKind._tk_abstract_interface:
            throw new InconsistentTypeCode();
        }
        return new DynAnyImpl(orb, type);
    }
}
