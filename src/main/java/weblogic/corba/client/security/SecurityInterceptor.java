/*
 * Client-side portable interceptor that adds CSIv2 security attribute service contexts to outgoing
 * requests and tracks the stateful security contexts the server agrees to keep. On each
 * send_request it takes the current subject from SubjectManager. For a non-anonymous SubjectProxy
 * that has a Subject, it either reuses a stored MessageInContext or builds an EstablishContext
 * from the target's CSI mechanism list. receive_reply stores a MessageInContext when the server
 * completes a stateful context. receive_exception and removeClientSecurityContext drop client
 * contexts and push their ids onto a synchronized stack. Each later send_request pops at most one
 * id and sends a discard context for it.
 */
package weblogic.corba.client.security;

import java.io.UnsupportedEncodingException;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.MTCompleteEstablishContext;
import org.omg.CSI.MTContextError;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;

import weblogic.corba.client.GetORBUtil;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

/**
 *
 * Security Client Interceptor.
 *
 */
public final class SecurityInterceptor
    extends LocalObject
    implements ClientRequestInterceptor
{
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; any
     * exception raised while reading it, such as a SecurityException, gives false instead of
     * breaking class initialization.
     */
    private static boolean getDebug() {
        try {
            return Boolean.getBoolean("weblogic.debug.client.security");
        }
        catch (Exception ignore) { return false; }
    }

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean DEBUG = getDebug();

    /**
     * Starting capacity of the removed-id stack; pushRemovedContextId doubles the array when it is
     * full.
     */
    private static final int INITIAL_CONTEXT_IDS_LENGTH = 16;

    /** PI name */
    public  static final String         NAME                  = "SecurityInterceptor";
    /** SAS service context id */
    public  static final int            SecurityAttributeService = 0x0000000F;
    /** minor code of status SAS ContextError */
    public  static int                  CEMinor               = 0x00000001;
    public  static int                  CEMajorInvalidEvidence     = 1;
    public  static int                  CEMajorInvalidMechanism    = 2;
    public  static int                  CEMajorConflictingEvidence = 3;
    public  static int                  CEMajorNoContext           = 4;

    /**
     * Passed to every getCurrentSubject call; stays null when the privileged lookup in the
     * constructor is denied.
     */
    private AbstractSubject             kernelId = null;

    /** PI current */
    private Current piCurrent;
    /** PI codec */
    private Codec codec;
    /**
     * Index of the PI Current slot that setSubject writes.
     */
    private int slot;

    /**
     * Stack of client context ids already removed locally whose discard context has not yet been
     * sent; removedContextIdTopIndex of -1 means empty, and both fields are touched only inside
     * the synchronized push and pop methods.
     */
    private long[] removedContextIds = new long[INITIAL_CONTEXT_IDS_LENGTH];
    private int removedContextIdTopIndex = -1;

    public SecurityInterceptor(Current piCurrent, Codec codec, int slot){
        this.piCurrent = piCurrent;
        this.codec     = codec;
        this.slot      = slot;

        // Only AccessControlException is absorbed, leaving kernelId null; any other failure of the
        // lookup propagates out of the constructor.
        try {
            kernelId = (AbstractSubject) AccessController
                       .doPrivileged(SubjectManager.getKernelIdentityAction());
        }
        catch(java.security.AccessControlException ace) {
            //drop it...
        }
    }

    /**
     * Name of the interceptor
     */
    public String name(){
        return NAME;
    }

    /**
     * Store the subject in the PI current slot, or an empty value if null.
     */
    public void setSubject(Subject subject, ORB orb){
        // A null subject leaves the Any freshly created with no value, so the slot is cleared
        // rather than left holding an earlier subject; InvalidSlot is rethrown as an unchecked
        // SecurityException carrying the same message.
        try {
            Any current = orb.create_any();
            if (subject != null) {
                current.insert_Value(subject);
            }

            piCurrent.set_slot(slot, current);
        } catch (InvalidSlot is) {
            throw new SecurityException(is.getMessage());
        }
    }

    public void destroy(){
    }

    /**
     * Implementation of ClientRequestInterceptor interface.
     * Adds the security service context of the current subject
     * and, if pending, a discard context for a removed client context.
     */
    public void send_request(ClientRequestInfo ri) throws ForwardRequest {
        // The target's hash only tells targets apart in the log.
        if (DEBUG) p("send_request(<"
                     + Integer.toHexString(ri.effective_target()._hash(Integer.MAX_VALUE))
                     + ">." + ri.operation() + ")");
        try {
            AbstractSubject subject = SubjectManager.getSubjectManager().getCurrentSubject(kernelId);
            // Returning here also skips the discard step below, so pending removed ids stay on the
            // stack until a non-anonymous request is sent.
            if (subject == SubjectProxy.ANON) {
                return;
            }
            else if(subject instanceof SubjectProxy) {
                Subject ctx = subject.getSubject();

                // add x509 cert/establish ctx
                if (ctx != null) {
                    ClientSecurityContext csc =
                        ClientSecurityContext.getClientContext(ctx);
                    // A MessageInContext stored by receive_reply is preferred, so the request
                    // refers to the server's established context by id instead of carrying a new
                    // EstablishContext.
                    if(csc != null && csc.getServiceContext() != null) {
                        if(DEBUG) p("adding MessageInContext");
                        ri.add_request_service_context(csc.getServiceContext(), true);
                    }
                    else {
                        // Only the first mechanism-list component is used; if the target has none,
                        // get_effective_components throws BAD_PARAM, which is handled at the
                        // bottom of this method.
                        TaggedComponent[] comp =
                          ri.get_effective_components(TAG_CSI_SEC_MECH_LIST.value);
                        if(DEBUG) p("adding security context from "+comp.length+" components for "+ctx);
                        ri.add_request_service_context(
                                createEstablishContext(comp[0], ctx, ri), true);
                    } // !csc
                } // ctx != null
                else if(DEBUG) p("null security context for "+Thread.currentThread());
            }
            else if(DEBUG) p("no security context for "+Thread.currentThread());

            // add the discard security context
            long removedContextId = popRemovedContextId();
            // popRemovedContextId returns -1 when the stack is empty, so only a positive id adds a
            // discard context; with one id per request, three pending ids take three requests to
            // drain.
            if(removedContextId > 0) {
                ri.add_request_service_context(
                        createDiscardSecurityContext(removedContextId, ri), true);
            }
        }
        catch(org.omg.CORBA.UserException ue) {
            // Codec and encoding failures are logged only, and the request goes out without a
            // security context.
            if (DEBUG) p("couldn't marshal security context: " + ue);
        }
        catch(java.io.UnsupportedEncodingException uee){
            if (DEBUG) p("couldn't marshal security context: " + uee);
        }
        catch (BAD_PARAM bp) {
            // BAD_PARAM carrying this one minor code is logged and swallowed, so the request
            // proceeds unprotected; any other minor is rethrown and fails the request.
            switch (bp.minor) {
                case 1330446364 :
                    if (DEBUG) p("no mech list in request target for: "+ri.operation()+"()");
                    break;
                default:
                    if (DEBUG) bp.printStackTrace();
                    if (DEBUG) p("couldn't marshal security context: " + bp);
                    throw bp;
            }
        }
    }

    public void send_poll(ClientRequestInfo ri){
        if (DEBUG) p("send_poll(" + ri.operation() + ")");
    }

    /**
     * If the server returned a stateful CompleteEstablishContext, store
     * a MessageInContext for its client context id so that later
     * requests can reuse the established context.
     */
    public void receive_reply(ClientRequestInfo ri){
        if (DEBUG) p("receive_reply(" + ri.operation() + ")");
        try {
            // A null result means the reply had no SAS context; a MARSHAL thrown for a
            // ContextError or an unknown body is a system exception, is not caught below, and
            // propagates out of this method.
            CompleteEstablishContext cec = getCompleteEstablishContext(ri);
            // Stateless completions keep nothing, so later requests send a full EstablishContext
            // again.
            if(cec != null && cec.context_stateful) {
                // The context is looked up by the id the server echoed back, and its stored
                // MessageInContext is what send_request later reads through getServiceContext.
                ClientSecurityContext.getClientContext(cec.client_context_id)
                                     .setServiceContext(
                                         createMessageInContext(cec.client_context_id,
                                                                GetORBUtil.getOrb(ri)));
            }
        }
        catch(org.omg.CORBA.UserException ue) {
            if(DEBUG) ue.printStackTrace();
        }
    }

    /**
     * If the service sent an exception, then the client should remove its
     * security context.
     * Normally, we call removeClientContext() here.  If there is a
     * ContextError, it can actually contain a client_context_id that
     * we need to remove.
     */
    public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
        //if the reply is a system exception containing a ContextError
        //from NO_CONTEXT, then we need to explicitly remove the
        //client side context associated with the ContextError
        ContextError ce = getContextError(ri);

        // No ContextError (a user exception, no SAS context, or an undecodable one) removes the
        // calling thread's own context. A ContextError with major NoContext and minor CEMinor
        // removes the context it names and throws ForwardRequest to the same target so the ORB
        // resends the request. Any other ContextError changes nothing.
        if (ce == null){ //no error, so remove my own client context
            removeClientSecurityContext();
        }
        else if(isUnknownContext(ce)){ //is a real unknown context error
            //remove the context named by the ContextError
            removeMatchingClientContext(ce.client_context_id);
            //retry request
            throw new ForwardRequest(ri.effective_target());
        }
    }

    /**
     * For example, major_status 4 with minor_status 1 gives true, while major 1 (invalid evidence)
     * with minor 1 gives false.
     */
    private boolean isUnknownContext(ContextError ce){
        return (ce.major_status == CEMajorNoContext &&
                ce.minor_status == CEMinor);
    }

    /**
     * Used to remove a client security context that did not
     * originate from the running client calling receive_exception,
     * i.e., through the <code>ContextError</code>.
     */
    private void removeMatchingClientContext(long client_context_id){
        // Only an id still registered is removed and queued, so a second ContextError naming the
        // same id queues no second discard.
        if(ClientSecurityContext.getClientContext(client_context_id) != null) {
            ClientSecurityContext.removeClientContext(client_context_id);
            pushRemovedContextId(client_context_id);
        }
    }

    public void receive_other(ClientRequestInfo ri){
        if (DEBUG) p("receive_other(" + ri.operation() + ")");
    }

    //===========================================================

    private ServiceContext
        createEstablishContext(TaggedComponent comp, Subject subject, ClientRequestInfo requestInfo)
        throws InvalidTypeForEncoding,
               UnsupportedEncodingException,
               FormatMismatch,
               TypeMismatch
    {
        // The Any holding the decoded mechanism list is later reused for the SAS body;
        // SASContextBodyHelper.insert replaces both its type and its value before encoding.
        Any a = codec.decode_value(comp.component_data,
                                    CompoundSecMechListHelper.type());
        CompoundSecMechListImpl csml = new CompoundSecMechListImpl(
                CompoundSecMechListHelper.extract(a), codec);

        SASContextBody sas = new SASContextBody();
        EstablishContextImpl ec = new EstablishContextImpl(
                csml, subject, codec, GetORBUtil.getOrb(requestInfo));
        sas.establish_msg(ec.getContext());
        SASContextBodyHelper.insert(a, sas);

        byte[] cdr = codec.encode_value(a);
        // The encoded SASContextBody travels under the SAS service context id, and the server
        // decodes it with the same codec format.
        return new ServiceContext(SecurityAttributeService, cdr);
    }

    private ServiceContext createMessageInContext(long contextId, ORB orb)
        throws InvalidTypeForEncoding,FormatMismatch
    {
        SASContextBody sas = new SASContextBody();
        // The false flag sends the id as a plain reference to the server's stateful context,
        // without asking the server to discard it.
        sas.in_context_msg(new MessageInContext(contextId, false));
        Any a = orb.create_any();
        SASContextBodyHelper.insert(a, sas);
        byte[] cdr = codec.encode_value(a);
        return new ServiceContext(SecurityAttributeService, cdr);
    }

    private ServiceContext
            createDiscardSecurityContext(long contextId, ClientRequestInfo ri)
        throws InvalidTypeForEncoding,FormatMismatch
    {
        ORB orb = GetORBUtil.getOrb(ri);
        Any a = orb.create_any();
        DiscardSecurityContextHelper.insert(a,
                                            new DiscardSecurityContext(contextId));
        byte[] cdr = codec.encode_value(a);
        // The discard message goes under its own literal service context id, separate from
        // SecurityAttributeService, so it sits next to any SAS context in the same request.
        return new ServiceContext(1111834893, cdr);
    }

    /**
     * Retrieve a CompleteEstablishContext object, which was received
     * from the reply context, or null if the reply carries no
     * <code>SAS</code> context.
     */
    private CompleteEstablishContext getCompleteEstablishContext(ClientRequestInfo ri)
            throws TypeMismatch, FormatMismatch
    {
        try {
            //get the SAS reply as an invocation service context
            ServiceContext secsc = ri.get_reply_service_context(SecurityAttributeService);
            if(DEBUG) p("found SAS context for "+ri.operation()+"()");
            //demarshal the SAS body
            Any a = codec.decode_value(secsc.context_data,
                                       SASContextBodyHelper.type());
            SASContextBody sas = SASContextBodyHelper.extract(a);
            //extract CompleteEstablishContext
            switch (sas.discriminator()) {
                case MTCompleteEstablishContext.value: {
                    return sas.complete_msg();
                }
                case MTContextError.value: {
                    throw new org.omg.CORBA.MARSHAL("CSI authentication error");
                }
                default: {
                    throw new org.omg.CORBA.MARSHAL("Unsupported CSI reply");
                }
            }
        }
        catch (BAD_PARAM bpe) {
            switch (bpe.minor) {
                // This minor is read as an absent SAS context; any other BAD_PARAM is rethrown.
                case 1330446362 :
                    return null;

                default :
                    throw bpe;
            }
        }
    }

    /**
     * Retrieve a ContextError object, if it exists, which was received
     * from the reply context of a system exception.
     */
    private ContextError getContextError(ClientRequestInfo ri) {
        // Only SYSTEM_EXCEPTION replies are inspected; every other status returns null, which
        // makes receive_exception remove the caller's own context.
        if(ri.reply_status() != org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value) {
            return null;
        }

        try {
            //get the SAS reply as an invocation service context
            ServiceContext secsc = ri.get_reply_service_context(SecurityAttributeService);
            if(DEBUG) p("found SAS ContextError for "+ri.operation()+"()");
            //demarshal the SAS body
            Any a = codec.decode_value(secsc.context_data,
                                       SASContextBodyHelper.type());
            SASContextBody sas = SASContextBodyHelper.extract(a);
            //extract ContextError
            if (sas.discriminator() == MTContextError.value) {
                // Any SAS body other than a ContextError also yields null.
                return sas.error_msg();
            }
            return null;
        }
        catch (BAD_PARAM bpe)
        {
            switch (bpe.minor) {
                // This minor breaks out to the final return null, and other minors are rethrown to
                // the caller.
                case 1330446362 :
                    break;
                default :
                    throw bpe;
            }
        }
        catch (NullPointerException npe) {
        }
        catch (FormatMismatch fme) {
            // A malformed SAS body is treated as if no ContextError was present.
            return null;
        }
        catch (TypeMismatch tme) {
            return null;
        }

        return null;
    }

    protected static void p(String s){
        System.err.println("<SecurityInterceptor> " + s);
    }

    /**
     * Public so that callers outside the reply path can also drop the current subject's context;
     * the removed id is pushed so the next send_request sends a discard for it.
     */
    public void removeClientSecurityContext() {
        AbstractSubject subject = SubjectManager.getSubjectManager().getCurrentSubject(kernelId);

        // An anonymous or non-proxy subject has no client context to drop, so nothing is removed
        // or queued.
        if (subject != SubjectProxy.ANON &&
            subject instanceof SubjectProxy) {
            ClientSecurityContext csc =
                    ClientSecurityContext.getClientContext(subject.getSubject());

            if (csc != null) {
                ClientSecurityContext.removeClientContext(
                    csc.getContextId());
                pushRemovedContextId(csc.getContextId());
            }
        }
    }

    /**
     * Returns a cached ClientContextId which is removed but DiscardContext
     * is not sent to the server side.
     */
    synchronized long popRemovedContextId() {
        // Last in, first out: the most recently removed id is sent first, and the top index moves
        // down after the read.
        if(removedContextIdTopIndex >= 0) {
            if(DEBUG) p("ClientContextId:"+removedContextIds[removedContextIdTopIndex] + " is returned from cache.");
            return removedContextIds[removedContextIdTopIndex--];
        }

        return -1;
    }

    synchronized void pushRemovedContextId(long contextId) {

        // For example, with the starting capacity of 16, pushing a 17th id finds topIndex 15,
        // since 15+1 >= 16, and copies all 16 ids into a new 32-slot array before storing.
        if(removedContextIdTopIndex+1 >= removedContextIds.length) {
            long[] newCachedContextIds = new long[removedContextIds.length*2];
            System.arraycopy(removedContextIds, 0,
                             newCachedContextIds, 0, removedContextIds.length);
            if(DEBUG)
                p("removedContextIds table is expanded from "+
                  removedContextIds.length + " to " + newCachedContextIds.length);
            removedContextIds = newCachedContextIds;
        }

        // The pre-increment moves the top to the first free slot before writing, so an empty stack
        // at -1 stores its first id at index 0.
        removedContextIds[++removedContextIdTopIndex] = contextId;
        if(DEBUG) p("ClientContextId:"+contextId+" is returned to cache at "+removedContextIdTopIndex);
    }
}
