/*
 * Produces the EstablishContext that opens a CSIv2 context for one Subject. The context id comes
 * from ClientSecurityContext, which returns the subject's registered context or registers one with
 * a new id. No authorization elements are sent and the identity token is absent. The
 * authentication token wraps the subject's first PasswordAuthentication in a GSSUP
 * InitialContextToken, addressed to the target name taken from the mechanism list.
 */
package weblogic.corba.client.security;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;

/**
 * Builds the CSIv2 EstablishContext for a subject: its client context id and a GSSUP
 * authentication token from its PasswordAuthentication credential.
 */
public final class EstablishContextImpl
{
    private final CompoundSecMechListImpl mechList;
    private final Subject subject;
    private final Codec codec;
    private final ORB orb;

    public EstablishContextImpl(CompoundSecMechListImpl mechList, Subject subject, Codec codec,
                                ORB orb){
        this.mechList = mechList;
        this.subject = subject;
        this.codec = codec;
        this.orb = orb;
    }

    public EstablishContext getContext()
        throws InvalidTypeForEncoding, UnsupportedEncodingException
    {
        IdentityToken identity = new IdentityToken();
        // No identity assertion: the client authenticates only as itself.
        identity.absent(true);
        return new EstablishContext(
            ClientSecurityContext.createClientContext(subject).getContextId(),
            new AuthorizationElement[0], identity, createAuthenticationToken());
    }

    /**
     * A GSS token: 0x60, its DER length, the GSSUP OID, then the CDR encoded
     * InitialContextToken. Empty when the target has no GSSUP mechanism or the subject no
     * PasswordAuthentication.
     */
    private byte[] createAuthenticationToken()
        throws InvalidTypeForEncoding, UnsupportedEncodingException
    {
        byte[] targetName = mechList.getGSSUPTargetName();
        Iterator<PasswordAuthentication> creds =
            subject.getPrivateCredentials(PasswordAuthentication.class).iterator();
        if (targetName == null || !creds.hasNext()) return new byte[0];

        PasswordAuthentication pa = creds.next();
        Any a = orb.create_any();
        InitialContextTokenHelper.insert(a, new InitialContextToken(
            pa.getUserName().getBytes("UTF-8"),
            new String(pa.getPassword()).getBytes("UTF-8"), targetName));
        byte[] token = codec.encode_value(a);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x60);
        // The DER length counts the OID and the encoded token, but not the 0x60 tag or the length
        // bytes themselves.
        int length = CompoundSecMechListImpl.GSSUP_OID.length + token.length;
        // Below 0x80 the length is one byte; otherwise 0x80|n comes first, followed by n
        // big-endian bytes. Example: length 300 (0x12C) gives n = 2, so the bytes 0x82 and 0x01
        // come from here, and 0x2C comes from the write below, since write(int) keeps only the low
        // 8 bits.
        if (length >= 0x80) {
            int n = length >= 0x10000 ? 3 : length >= 0x100 ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i > 0; i--) out.write(length >> (8 * i));
        }
        out.write(length);
        out.write(CompoundSecMechListImpl.GSSUP_OID, 0, CompoundSecMechListImpl.GSSUP_OID.length);
        out.write(token, 0, token.length);
        return out.toByteArray();
    }
}
