/*
 * Process-wide holder for the local Peer. setMe must be called before getStatusPort, getCommPort
 * or getId, because each of them throws a NullPointerException with a message while no Peer is
 * set.
 */
package app.config;

import app.structure.Peer;

import java.net.InetAddress;
import java.util.List;

public class AppConfig {
	private static AppConfig config;
	private Peer me;
	
	private AppConfig(){
		
	}
	public static AppConfig getInstance(){
		if(config==null)
			config = new AppConfig();
		
		return config;
	}
	
	public void setMe(Peer me){
		this.me = me;
	}
	
	/**
	 * Builds the Peer from its parts and replaces any Peer set earlier.
	 */
	public void setMe(List<InetAddress> listIP, int commPort, int statusPort, double workload, double stability){
		me = new Peer(listIP, commPort, statusPort, workload, stability);
	}
	
	public Peer getMe(){
		return me;
	}
	
	public int getStatusPort(){
		if(me == null){
			throw new NullPointerException("Peer me is null");
		}
		return me.getStatusPort();
	}
	public int getCommPort(){
		if(me == null){
			throw new NullPointerException("Peer me is null");
		}
		return me.getCommPort();
	}
	
	public String getId(){
		if(me == null){
			throw new NullPointerException("Peer me is null");
		}
		return me.getId();
	}
}
