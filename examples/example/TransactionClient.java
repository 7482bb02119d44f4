/*
 * Example client that runs one transaction as a logged-in user. It builds a client ORB whose
 * initializer installs the transaction and security interceptors, then finds the naming service at
 * args[0] and the TransactionFactory bound in it. Inside Subject.doAs, for a subject holding
 * args[1] and args[2] as a PasswordAuthentication, it begins a transaction, rebinds and resolves a
 * name, and commits.
 */
package example;

import java.net.PasswordAuthentication;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;

import weblogic.corba.j2ee.transaction.TransactionManagerImpl;

/**
 * A user's part: log in as USER with PASSWORD, then begin a transaction, make a few naming calls
 * in it and commit. Usage: TransactionClient NAMESERVICE-URL USER PASSWORD
 */
public final class TransactionClient
{
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // The property value is ignored: the ORB loads the class named by the key's suffix and
        // runs its initializer during ORB.init.
        props.put("org.omg.PortableInterceptor.ORBInitializerClass."
                  + "weblogic.corba.client.ClientORBInitializer", "");
        props.put("org.omg.CORBA.ORBInitRef.NameService", args[0]);
        final ORB orb = ORB.init(new String[0], props);
        final NamingContextExt naming = NamingContextExtHelper.narrow(
            orb.resolve_initial_references("NameService"));
        final TransactionFactory factory =
            TransactionFactoryHelper.narrow(naming.resolve_str("TransactionFactory"));

        Subject subject = new Subject();
        subject.getPrincipals().add(new X500Principal("CN=" + args[1]));
        subject.getPrivateCredentials().add(
            new PasswordAuthentication(args[1], args[2].toCharArray()));
        // Calls made inside doAs go out as this subject's user; the lookups above ran outside it,
        // as the anonymous caller.
        Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {
            public Object run() throws Exception {
                // begin() hands the transaction to the TransactionInterceptor, so the rebind and
                // resolve below carry its context until commit.
                TransactionManagerImpl tx = new TransactionManagerImpl(orb, factory);
                tx.begin();
                System.out.println("began a transaction as " + args[1]);
                naming.rebind(naming.to_name("example"), factory);
                System.out.println("bound 'example'");
                naming.resolve_str("example");
                System.out.println("resolved 'example'");
                tx.commit();
                // commit always clears the thread's Control in its finally block, so this prints
                // STATUS_NO_TRANSACTION.
                System.out.println("committed, status now " + tx.getStatus()
                                   + " (6 = no transaction)");
                return null;
            }
        });
        // false means shutdown does not wait for pending requests to complete.
        orb.shutdown(false);
    }
}
