/*
 * Drives a remote CosTransactions Control for the UserTransaction calls. begin creates the Control
 * through the factory, commit and rollback end it through its Terminator, and setRollbackOnly and
 * getStatus go through its Coordinator. The Control and its PropagationContext live in
 * ThreadLocals and are set and cleared together. end() clears them after every commit or rollback,
 * whether it succeeds or fails, and then clears the interceptor's transaction. CORBA exceptions
 * become javax.transaction exceptions, keeping the original as cause.
 */
package weblogic.corba.j2ee.transaction;

import java.io.Serializable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.UserException;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransactionFactory;

import weblogic.corba.client.transaction.TransactionInterceptor;

/**
 * The client's UserTransaction over a CosTransactions TransactionFactory. Each thread has its own
 * transaction; begin() stores this object in the TransactionInterceptor's slot, whose
 * send_request then propagates the thread's PropagationContext.
 */
public final class TransactionManagerImpl
    implements UserTransaction, Serializable
{
    private transient ORB orb;
    private transient TransactionFactory factory;
    private transient ThreadLocal<Control> control = new ThreadLocal<>();
    private transient ThreadLocal<PropagationContext> txcontext = new ThreadLocal<>();
    /**
     * Passed to factory.create at the next begin; unlike the transaction, it is shared by every
     * thread using this instance.
     */
    private int timeout = 0;

    public TransactionManagerImpl(ORB orb, TransactionFactory factory){
        this.orb = orb;
        this.factory = factory;
    }

    public void begin() throws NotSupportedException, SystemException {
        // Nesting is refused: a second begin on the same thread before commit or rollback throws.
        if (control.get() != null)
            throw new NotSupportedException("thread already has a transaction");
        try {
            Control c = factory.create(timeout);
            // Taken once here: get_txcontext() runs inside send_request and makes no remote call.
            PropagationContext ctx = c.get_coordinator().get_txcontext();
            // The ThreadLocals are set only after both remote calls succeed, so a failed begin
            // leaves the thread without a transaction.
            control.set(c);
            txcontext.set(ctx);
        } catch (UserException | org.omg.CORBA.SystemException e) {
            throw systemException(e);
        }
        // Called after the ThreadLocals are set, so get_txcontext() already returns the new
        // context when the next request goes out.
        getInterceptor().setTransaction(this, orb);
    }

    public void commit()
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
               SecurityException, IllegalStateException, SystemException {
        Control c = getControl();
        try {
            // true asks the terminator to report heuristic outcomes; HeuristicMixed and
            // HeuristicHazard both map to HeuristicMixedException.
            c.get_terminator().commit(true);
        } catch (TRANSACTION_ROLLEDBACK tr) {
            // A rolled-back outcome arrives as the TRANSACTION_ROLLEDBACK system exception, for
            // example after setRollbackOnly, and becomes RollbackException.
            throw (RollbackException) new RollbackException(tr.toString()).initCause(tr);
        } catch (HeuristicMixed | HeuristicHazard h) {
            throw (HeuristicMixedException) new HeuristicMixedException(h.toString()).initCause(h);
        } catch (UserException | org.omg.CORBA.SystemException e) {
            throw systemException(e);
        } finally {
            // end runs even when commit fails, so the thread can begin again and getStatus returns
            // STATUS_NO_TRANSACTION.
            end();
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        Control c = getControl();
        try {
            c.get_terminator().rollback();
        } catch (UserException | org.omg.CORBA.SystemException e) {
            throw systemException(e);
        } finally {
            end();
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        try {
            getControl().get_coordinator().rollback_only();
        } catch (Inactive i) {
            // Inactive from the coordinator becomes IllegalStateException rather than
            // SystemException.
            throw new IllegalStateException(i.toString());
        } catch (UserException | org.omg.CORBA.SystemException e) {
            throw systemException(e);
        }
    }

    public int getStatus() throws SystemException {
        Control c = control.get();
        // Without a Control on this thread, getStatus answers locally with no remote call.
        if (c == null) return Status.STATUS_NO_TRANSACTION;
        try {
            // CosTransactions.Status values equal the javax.transaction.Status constants.
            return c.get_coordinator().get_status().value();
        } catch (UserException | org.omg.CORBA.SystemException e) {
            throw systemException(e);
        }
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
        timeout = seconds;
    }

    /**
     * The calling thread's PropagationContext, or null without a transaction.
     */
    public PropagationContext get_txcontext(){
        return txcontext.get();
    }

    private Control getControl(){
        Control c = control.get();
        if (c == null) throw new IllegalStateException("no transaction");
        return c;
    }

    private void end() throws SystemException {
        control.remove();
        txcontext.remove();
        // Clearing the interceptor's transaction stops later requests on this thread from carrying
        // the ended context.
        getInterceptor().setTransaction(null, orb);
    }

    private TransactionInterceptor getInterceptor() throws SystemException {
        try {
            return (TransactionInterceptor) orb.resolve_initial_references(TransactionInterceptor.NAME);
        } catch (UserException e) {
            throw systemException(e);
        }
    }

    private static SystemException systemException(Exception e){
        // JTA's SystemException has no constructor taking a cause, so the cause is attached with
        // initCause.
        return (SystemException) new SystemException(e.toString()).initCause(e);
    }
}
