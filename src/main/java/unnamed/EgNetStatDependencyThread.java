package unnamed;

/**
 * Finds the network dependencies of this host; the agent only starts it.
 */
public class EgNetStatDependencyThread extends Thread {

    public EgNetStatDependencyThread(EgMainAgent agent) {
    }
}
