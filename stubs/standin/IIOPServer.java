// Stand-in for the application server's IIOP side (see README), not the server itself.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosTransactions.TransactionFactoryPOATie;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;

/**
 * Stand-in for the application server's IIOP side, not the server itself: a CosNaming service at
 * corbaloc::localhost:PORT/NameService, a CSIv2 target (SecurityTarget) and an OTS
 * TransactionFactory (Transactions), bound in naming as "TransactionFactory".
 * Usage: IIOPServer PORT [user:password ...]
 */
public final class IIOPServer
{
    /** One line for each request received, as printed on stdout. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    public static ORB start(int port, String... users) throws Exception {
        for (String user : users) {
            int i = user.indexOf(':');
            SecurityTarget.USERS.put(user.substring(0, i), user.substring(i + 1));
        }
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass."
                  + SecurityTarget.class.getName(), "");
        props.put("com.sun.CORBA.ORBServerHost", "localhost");
        props.put("com.sun.CORBA.POA.ORBPersistentServerPort", String.valueOf(port));
        ORB orb = ORB.init(new String[0], props);

        NamingContextExt naming = NamingContextExtHelper.narrow(
            new TransientNameService((com.sun.corba.se.spi.orb.ORB) orb).initialNamingContext());
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        naming.rebind(naming.to_name("TransactionFactory"), poa.servant_to_reference(
            new TransactionFactoryPOATie(new Transactions(orb, poa))));
        return orb;
    }

    static void log(String line){
        LOG.add(line);
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        ORB orb = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("listening at corbaloc::localhost:" + args[0] + "/NameService");
        orb.run();
    }
}
