package unnamed;

/**
 * Applies the thresholds to the measures; the agent only creates it and wakes it when testers are added.
 */
public class Thresholder extends EgAgentCommon {

    public Thresholder(EgMainAgent agent) {
    }
}
