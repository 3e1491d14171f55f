// Stand-ins for the host application server's plug-ins; the ORB holds only their interfaces.
package host;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.*;

import java.util.*;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;

public class Plugins implements Plugin {
    public ORB orb;

    public void init(ORB orb) {
        this.orb = orb;
    }

    public static class PMI extends Plugins implements PMIPlugin {
        public final List times = new Vector();

        public void postObjectReferenceLookup(long millis) {
            times.add(millis);
        }
    }

    public static class LSD extends Plugins implements LSDPlugin {
    }

    public static class WLM extends Plugins implements WLMPlugin {
    }

    public static class J2EE extends Plugins implements J2EEContainerPlugin {
        public final Set refused = new HashSet();

        public void checkRegister_value_factory(String id) {
            checkUnregister_value_factory(id);
        }

        public void checkUnregister_value_factory(String id) {
            if (refused.contains(id)) {
                throw new NO_PERMISSION(id, 0, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    public static class IIOPChannel extends Plugins implements IIOPChannelPlugin {
        public static ORBWorkQueueUsePolicy policy = ORBWorkQueueUsePolicy.ALWAYS;

        public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy() {
            return policy;
        }
    }

    public static class GIOPChannel extends Plugins implements GIOPChannelPlugin {
    }
}
