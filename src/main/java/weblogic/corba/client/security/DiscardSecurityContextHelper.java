/*
 * Gives DiscardSecurityContext a struct TypeCode and marshals it as a single unsigned long long.
 * SecurityTarget decodes the discard service context with this same type().
 */
package weblogic.corba.client.security;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;

/**
 * IDL helper of DiscardSecurityContext: struct { unsigned long long client_context_id; }.
 */
public final class DiscardSecurityContextHelper
{
    private static TypeCode typeCode = null;

    public static synchronized TypeCode type(){
        if (typeCode == null) {
            // The no-argument ORB.init returns the singleton ORB, which is enough to create
            // TypeCodes; the result is built once under the class lock.
            ORB orb = ORB.init();
            typeCode = orb.create_struct_tc(
                "IDL:weblogic/corba/client/security/DiscardSecurityContext:1.0",
                "DiscardSecurityContext",
                new StructMember[] {
                    new StructMember("client_context_id",
                                     orb.get_primitive_tc(TCKind.tk_ulonglong), null) });
        }
        return typeCode;
    }

    public static void insert(Any a, DiscardSecurityContext value){
        OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, value);
        // read_value takes the written bytes back into the Any, which sets its value and its
        // TypeCode together.
        a.read_value(out.create_input_stream(), type());
    }

    public static void write(OutputStream out, DiscardSecurityContext value){
        out.write_ulonglong(value.client_context_id);
    }
}
