package weblogic.security.subject;

import javax.security.auth.Subject;

/**
 * Wraps a javax.security.auth.Subject; ANON stands for the anonymous caller.
 */
public class SubjectProxy
    extends AbstractSubject
{
    /**
     * ANON wraps an empty Subject of its own, so it differs from SubjectManager's kernel identity.
     */
    public static final SubjectProxy ANON = new SubjectProxy(new Subject());

    private final Subject subject;

    public SubjectProxy(Subject subject){
        this.subject = subject;
    }

    public Subject getSubject(){
        return subject;
    }
}
