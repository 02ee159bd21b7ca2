/*
 * Runs one node of a causally ordered multicast group and floods it with test chatter. main reads
 * the command line to pick server or client mode and optional local ports. It builds an App,
 * connects a client to a host's status port, then starts a background thread that sends random
 * canned quotes forever. App registers itself with MulticastComm as the listener, so delivered
 * messages are printed to stdout and loss reports are written to a file.
 */
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.multicast.MulticastComm;
import app.util.FileOutput;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Causally-ordered Multicast implementation using State Vector
 */
public class App implements MsgRcvListener {

	/**
	 * Both constructors register this App as its listener, so delivery and loss callbacks arrive
	 * in msgReceived and msgLost.
	 */
	private MulticastComm multicastComm;
	/**
	 * setupStringBuffer fills every slot from 0 to 49, so the sender thread never picks an empty
	 * entry.
	 */
	private String[] contents = new String[50];
	
	public App(){
		setupStringBuffer();
		multicastComm = new MulticastComm();
		multicastComm.addMsgRcvListener(this);
	}
	
	/**
	 * Takes the ports given with -p; for example, 1791:1792 gives commPort 1791 and statusPort
	 * 1792.
	 */
	public App(int commPort, int statusPort){
		setupStringBuffer();
		multicastComm = new MulticastComm(commPort, statusPort);
		multicastComm.addMsgRcvListener(this);
	}

	/**
	 * main calls this only in -c mode, after construction and before the send thread starts; an
	 * IOException propagates to main's catch.
	 */
	public void connect(String host, int statusPort) throws IOException{
		multicastComm.connect(host, statusPort);
	}
	
	/**
	 * Prints one line per message; for example, source B with text Hi prints [B]: Hi.
	 */
	public void msgReceived(Msg msg) {

		StringBuffer buffer = new StringBuffer();
		buffer.append("[" + msg.getSource() + "]" + ": "
				+ msg.getContents());
		System.out.println(buffer.toString());
	}

	public void send(String contents) {
		multicastComm.send(contents);
	}
	
	/**
	 * The thread never ends: each loop sleeps one second, then sends ten quotes picked by a random
	 * index modulo the pool size. An interrupt only prints its trace, and the loop carries on.
	 */
	public void massRandomSend(){
		Thread sendThread = new Thread(){

			@Override
			public void run() {
				Random rand = new Random();
				while(true){
					
					try {
						
						sleep(1000);
						
						int noOfMsgToSend = 10;
						for(int i=0; i<noOfMsgToSend; i++){
							send(contents[(Math.abs(rand.nextInt())%contents.length)]);
						}
						
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					
				}
			}
			
		};
		
		sendThread.start();
	}
	
	private void setupStringBuffer(){
		contents[0] = "Hi, this is jackson";
		contents[1] = "Yeah. I am here";
		contents[2] = "How are you?";
		contents[3] = "Yesterday was great!";
		contents[4] = "Loved the zoo";
		contents[5] = "Jackson on the move";
		contents[6] = "Shes moving up and down again";
		contents[7] = "Is there anyway to say goodbye to goodbye?";
		contents[8] = "Hmmm... Time for food?";
		contents[9] = "I am hungry!!!";
		contents[10] = "What choices do we have in life?";
		contents[11] = "Its a wonderful day";
		contents[12] = "Movies? Anyone?";
		contents[13] = "Friday the 13th!!";
		contents[14] = "Maybe i should buy toto or 4D";
		contents[15] = "Yes!!! Strike!!!";
		contents[16] = "Loading... Loading...";
		contents[17] = "Dell? MSI? Acer? HP?";
		contents[18] = "Today is Tuesday";
		contents[19] = "Is this the last?";
		contents[20] = "Nope.. its the beginning!";
		contents[21] = "The fastest man is the slowest man in a team";
		contents[22] = "I had a great time on vday =)";
		contents[23] = "It was splendid. I enjoyed alot. Thanks";
		contents[24] = "Why doesnt it reconnect back?";
		contents[25] = "Lost too many messages?";
		contents[26] = "Argh... Debugging time";
		contents[27] = "Moving house. Moving to next Room. Move!!";
		contents[28] = "On the way sir!";
		contents[29] = "No Parking dude";
		contents[30] = "I love to cook but i dun like to wash";
		contents[31] = "Listening to Wang Lee Hom's music";
		contents[32] = "What have i missed?";
		contents[33] = "Now and Forever";
		contents[34] = "Win, Lose or Draw";
		contents[35] = "Wheel of Fortune";
		contents[36] = "Lenova Wins!";
		contents[37] = "Black? Red? Pink? Orange? Brown?";
		contents[38] = "SSD? HDD?";
		contents[39] = "Eclipse vs NetBeans";
		contents[40] = "C? C++? or C#?";
		contents[41] = "Have a break. Have a kit kat!";
		contents[42] = "What is the skin colour of Polar Bears?";
		contents[43] = "Ah MENG!!!";
		contents[44] = "Gosh! No! Pls! Noooooo!!!";
		contents[45] = "Shinryuken!!! You lose!!";
		contents[46] = "Win vs Linux";
		contents[47] = "Mac? i mean computers...";
		contents[48] = "McWings!! Yummy!!";
		contents[49] = "Last quote of the day";
	}

	/**
	 * Usage:
	 * <ul>
	 * <li>Run as a server:
	 * 		<ol>
	 * 			<li>java App -s</li>
	 * 			<li>java App -s -p 1791:1792</li>
	 * 		</ol></li>
	 * <li>Connect to a server:
	 * 		<ol>
	 * 			<li>java App -c 127.0.0.1:1792</li>
	 * 			<li>java App -c 127.0.0.1:1792 -p 1791:1792</li>
	 * 		</ol></li>
	 * </ul>
	 * @param args
	 */
	public static void main(String[] args){
		// Any failure in parsing or connecting, such as a non-numeric port, is caught here and its
		// stack trace is printed.
		try{
					StringBuffer help = new StringBuffer();
		help.append("java App -s" + "\n");
		help.append("java App -s -p 1791:1792" + "\n");
		help.append("java App -c 127.0.0.1:1792" + "\n");
		help.append("java App -c 127.0.0.1:1792 -p 1791:1792"
				+ "\n");

		// No arguments prints the usage lines; a first argument other than -s or -c falls through,
		// and nothing runs.
		if (args.length == 0) {
			System.out.println("Invalid No. of arguments" + "\n"
						+ help.toString());
		}
		
		else if (args[0].equals("-s")) {
			
			if(args.length > 1 && args[1].equals("-p")){
				StringTokenizer portTokens = new StringTokenizer(args[2], ":");
				int commPort = Integer.parseInt(portTokens.nextToken());
				int statusPort = Integer.parseInt(portTokens.nextToken());
				
				App app = new App(commPort, statusPort);
				app.massRandomSend();
				
			} else {
				App app = new App();
				app.massRandomSend();
			}
			
		} else if (args[0].equals("-c")) {
			
			StringTokenizer hostTokens = new StringTokenizer(args[1], ":");
			String host = hostTokens.nextToken();
			int hostPort = Integer.parseInt(hostTokens.nextToken());
			
			// Local ports follow the host, so -p is looked for at index 2 and its value is read at
			// index 3.
			if(args.length > 2 && args[2].equals("-p")){
				StringTokenizer portTokens = new StringTokenizer(args[3], ":");
				int commPort = Integer.parseInt(portTokens.nextToken());
				int statusPort = Integer.parseInt(portTokens.nextToken());
				
				App app = new App(commPort, statusPort);
				app.connect(host, hostPort);
				app.massRandomSend();
				
			} else {
				App app = new App();
				app.connect(host, hostPort);
				app.massRandomSend();
			}

		}
		
		
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Writes one line per source listing its missing numbers to lost_msg.txt; for example, B
	 * missing 3 and 4 gives "B: 3, 4, ".
	 */
	public void msgLost(Map<String, Set<Integer>> lostMsg) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<<<<<<<<<- Lost Messages ->>>>>>>>>>>" + "\n");
		Iterator<String> keysIter = lostMsg.keySet().iterator();
		while(keysIter.hasNext()){
			String sourceId = keysIter.next();
			buffer.append(sourceId + ": ");
			Iterator<Integer> iterSet = lostMsg.get(sourceId).iterator();
			while(iterSet.hasNext()){
				buffer.append(iterSet.next() + ", ");
			}
			buffer.append("\n");
		}
		
		FileOutput.getInstance().logToFile("lost_msg.txt", buffer.toString());
	}
}
