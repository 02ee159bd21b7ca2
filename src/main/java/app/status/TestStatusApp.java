/*
 * Runs a console driver that starts a local node's status and comms listeners and can then send a
 * join request to another node. Both constructors build a Peer for this host from the configured
 * IP list, store it in the shared AppConfig, then fetch the StatusManager and CommsManager
 * singletons and start their listeners. beClient passes a target host and status port to the
 * status manager's joinRequest. main reads a mode and ports from standard input and sets up one
 * node.
 */
package app.status;

import app.comms.CommsManager;
import app.config.AppConfig;
import app.config.ResourceConfig;
import app.structure.Peer;

import java.net.InetAddress;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Tester for testing Status Module
 */
public class TestStatusApp {
	/**
	 * Set only when the constructor reaches the getInstance calls; an earlier exception leaves it
	 * null.
	 */
	private StatusManager statusManager;
	private CommsManager commsManager;
	/**
	 * Constructor for bring up server using resource.conf's commPort and statusPort
	 */
	public TestStatusApp(){
		try{
			// The first address in this list forms part of the generated peer id, as
			// host:statusPort:randomInt.
			List<InetAddress> listIP = ResourceConfig.getIPAddress();
			int commPort = ResourceConfig.getCommPort();
			int statusPort = ResourceConfig.getStatusPort();
			
			// create peer for me
			Peer me = new Peer(listIP,commPort, statusPort, 1, 1);	
				
			AppConfig.getInstance().setMe(me);
			
			statusManager = StatusManager.getInstance();
			commsManager = CommsManager.getInstance();

			// If either listen call throws, the exception is printed and the constructor still
			// returns an object.
			statusManager.listen();
			commsManager.listen();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructor for bring up server using self defined port
	 * @param commPort - for Communication
	 * @param statusPort - for Status
	 */
	public TestStatusApp(int commPort, int statusPort){
		try{
			List<InetAddress> listIP = ResourceConfig.getIPAddress();
			
			// create peer for me
			Peer me = new Peer(listIP,commPort, statusPort, 1, 1);	
				
			AppConfig.getInstance().setMe(me);
			
			statusManager = StatusManager.getInstance();
			commsManager = CommsManager.getInstance();

			statusManager.listen();
			commsManager.listen();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void beClient(String host, int port){
		try{
			// Accepts a host name or a literal address; the port is the target's status port.
			InetAddress ip = InetAddress.getByName(host);
			statusManager.joinRequest(ip, port);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Main method for accept user input for running
	 * the program either in server mode orclient mode
	 * @param args - nil
	 */
	public static void main(String args[]) {
		Scanner scan = new Scanner(System.in);
		System.out.println("'q' for quit\n's' for server\n'c' for client");
		// Unrecognised input reprints the menu, while 'q' or any completed setup leaves the loop.
		while (scan.hasNextLine()) {
			String data = scan.nextLine();
			if (data.equals("q")) {
				break;
			} else if (data.equals("s")) {
				System.out.println("Please choose the following:\n[1] Configuration's Port\n[2] Self Defined Port");
				String choice = scan.nextLine();
				// Any answer other than "1" takes the self-defined-port path.
				if(choice.equals("1")){
					new TestStatusApp();
				}else{
					System.out.println("Please enter server's <commPort>[space]<statusPort>");
					String ports = scan.nextLine();
					StringTokenizer tokens = new StringTokenizer(ports, " ");
					// Expects two space-separated integers; a missing token or a non-number throws
					// out of main uncaught.
					int commPort = Integer.parseInt(tokens.nextToken());
					int statusPort = Integer.parseInt(tokens.nextToken());
					new TestStatusApp(commPort,statusPort);
				}
				break;
				
			} else if(data.equals("c")){
				System.out.println("Please choose the following:\n[1] Configuration's Port\n[2] Self Defined Port");
				String choice = scan.nextLine();
				if(choice.equals("1")){	
					System.out.println("Please enter <IP Address>[space]<statusPort> to connect to");
					String host_port = scan.nextLine();
					StringTokenizer hostTokens = new StringTokenizer(host_port, " ");
					String host = hostTokens.nextToken();
					int port = Integer.parseInt(hostTokens.nextToken());
					// Starts this node's listeners before sending the join, using the configured
					// ports.
					TestStatusApp app = new TestStatusApp();
					app.beClient(host, port);
				}else{
					System.out.println("Please enter client's <commPort>[space]<statusPort>");
					String ports = scan.nextLine();
					StringTokenizer tokens = new StringTokenizer(ports, " ");
					int commPort = Integer.parseInt(tokens.nextToken());
					int statusPort = Integer.parseInt(tokens.nextToken());
					System.out.println("Please enter <IP Address>[space]<statusPort> to connect to");
					String host_port = scan.nextLine();
					StringTokenizer hostTokens = new StringTokenizer(host_port, " ");
					String host = hostTokens.nextToken();
					int port = Integer.parseInt(hostTokens.nextToken());
					TestStatusApp app = new TestStatusApp(commPort,statusPort);
					app.beClient(host, port);
				}
				break;
			} else {
				System.out.println("'q' for quit\n's' for server\n'c' for client");
			}
		}
	}
}
