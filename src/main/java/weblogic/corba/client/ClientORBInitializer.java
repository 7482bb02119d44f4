/*
 * Runs while ORB.init sets up the ORB. It builds one TransactionInterceptor and one
 * SecurityInterceptor that share a codec and PICurrent, each with its own slot. It adds both as
 * client request interceptors and registers each as an initial reference, so
 * TransactionManagerImpl and tests can fetch them from the ORB by NAME.
 */
package weblogic.corba.client;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

import weblogic.corba.client.security.SecurityInterceptor;
import weblogic.corba.client.transaction.TransactionInterceptor;

/**
 * Loaded by the ORB through the property
 * org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer.
 * Adds the transaction and security interceptors and registers each as an initial reference
 * under its NAME.
 */
public final class ClientORBInitializer
    extends LocalObject
    implements ORBInitializer
{
    public void pre_init(ORBInitInfo info){
    }

    public void post_init(ORBInitInfo info){
        try {
            // CDR encapsulation for GIOP 1.2 (major 1, minor 2), used to encode and decode service
            // context data.
            Codec codec = info.codec_factory().create_codec(
                new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            Current piCurrent = (Current) info.resolve_initial_references("PICurrent");

            TransactionInterceptor tx =
                new TransactionInterceptor(piCurrent, codec, info.allocate_slot_id());
            SecurityInterceptor sec =
                new SecurityInterceptor(piCurrent, codec, info.allocate_slot_id());
            info.add_client_request_interceptor(tx);
            info.add_client_request_interceptor(sec);
            info.register_initial_reference(TransactionInterceptor.NAME, tx);
            info.register_initial_reference(SecurityInterceptor.NAME, sec);
        } catch (org.omg.CORBA.UserException ue) {
            // A UserException here, such as an unknown PICurrent or a NAME already registered,
            // aborts ORB initialisation as INITIALIZE.
            throw new org.omg.CORBA.INITIALIZE(ue.toString());
        }
    }
}
