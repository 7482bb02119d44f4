package weblogic.security.subject;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Tells which subject the calling thread runs under.
 */
public final class SubjectManager
{
    private static final SubjectManager MANAGER = new SubjectManager();
    private static final AbstractSubject KERNEL_ID = new SubjectProxy(new Subject());

    public static SubjectManager getSubjectManager(){
        return MANAGER;
    }

    public static PrivilegedAction getKernelIdentityAction(){
        return new PrivilegedAction() {
            public Object run(){
                // Always returns the same proxy over an empty Subject, which is distinct from
                // ANON.
                return KERNEL_ID;
            }
        };
    }

    /**
     * The Subject of the caller's Subject.doAs, or ANON outside of one.
     */
    public AbstractSubject getCurrentSubject(AbstractSubject kernelId){
        Subject subject = Subject.getSubject(AccessController.getContext());
        // Each call wraps the subject in a new proxy. SubjectProxy has no equals, so compare
        // getSubject() results rather than the proxies.
        return subject == null ? SubjectProxy.ANON : new SubjectProxy(subject);
    }
}
