package app.status;

import app.comms.CommsManager;
import app.config.AppConfig;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.structure.PeerList;
import app.util.FileOutput;

import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

import multitree.simulation.SimulatedAnnealing;
import multitree.structure.Node;
import multitree.structure.Tree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will be a thread created each time there is a need for election
 * 
 *
 */
public class RootElection extends Thread{
	/**
	 * Runs a single election: broadcast a random candidate id, collect others for 10 seconds, and
	 * the highest id restructures.
	 */
	public static final int VOTING_WAITING_TIME = 10000;
	private Log log = LogFactory.getLog(RootElection.class);
	//to check if a new election is starting
	private boolean electionStarts = false;
	
	//to check if a candidate can broadcast his ID
	private boolean votingStarts = false;
	
	//for randomness
	private Random rand = new Random();
	
	private int myCandidateId;
	
	//all the candidate IDs
	private TreeSet<Integer> candidates = new TreeSet<Integer>(Collections.reverseOrder());
	
	//time to wait for the votes of the other candidates
	private int votingWaitingTime = VOTING_WAITING_TIME;
	
	//by default, election is a general election
	private String electionType = "GENERAL_ELECTION";
	
	public void run(){
		log.info("Event: Root Election event has just started");
		FileOutput.getInstance().logToFile("structure.log", "Event: Root Election event has just started");
		try{
			//Broadcasting....
			log.info("Voting Starts NOW !!!");
			FileOutput.getInstance().logToFile("structure.log", "Voting Starts NOW !!!");
			votingStarts = true;
			//to make sure the stored ID is the newest one
			broadcastCandidateId();
			/**
			 * All candidates wait for other candidate votes than this time interval
			 */
			sleep(votingWaitingTime);
			log.info("Voting has just END !!!");
			FileOutput.getInstance().logToFile("structure.log", "Voting has just END !!!");
			votingStarts = false;
			electionStarts = true;
			
			log.info("Election Now. Who will be the winner?");
			FileOutput.getInstance().logToFile("structure.log", "Election Now. Who will be the winner?");
			//the highest ID is the winner
			if(getSelectedCandidateId() == myCandidateId){
				log.info("I won!! I will be doing the re-structuring");
				FileOutput.getInstance().logToFile("structure.log", "I won!! I will be doing the re-structuring");
				//If the winner he is, then he is going to re-organize the structure
				restructure();	
			}
			else{
				log.info("I have lost....");
				FileOutput.getInstance().logToFile("structure.log", "I have lost....");
				//do nothing, wait for broadcast of new structure
			}
			electionStarts = false;
			log.info("Election ends...");
			FileOutput.getInstance().logToFile("structure.log", "Election ends...");
		}catch(InterruptedException ie){
		}catch(Exception e){
			log.error("Exception",e);
		}
		// Reset on every exit path so a late vote is refused after the election ends.
		votingStarts = false;
		electionStarts = false;
		candidates.clear();
		log.info("Event: Root Election event has just end");
		FileOutput.getInstance().logToFile("structure.log", "Event: Root Election event has just end");
	}
	
	private synchronized void broadcastCandidateId(){
		generateMyCandidateId();
		log.info("My candidate id: " + getMyCandidateId());
		StatusManager statusManager = StatusManager.getInstance();
		statusManager.broadcast(new Message("BROADCAST", AppConfig.getInstance().getId(), electionType, AppConfig.getInstance().getMe().toString()+"|"+getMyCandidateId()));
	}
	
	public synchronized void restructure(){
		log.info("restructuring in progress");
		FileOutput.getInstance().logToFile("structure.log","restructuring in progress");
		StatusManager statusManager = StatusManager.getInstance();
		//first of all, check if all peer links in peerList is connected (if not, make it is)
		if(!statusManager.getPeerList().isConnectedGraph()){
			log.info("Unconnected graph. Trying to update all links to make connected graph");
			FileOutput.getInstance().logToFile("structure.log","Unconnected graph. Trying to update all links to make connected graph");
			LatencyPoolThread.updateLatency();
		}
		
		//BroadcastMsg to others with the latest updated structure
		StringBuffer buffer = new StringBuffer();
		
		//private integer representing the maximum number of iteration used in Simulated Annealing
		int maxIteration = 100;
		//private integer representing the maximum number of trial each step (if the solution does'nt improve, try <i> this <i> number again)
		int maxTrial = 100;
		//definition of temperature and its cooling factor
		double temperature=1;
		double factor = 0.95;
		
		// Peers without links are dropped before the size check, so a lone peer becomes root with
		// no annealing.
		statusManager.removeUnconnectedPeers();
		
		if(statusManager.getPeers().size() == 1){
			log.info("I m the only guy left in the network");
			FileOutput.getInstance().logToFile("structure.log", "I m the only guy left in the network");
			statusManager.setMeAsRoot();
			CommsManager.getInstance().stopElectionTimeout();
			return;
		}
		
		//transform to multiple tree simulated Annealing
		SimulatedAnnealing sim = new SimulatedAnnealing(statusManager.getPeerList(), maxIteration, maxTrial, temperature, factor);
		Tree bestTree = sim.getBestTree();
		
		//setRoot
		Peer root = (Peer)bestTree.getRoot();
		// Message format: root first, then a child|parent pair for every other node, each
		// terminated by a bar.
		buffer.append(root.toString() + "|");
		
		//Iterate through every single peer and generate table child/parent
		Iterator<Node> iter = bestTree.getNodes().iterator();
		while(iter.hasNext()){
			Peer child = (Peer)iter.next();
			if(!child.getId().equals(root.getId())){
				Peer parent = (Peer)bestTree.getParent(child);
				buffer.append(child.toString() + "|"+ parent.toString() + "|");
			}
		}
		
		Message newStruct = new Message("BROADCAST", AppConfig.getInstance().getId(), "NEW_STRUCTURE", buffer.toString());
		log.info(newStruct.getMsg());
		FileOutput.getInstance().logToFile("structure.log", newStruct.getMsg());
		statusManager.broadcast(newStruct);
		// Peers get the structure by broadcast, while the local comms layer applies it directly.
		CommsManager.getInstance().restructure(newStruct);
	}
	
	/**
	 * Builds a chain in list order; an empty peer list throws at the first element.
	 */
	public synchronized Tree getNewTree(PeerList peerList){
		log.info("Using linear method to form new tree");
		Peer[] arrPeer = peerList.getPeers().toArray(new Peer[0]);
		Tree t = new Tree(arrPeer[0]);
		for(int i=0;i<arrPeer.length;i++){
			if(i+1<arrPeer.length){
				t.add(new PeerLink(arrPeer[i],arrPeer[i+1], 1, 1));
			}
		}
		return t;
	}
	
	public synchronized int getMyCandidateId(){
		return myCandidateId;
	}
	
	/**
	 * Draws a fresh id each election and records it in the candidate set so it takes part in the
	 * comparison.
	 */
	private synchronized void generateMyCandidateId(){
		if(isAlive() && hasVotingStarts()){
			myCandidateId = rand.nextInt();
			storeCandidateId(myCandidateId);
		}
	}
	
	/**
	 * Votes arriving outside the voting window, or duplicate ids, return false.
	 */
	public synchronized boolean storeCandidateId(int candidateId){
		if(!isAlive() || !hasVotingStarts()){
			return false;
		}
		return candidates.add(candidateId);
	}
	
	/**
	 * Throws if no candidate was stored.
	 */
	public synchronized int getSelectedCandidateId(){
		return candidates.first();
	}
	
	public synchronized String getElectionType(){
		return electionType;
	}
	
	public synchronized void setElectionType(String electionType){
		this.electionType = electionType;
	}
	
	public boolean hasElectionStarts(){
		return electionStarts;
	}
	
	public boolean hasVotingStarts(){
		return votingStarts;
	}
	
	public void stopEvent(){
		if(isAlive()){
			interrupt();
		}
	}
}
