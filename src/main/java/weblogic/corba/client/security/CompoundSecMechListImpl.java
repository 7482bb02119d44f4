package weblogic.corba.client.security;

import java.util.Arrays;

import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.IOP.Codec;

/**
 * The target's CSIv2 mechanism list, as found in its IOR (component 33).
 */
public final class CompoundSecMechListImpl
{
    /** DER encoding of the GSSUP mechanism OID 2.23.130.1.1.1. */
    public static final byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };

    private final CompoundSecMechList mechList;

    public CompoundSecMechListImpl(CompoundSecMechList mechList, Codec codec){
        this.mechList = mechList;
    }

    /**
     * Returns the target_name of the first mechanism whose authentication layer supports
     * EstablishTrustInClient with GSSUP, or null if there is none.
     */
    public byte[] getGSSUPTargetName(){
        // Mechanisms are tried in list order and the first match wins, even if a later one also
        // qualifies.
        for (CompoundSecMech mech : mechList.mechanism_list) {
            AS_ContextSec as = mech.as_context_mech;
            // target_supports is a bit mask, so other bits set alongside EstablishTrustInClient do
            // not matter.
            if ((as.target_supports & EstablishTrustInClient.value) != 0
                && Arrays.equals(as.client_authentication_mech, GSSUP_OID))
                return as.target_name;
        }
        return null;
    }
}
