/*
 * Client-side portable interceptor that carries the calling thread's transaction to remote calls.
 * setTransaction stores a UserTransaction as a value in a PI Current slot, or an empty Any when it
 * is null. On send_request the interceptor reads that slot from the request info, casts any stored
 * value to TransactionManagerImpl, and, when it has a propagation context, encodes it with the
 * codec and attaches it under service context id 0. The reply and poll hooks only log when
 * debugging is on.
 */
package weblogic.corba.client.transaction;

import java.io.Serializable;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;

import weblogic.corba.client.GetORBUtil;
import weblogic.corba.j2ee.transaction.TransactionManagerImpl;

public final class TransactionInterceptor
  extends LocalObject
  implements ClientRequestInterceptor
{
    /**
     * Boolean.getBoolean is true only for the value "true", ignoring case, and any exception while
     * reading the property gives false.
     */
    private static final boolean getDebug() {
        try {
            return Boolean.getBoolean("weblogic.debug.client.ots");
        }
        catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Evaluated once when the class loads.
     */
    private static final boolean DEBUG = getDebug();
    public  static final String NAME = "TransactionInterceptor";
    /**
     * Service context id used both to attach the outgoing propagation context and to look one up
     * in a reply.
     */
    private static final int TX_CONTEXT = 0;

    private Current piCurrent;
    private Codec codec;
    private int slot;

    public TransactionInterceptor(Current piCurrent, Codec codec, int slot){
        this.piCurrent = piCurrent;
        this.codec = codec;
        this.slot = slot;
    }


    public String name(){
        return NAME;
    }

    /**
     * Set the current transaction of this thread.
     */
    public void setTransaction(UserTransaction ut, ORB orb)
        throws SystemException {
        try{
            Any current = orb.create_any();
            // A null transaction leaves the Any empty, so send_request sees tk_null and attaches
            // nothing.
            if(ut != null)
                current.insert_Value((Serializable)ut);
            piCurrent.set_slot(this.slot, current);
        } catch (InvalidSlot is){
            throw new SystemException(is.getMessage());
        } catch (ClassCastException cce) {
            throw new SystemException(cce.getMessage());
        }
    }

    public void destroy(){
    }

    /**
     * Helper method to check if the client is in a transaction, if so,
     * attach content to mark the transaction context when a remote call made.
     */
    public void send_request(ClientRequestInfo ri)  throws ForwardRequest {
        if (DEBUG) p("send_request(<"
                     + Integer.toHexString(ri.effective_target()._hash(Integer.MAX_VALUE))
                     + ">." + ri.operation() + ")");
        // InvalidSlot is swallowed below, so the request still goes out, just without a
        // transaction context.
        try {
            // The request's slot table is copied from the thread's PI Current when the invocation
            // starts, so setTransaction must run before the remote call to take effect.
            Any any = ri.get_slot(this.slot);
            // if slot has been initialized, check the type as null
            if(!any.type().kind().equals(TCKind.tk_null)){
                TransactionManagerImpl ut =
                  (TransactionManagerImpl) any.extract_Value();
                // A transaction with no propagation context adds no service context at all.
                if (ut.get_txcontext() != null){
                    ri.add_request_service_context(
                        createTxContext(ut.get_txcontext(), GetORBUtil.getOrb(ri)), true);
                }
            }
        } catch (InvalidSlot is) {
        }
    }

    public void send_poll(ClientRequestInfo ri){
        if (DEBUG) p("send_poll(" + ri.operation() + ")");
    }

    public void receive_reply(ClientRequestInfo ri){
        if (DEBUG) p("receive_reply(" + ri.operation() + ")");
    }

    public void receive_exception(ClientRequestInfo ri)
        throws ForwardRequest {
        if (DEBUG) p("receive_exception(" + ri.operation() + ")");
    }

    public void receive_other(ClientRequestInfo ri){
        if (DEBUG) p("receive_other(" + ri.operation() + ")");
    }

    /**
     * Returns null when the reply has no transaction context or its bytes do not decode as a
     * PropagationContext.
     */
    private PropagationContext getTxContext(ClientRequestInfo ri){
        try {
            ServiceContext txsc =
                ri.get_reply_service_context(TX_CONTEXT);
            if(DEBUG) p("found tx context for "+ri.operation()+"()");
            Any a = codec.decode_value(txsc.context_data,
                                           PropagationContextHelper.type());
            return PropagationContextHelper.extract(a);
        } catch(TypeMismatch tm){
            if (DEBUG) p("bad tx context in request target for: "+ri.operation()+"()");
        } catch(FormatMismatch fm){
            if (DEBUG) p("bad tx context in request target for: "+ri.operation()+"()");
        } catch (BAD_PARAM bpe) {
            switch (bpe.minor) {
                // This minor is read as an absent context and ends in null; any other BAD_PARAM is
                // rethrown.
                case 1330446362 :
                    if (DEBUG) p("no tx context in request target for: "+ri.operation()+"()");
                    break;
                default :
                    if (DEBUG) bpe.printStackTrace();
                    throw bpe;
            }
        }
        return null;
    }

    /**
     * An encoding failure is logged and gives null instead of a service context.
     */
    private ServiceContext createTxContext(PropagationContext ctx, ORB orb) {
        try {
            if(DEBUG) p("createTxContext(" + ctx + ")");
            Any a = orb.create_any();
            PropagationContextHelper.insert(a, ctx);
            byte[] cdr = codec.encode_value(a);
            return new ServiceContext(TX_CONTEXT, cdr);
        } catch(InvalidTypeForEncoding itfee){
            if (DEBUG) p("couldn't marshal tx context");
        }
        return null;
    }

    protected static void p(String s){
        System.err.println("<TransactionInterceptor> " + s);
    }
}
