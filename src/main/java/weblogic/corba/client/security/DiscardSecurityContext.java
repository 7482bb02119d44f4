package weblogic.corba.client.security;

/**
 * Tells the target that the client dropped one of its contexts (service context 1111834893).
 */
public final class DiscardSecurityContext
{
    /**
     * DiscardSecurityContextHelper writes this as an unsigned 64-bit value.
     */
    public long client_context_id;

    public DiscardSecurityContext(long client_context_id){
        this.client_context_id = client_context_id;
    }
}
