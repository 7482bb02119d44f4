package weblogic.corba.client;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * Finds the ORB that a client request runs in.
 */
public final class GetORBUtil
{
    /**
     * Throws ClassCastException when the target is not an ObjectImpl stub.
     */
    public static ORB getOrb(ClientRequestInfo ri){
        return ((ObjectImpl) ri.target())._orb();
    }
}
