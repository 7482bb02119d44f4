package weblogic.security.subject;

import javax.security.auth.Subject;

/**
 * An identity that a caller runs under.
 */
public abstract class AbstractSubject
{
    /**
     * Returns the JAAS Subject this identity stands for.
     */
    public abstract Subject getSubject();
}
