package weblogic.corba.client.security;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.omg.IOP.ServiceContext;

/**
 * A client's CSIv2 security context, found by its Subject and by its client context id.
 */
public final class ClientSecurityContext
{
    /**
     * Both maps only change together under the class lock, so an id found in one is also found in
     * the other.
     */
    private static final Map<Subject, ClientSecurityContext> bySubject = new HashMap<>();
    private static final Map<Long, ClientSecurityContext> byId = new HashMap<>();
    /**
     * Ids start at 1 and only grow, so a removed id is not handed out again.
     */
    private static long lastContextId = 0;

    private final Subject subject;
    private final long contextId;
    /** The cached MessageInContext; null until the target answers with a stateful context. */
    private volatile ServiceContext serviceContext;

    private ClientSecurityContext(Subject subject, long contextId){
        this.subject = subject;
        this.contextId = contextId;
    }

    /**
     * Returns the subject's context, registering one with a fresh id if it has none.
     */
    static synchronized ClientSecurityContext createClientContext(Subject subject){
        // Looked up by Subject.equals, which the JDK bases on the subject's principals and
        // credentials.
        ClientSecurityContext csc = bySubject.get(subject);
        if (csc == null) {
            csc = new ClientSecurityContext(subject, ++lastContextId);
            bySubject.put(subject, csc);
            byId.put(csc.contextId, csc);
        }
        return csc;
    }

    public static synchronized ClientSecurityContext getClientContext(Subject subject){
        return bySubject.get(subject);
    }

    public static synchronized ClientSecurityContext getClientContext(long contextId){
        return byId.get(contextId);
    }

    public static synchronized void removeClientContext(long contextId){
        // An unknown id changes nothing.
        ClientSecurityContext csc = byId.remove(contextId);
        if (csc != null) bySubject.remove(csc.subject);
    }

    public long getContextId(){
        return contextId;
    }

    public ServiceContext getServiceContext(){
        return serviceContext;
    }

    /**
     * The field is volatile because it is read and written without the class lock.
     */
    public void setServiceContext(ServiceContext serviceContext){
        this.serviceContext = serviceContext;
    }
}
