package weblogic.corba.client.security;

import static org.junit.Assert.*;

import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.security.PrivilegedAction;
import java.util.HexFormat;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;

import standin.IIOPServer;
import standin.SecurityTarget;
import weblogic.corba.client.transaction.TransactionInterceptor;
import weblogic.corba.j2ee.transaction.TransactionManagerImpl;

/**
 * The interceptors in a client ORB started with ClientORBInitializer, against the stand-in server.
 */
public class ClientInterceptorsTest
{
    private static final Properties props = new Properties();
    private static ORB orb;
    private static NamingContextExt naming;
    private static TransactionFactory factory;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so IIOPServer can bind
        // that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        IIOPServer.start(port, "alice:secret");
        props.put("org.omg.PortableInterceptor.ORBInitializerClass."
                  + "weblogic.corba.client.ClientORBInitializer", "");
        props.put("org.omg.CORBA.ORBInitRef.NameService",
                  "corbaloc::localhost:" + port + "/NameService");
        orb = ORB.init(new String[0], props);
        naming = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
        factory = TransactionFactoryHelper.narrow(naming.resolve_str("TransactionFactory"));
    }

    /** A naming call, under doAs when subject is not null; returns the stand-in's line for it. */
    private static String resolveAs(Subject subject){
        PrivilegedAction<Object> resolve = () -> {
            try {
                return naming.resolve_str("TransactionFactory");
            } catch (org.omg.CORBA.UserException ue) {
                throw new AssertionError(ue);
            }
        };
        // Without a subject the call runs outside doAs, and the server logs it as user=anonymous
        // sas=none.
        if (subject == null) resolve.run();
        else Subject.doAs(subject, resolve);
        return IIOPServer.LOG.get(IIOPServer.LOG.size() - 1);
    }

    private static Subject subject(String user, String password){
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(
            new PasswordAuthentication(user, password.toCharArray()));
        return subject;
    }

    @Test
    public void interceptorsResolveByName() throws Exception {
        assertTrue(orb.resolve_initial_references(TransactionInterceptor.NAME)
                   instanceof TransactionInterceptor);
        assertTrue(orb.resolve_initial_references(SecurityInterceptor.NAME)
                   instanceof SecurityInterceptor);
    }

    /**
     * Expects setTransaction to throw SystemException for a UserTransaction that is not
     * Serializable.
     */
    @Test(expected = SystemException.class)
    public void setTransactionRefusesNonSerializable() throws Exception {
        ((TransactionInterceptor) orb.resolve_initial_references(TransactionInterceptor.NAME))
            .setTransaction(new NotSerializable(), orb);
    }

    @Test
    public void discardStackIsNewestFirstAndGrows() throws Exception {
        // A second ORB built from the same props runs the initializer again and gets its own
        // SecurityInterceptor, leaving the shared ORB's stack alone.
        SecurityInterceptor security = (SecurityInterceptor)
            ORB.init(new String[0], props).resolve_initial_references(SecurityInterceptor.NAME);
        // Pushes 17 ids, then expects them back newest first and -1 once the stack is empty.
        for (long id = 1; id <= 17; id++) security.pushRemovedContextId(id);
        for (long id = 17; id >= 1; id--) assertEquals(id, security.popRemovedContextId());
        assertEquals(-1, security.popRemovedContextId());
    }

    @Test
    public void transactionIsPropagatedUntilCommit() throws Exception {
        TransactionManagerImpl tx = new TransactionManagerImpl(orb, factory);
        tx.begin();
        String otid = HexFormat.of().formatHex(tx.get_txcontext().current.otid.tid);
        assertTrue(resolveAs(null).contains(" otid=" + otid + " "));
        tx.commit();
        assertNull(tx.get_txcontext());
        assertTrue(resolveAs(null).contains(" otid=none "));
    }

    @Test
    public void commitAfterSetRollbackOnlyRollsBack() throws Exception {
        TransactionManagerImpl tx = new TransactionManagerImpl(orb, factory);
        tx.begin();
        // The coordinator is marked remotely, so getStatus reads STATUS_MARKED_ROLLBACK from the
        // server before commit.
        tx.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, tx.getStatus());
        try {
            tx.commit();
            fail("commit succeeded");
        } catch (RollbackException expected) {
        }
        assertEquals(Status.STATUS_NO_TRANSACTION, tx.getStatus());
    }

    @Test
    public void callsRunAsTheSubjectsUser() {
        Subject alice = subject("alice", "secret");
        // The first call under a new subject sends EstablishContext. The second reuses the context
        // with MessageInContext, because the target replied with a stateful
        // CompleteEstablishContext.
        assertTrue(resolveAs(alice).startsWith("resolve_str user=alice sas=EstablishContext "));
        assertTrue(resolveAs(alice).startsWith("resolve_str user=alice sas=MessageInContext "));
        assertTrue(resolveAs(null).startsWith("resolve_str user=anonymous sas=none "));
    }

    @Test(expected = NO_PERMISSION.class)
    public void wrongPasswordIsRefused() {
        resolveAs(subject("alice", "wrong"));
    }

    @Test
    public void lostContextIsEstablishedAgainAndDiscarded() {
        Subject alice = subject("alice", "secret");
        resolveAs(alice);
        long old = ClientSecurityContext.getClientContext(alice).getContextId();
        SecurityTarget.CONTEXTS.clear();
        assertEquals("resolve_str user=alice sas=EstablishContext otid=none discarded=" + old,
                     resolveAs(alice));
        assertNotEquals(old, ClientSecurityContext.getClientContext(alice).getContextId());
    }

    @Test
    public void removedContextIsDiscarded() throws Exception {
        final SecurityInterceptor security =
            (SecurityInterceptor) orb.resolve_initial_references(SecurityInterceptor.NAME);
        Subject alice = subject("alice", "secret");
        resolveAs(alice);
        long old = ClientSecurityContext.getClientContext(alice).getContextId();
        Subject.doAs(alice, (PrivilegedAction<Object>) () -> {
            // Runs under doAs, so the context removed is alice's.
            security.removeClientSecurityContext();
            return null;
        });
        assertEquals("resolve_str user=alice sas=EstablishContext otid=none discarded=" + old,
                     resolveAs(alice));
    }

    @Test
    public void failedCallDropsTheContext() {
        Subject alice = subject("alice", "secret");
        resolveAs(alice);
        long old = ClientSecurityContext.getClientContext(alice).getContextId();
        Subject.doAs(alice, (PrivilegedAction<Object>) () -> {
            try {
                // The unbound name fails with NotFound. The test expects this failed call to drop
                // alice's context, so the next call establishes a new one and discards the old id.
                return naming.resolve_str("missing");
            } catch (org.omg.CORBA.UserException notFound) {
                return null;
            }
        });
        assertNull(ClientSecurityContext.getClientContext(alice));
        assertEquals("resolve_str user=alice sas=EstablishContext otid=none discarded=" + old,
                     resolveAs(alice));
    }

    private static final class NotSerializable implements UserTransaction {
        public void begin(){}
        public void commit(){}
        public void rollback(){}
        public void setRollbackOnly(){}
        public int getStatus(){ return Status.STATUS_NO_TRANSACTION; }
        public void setTransactionTimeout(int seconds){}
    }
}
