// Stand-in for the application server's IIOP side (see README), not the server itself.
package standin;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.UserException;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlHelper;
import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.ControlPOATie;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorHelper;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.CoordinatorPOATie;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TerminatorHelper;
import org.omg.CosTransactions.TerminatorOperations;
import org.omg.CosTransactions.TerminatorPOATie;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.TransactionFactoryOperations;
import org.omg.CosTransactions.otid_t;
import org.omg.PortableServer.POA;

/**
 * Stand-in for the server's OTS transaction factory, not a transaction manager: a transaction
 * has a fresh otid and a status, and no resources. One Transaction object serves as its
 * Control, Coordinator and Terminator through the POA Tie classes.
 */
final class Transactions
    implements TransactionFactoryOperations
{
    private static final AtomicLong lastOtid = new AtomicLong();

    private final ORB orb;
    private final POA poa;

    Transactions(ORB orb, POA poa){
        this.orb = orb;
        this.poa = poa;
    }

    public Control create(int timeout){
        try {
            // The timeout is only stored and later copied into the propagation context. Unlike an
            // OTS transaction factory, this stub never rolls a transaction back when its timeout
            // expires.
            Transaction tx = new Transaction(timeout, lastOtid.incrementAndGet());
            tx.coordinator = CoordinatorHelper.narrow(
                poa.servant_to_reference(new CoordinatorPOATie(tx)));
            tx.terminator = TerminatorHelper.narrow(
                poa.servant_to_reference(new TerminatorPOATie(tx)));
            return ControlHelper.narrow(poa.servant_to_reference(new ControlPOATie(tx)));
        } catch (UserException ue) {
            throw new org.omg.CORBA.INTERNAL(ue.toString());
        }
    }

    /**
     * An OTS factory rebuilds a Control from an imported propagation context, but this stub
     * rejects every such call.
     */
    public Control recreate(PropagationContext ctx){
        throw new NO_IMPLEMENT();
    }

    final class Transaction
        implements ControlOperations, CoordinatorOperations, TerminatorOperations
    {
        private final int timeout;
        private final otid_t otid;
        private Coordinator coordinator;
        private Terminator terminator;
        private Status status = Status.StatusActive;

        Transaction(int timeout, long otid){
            this.timeout = timeout;
            this.otid = new otid_t(0, 0, ByteBuffer.allocate(8).putLong(otid).array());
        }

        public Terminator get_terminator(){
            return terminator;
        }

        public Coordinator get_coordinator(){
            return coordinator;
        }

        public synchronized Status get_status(){
            return status;
        }

        public synchronized void rollback_only() throws Inactive {
            if (status != Status.StatusActive && status != Status.StatusMarkedRollback)
                throw new Inactive();
            status = Status.StatusMarkedRollback;
        }

        public PropagationContext get_txcontext(){
            return new PropagationContext(timeout, new TransIdentity(coordinator, terminator, otid),
                                          new TransIdentity[0], orb.create_any());
        }

        public synchronized void commit(boolean reportHeuristics){
            if (status == Status.StatusMarkedRollback) {
                status = Status.StatusRolledBack;
                throw new TRANSACTION_ROLLEDBACK("marked rollback-only");
            }
            status = Status.StatusCommitted;
        }

        public synchronized void rollback(){
            status = Status.StatusRolledBack;
        }

        public Status get_parent_status(){ throw new NO_IMPLEMENT(); }
        public Status get_top_level_status(){ throw new NO_IMPLEMENT(); }
        public boolean is_same_transaction(Coordinator c){ throw new NO_IMPLEMENT(); }
        public boolean is_related_transaction(Coordinator c){ throw new NO_IMPLEMENT(); }
        public boolean is_ancestor_transaction(Coordinator c){ throw new NO_IMPLEMENT(); }
        public boolean is_descendant_transaction(Coordinator c){ throw new NO_IMPLEMENT(); }
        public boolean is_top_level_transaction(){ throw new NO_IMPLEMENT(); }
        public int hash_transaction(){ throw new NO_IMPLEMENT(); }
        public int hash_top_level_tran(){ throw new NO_IMPLEMENT(); }
        /**
         * Synchronizations and subtransaction-aware resources are rejected too, so commit and
         * rollback only change the status and notify no registered participants, unlike an OTS
         * coordinator.
         */
        public RecoveryCoordinator register_resource(Resource r){ throw new NO_IMPLEMENT(); }
        public void register_synchronization(Synchronization s){ throw new NO_IMPLEMENT(); }
        public void register_subtran_aware(SubtransactionAwareResource r){ throw new NO_IMPLEMENT(); }
        public String get_transaction_name(){ throw new NO_IMPLEMENT(); }
        public Control create_subtransaction(){ throw new NO_IMPLEMENT(); }
    }
}
