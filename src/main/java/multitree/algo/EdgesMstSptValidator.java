package multitree.algo;

/**
 * Only SimulationWorker's unused field names this class; it has no members.
 */
public class EdgesMstSptValidator {
}//EdgesMstSptValidator
