// Stand-in for the application server's IIOP side (see README), not the server itself.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.MTMessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_NULL_TAG;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TransactionService;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import weblogic.corba.client.security.CompoundSecMechListImpl;
import weblogic.corba.client.security.DiscardSecurityContextHelper;

/**
 * Stand-in for the server's CSIv2 target, not a real one: it puts a GSSUP mechanism list into
 * every IOR, checks GSSUP user and password against the users it was started with, keeps the
 * contexts it established, and prints one line for each request it receives.
 */
public final class SecurityTarget
    extends LocalObject
    implements ORBInitializer, IORInterceptor, ServerRequestInterceptor
{
    static final Map<String, String> USERS = new HashMap<>();
    /** Established contexts: client context id to user name. */
    public static final Map<Long, String> CONTEXTS = new ConcurrentHashMap<>();

    private static final int DISCARD = 1111834893;
    private static final short TRUST_IN_CLIENT = EstablishTrustInClient.value;

    private Codec codec;
    private TaggedComponent mechList;

    public String name(){
        return "SecurityTarget";
    }

    public void destroy(){
    }

    public void pre_init(ORBInitInfo info){
    }

    public void post_init(ORBInitInfo info){
        try {
            codec = info.codec_factory().create_codec(
                new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            CompoundSecMech mech = new CompoundSecMech(TRUST_IN_CLIENT,
                new TaggedComponent(TAG_NULL_TAG.value, new byte[0]),
                new AS_ContextSec(TRUST_IN_CLIENT, TRUST_IN_CLIENT,
                                  CompoundSecMechListImpl.GSSUP_OID,
                                  "default".getBytes(StandardCharsets.UTF_8)),
                new SAS_ContextSec((short) 0, (short) 0, new ServiceConfiguration[0],
                                   new byte[0][], 0));
            Any a = ORB.init().create_any();
            CompoundSecMechListHelper.insert(a,
                new CompoundSecMechList(true, new CompoundSecMech[] { mech }));
            mechList = new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, codec.encode_value(a));
            info.add_ior_interceptor(this);
            info.add_server_request_interceptor(this);
        } catch (UserException ue) {
            throw new org.omg.CORBA.INITIALIZE(ue.toString());
        }
    }

    public void establish_components(IORInfo info){
        info.add_ior_component(mechList);
    }

    public void receive_request_service_contexts(ServerRequestInfo ri){
    }

    public void receive_request(ServerRequestInfo ri){
        String user = "anonymous", sas = "none", otid = "none", discarded = "none";
        ContextError error = null;
        try {
            ServiceContext sc = getContext(ri, DISCARD);
            if (sc != null) {
                long id = codec.decode_value(sc.context_data, DiscardSecurityContextHelper.type())
                               .create_input_stream().read_ulonglong();
                CONTEXTS.remove(id);
                discarded = String.valueOf(id);
            }
            sc = getContext(ri, TransactionService.value);
            if (sc != null) {
                otid = HexFormat.of().formatHex(PropagationContextHelper.extract(codec.decode_value(
                    sc.context_data, PropagationContextHelper.type())).current.otid.tid);
            }
            sc = getContext(ri, SecurityAttributeService.value);
            if (sc != null) {
                SASContextBody body = SASContextBodyHelper.extract(
                    codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
                SASContextBody reply = new SASContextBody();
                if (body.discriminator() == MTEstablishContext.value) {
                    sas = "EstablishContext";
                    long id = body.establish_msg().client_context_id;
                    user = authenticate(body.establish_msg().client_authentication_token);
                    if (user == null) {
                        error = new ContextError(id, 1, 1, new byte[0]);
                    } else {
                        CONTEXTS.put(id, user);
                        reply.complete_msg(new CompleteEstablishContext(id, true, new byte[0]));
                        ri.add_reply_service_context(encode(reply), true);
                    }
                }
                else if (body.discriminator() == MTMessageInContext.value) {
                    sas = "MessageInContext";
                    long id = body.in_context_msg().client_context_id;
                    user = CONTEXTS.get(id);
                    if (user == null) error = new ContextError(id, 4, 1, new byte[0]);
                }
                if (error != null) {
                    reply.error_msg(error);
                    ri.add_reply_service_context(encode(reply), true);
                }
            }
        } catch (UserException ue) {
            throw new MARSHAL(ue.toString());
        }
        IIOPServer.log(ri.operation() + " user=" + (error == null ? user : "rejected")
                       + " sas=" + sas + " otid=" + otid + " discarded=" + discarded);
        if (error != null) throw new NO_PERMISSION("CSIv2 ContextError " + error.major_status);
    }

    /** The GSSUP user of a GSS token whose password matches, or null. */
    private String authenticate(byte[] token) throws UserException {
        if (token.length == 0) return null;
        int i = 2;                                // after 0x60 and the first length byte
        if ((token[1] & 0x80) != 0) i += token[1] & 0x7f;
        i += 2 + token[i + 1];                    // the mechanism OID
        InitialContextToken ict = InitialContextTokenHelper.extract(codec.decode_value(
            Arrays.copyOfRange(token, i, token.length), InitialContextTokenHelper.type()));
        String user = new String(ict.username, StandardCharsets.UTF_8);
        String password = new String(ict.password, StandardCharsets.UTF_8);
        // Checks only the user:password pairs given to IIOPServer.start, not any server security
        // realm.
        return password.equals(USERS.get(user)) ? user : null;
    }

    private ServiceContext encode(SASContextBody body) throws UserException {
        Any a = ORB.init().create_any();
        SASContextBodyHelper.insert(a, body);
        return new ServiceContext(SecurityAttributeService.value, codec.encode_value(a));
    }

    private static ServiceContext getContext(ServerRequestInfo ri, int id){
        try {
            return ri.get_request_service_context(id);
        } catch (BAD_PARAM none) {
            return null;
        }
    }

    public void send_reply(ServerRequestInfo ri){
    }

    public void send_exception(ServerRequestInfo ri){
    }

    public void send_other(ServerRequestInfo ri){
    }
}
