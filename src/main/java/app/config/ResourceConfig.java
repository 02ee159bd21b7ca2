/*
 * Reads settings from config/app.ini, resolved against the working directory, as a property
 * bundle, and detects the local IPv4 addresses. The static port getters never throw. Any failure,
 * such as an unreadable file, a missing key or a non-numeric value, is logged and the default port
 * is returned.
 */
package app.config;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceConfig {
	private static final int DEFAULT_COMM_PORT = 1791;
	private static final int DEFAULT_STATUS_PORT = 1792;
	
	public static final String COMM_PORT = "commPort";
	public static final String STATUS_PORT = "statusPort";
	
	private PropertyResourceBundle resource;
	private static ResourceConfig config;
	private final String filename = "app.ini";
	
	/**
	 * If the constructor throws, config stays null, so the next call tries to read the file again.
	 */
	public static ResourceConfig getInstance()throws IOException{
		if(config==null){
			config = new ResourceConfig();
		}
		return config;
	}
	
	private ResourceConfig() throws IOException{
		FileReader reader = new FileReader("config/"+filename);
		try{
			resource = new PropertyResourceBundle(reader);
		}finally{
			reader.close();
		}
	}
	
	/**
	 * Returns the String value of the property named after parameter <code>propName</code>
	 * @param propName
	 * @return
	 */
	public String getProperty(String propName){
		// A missing key makes PropertyResourceBundle throw MissingResourceException.
		return resource.getString(propName);
	}
	
	public static int getCommPort(){
		try{
			ResourceConfig config = ResourceConfig.getInstance();
			return Integer.parseInt(config.getProperty("commPort"));
		}catch(Exception e){
			Log log = LogFactory.getLog(ResourceConfig.class);
			log.error("Exception",e);
		}
		// Reached only when reading or parsing failed, for example when the value is "abc".
		return DEFAULT_COMM_PORT;
	}
	
	public static int getStatusPort(){
		try{
			ResourceConfig config = ResourceConfig.getInstance();
			return Integer.parseInt(config.getProperty("statusPort"));
		}catch(Exception e){
			Log log = LogFactory.getLog(ResourceConfig.class);
			log.error("Exception",e);
		}
		return DEFAULT_STATUS_PORT;
	}
	
	public static List<InetAddress> getIPAddress(){
		Vector<InetAddress> addresses = new Vector<InetAddress>();
		try{
			Enumeration<NetworkInterface> enNI = NetworkInterface.getNetworkInterfaces();
			while(enNI.hasMoreElements()){
				NetworkInterface ni = enNI.nextElement();
				Enumeration<InetAddress> enIA = ni.getInetAddresses();
				while(enIA.hasMoreElements()){
					InetAddress add = enIA.nextElement();
					// Only non-loopback addresses whose text has no colon are kept. That means
					// IPv4 literals such as 10.0.0.5.
					if(!add.isLoopbackAddress()){
						String address = add.getHostAddress();
						// skip IPv6 addresses
						if(address.indexOf(":")<0){
							// getByName on an address literal rebuilds the address from its text
							// without a name lookup.
							addresses.add(InetAddress.getByName(address));
						}
					}
				}
			}
		}catch(Exception e){
			Log log = LogFactory.getLog(ResourceConfig.class);
			log.error("Exception",e);
		}
		// Read-only view. After a failure it holds whatever was collected so far, possibly
		// nothing.
		return Collections.unmodifiableList(addresses);
	}
}
