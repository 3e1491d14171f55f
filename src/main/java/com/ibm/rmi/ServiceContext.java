package com.ibm.rmi;

import org.omg.CORBA.portable.OutputStream;

// A service context; also used for raw tagged components, which have the same layout.
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {
    protected final int id;
    protected final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data == null ? new byte[0] : data;
    }

    public int getId() { return id; }

    public byte[] getData() { return data; }

    public void write(OutputStream out) {
        out.write_ulong(id);
        out.write_ulong(data.length);
        out.write_octet_array(data, 0, data.length);
    }

    public String toString() { return "ServiceContext[" + id + ", " + data.length + " bytes]"; }
}
