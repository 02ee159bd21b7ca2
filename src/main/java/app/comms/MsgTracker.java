/*
 * Schedules a delayed check for each source id and sequence number reported as possibly lost, and
 * once a minute gathers the finished checks into per-source sorted sets that are handed to
 * CommsManager.msgLost. addCheckerOnLostMsg schedules a LostMsgCheckerTask 10 seconds ahead on one
 * single-thread scheduler and records its future under the key "sourceId,seqNo". The checker runs
 * on a second single-thread scheduler, starting 60 seconds after construction. It walks the
 * futures in insertion order, draining cancelled and finished ones until it meets one still
 * pending.
 */
package app.comms;

import app.util.FileOutput;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MsgTracker
{
	private Log														log				= LogFactory.getLog(MsgTracker.class);
	private ScheduledExecutorService	scheduler	= Executors.newScheduledThreadPool(1);
	private ScheduledExecutorService	checkerScheduler	= Executors.newScheduledThreadPool(1);
	/**
	 * Insertion order follows scheduling order, and every check uses the same 10-second delay, so
	 * the checker can stop at the first pending future; the key also keeps one pair from being
	 * scheduled twice.
	 */
	private Map<String, ScheduledFuture<String>>	container	= Collections.synchronizedMap(new LinkedHashMap<String, ScheduledFuture<String>>());
	
	
	public MsgTracker()
	{
		checkerScheduler.scheduleWithFixedDelay(new Runnable()
		{

			@Override
			public void run()
			{
				FileOutput.getInstance().logToFile("lost_msg.txt", "checkScheduler starts now");
				FileOutput.getInstance().logToFile("lost_msg.txt", "Size: " + container.size());
				//check the container of all the scheduled futures holding lost msg information
				//if they are marked as done, then read the information now
				//if they are in the mean time of lost msg checking, they lost msg return will be ""
				
				Map<String, Set<Integer>>	mapping	= new HashMap<String, Set<Integer>>();
				// iterating a synchronized map's view requires holding its lock
				synchronized (container)
				{
					Iterator<String>	keysIter	= container.keySet().iterator();
					while(keysIter.hasNext())
					{
						ScheduledFuture<String>	task	= container.get(keysIter.next());
						// A cancelled check has no result to read, so its entry is only dropped.
						if (task.isCancelled())
						{
							FileOutput.getInstance().logToFile("lost_msg.txt", "task is canceled");
							
							keysIter.remove();
						}
						else if (task.isDone())
						{
							try
							{
								FileOutput.getInstance().logToFile("lost_msg.txt", "task done. Getting values");
								
								// get does not block here because isDone was checked first, and an
								// empty result adds nothing to the mapping.
								String	isLost	= task.get();
								
								FileOutput.getInstance().logToFile("lost_msg.txt", "Get: \"" + isLost + "\"");
								
								if (isLost.length() > 0)
								{
									// A result "A,7" gives source A and number 7; with results
									// "A,7" and "A,3" the mapping becomes A -> [3, 7], because the
									// TreeSet keeps numbers sorted.
									StringTokenizer	tokens	= new StringTokenizer(isLost, ",");
								
									String	sourceId	= tokens.nextToken();
									int	localSeqNo	= Integer.parseInt(tokens.nextToken());
								
									Set<Integer>	set	= mapping.get(sourceId);
									if (set == null)
									{
										set	= new TreeSet<Integer>();
										mapping.put(sourceId, set);
									}
									set.add(localSeqNo);
								}
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							} catch (ExecutionException e)
							{
								e.printStackTrace();
							}
							
							// The entry is removed even when get threw, so a failed check is not
							// run again.
							keysIter.remove();
						}
						else
						{
							//then break the iteration
							break;
						}
					}
				}
				
				// msgLost is reached outside the map lock, and only when at least one lost number
				// was found.
				if (mapping.size() > 0)
				{
					//a Propogation process to ask for missing msg through all gateways
					CommsManager.getInstance().msgLost(Collections.unmodifiableMap(mapping));
					log.warn("<---------------- Found msg to be lost --------------------->");
				}
			}
			
		}, 60, 60, TimeUnit.SECONDS);
	}
	
	public boolean addCheckerOnLostMsg(String sourceId, int localSeqNo)
	{
		StringBuffer	buffer	= new StringBuffer();
		buffer.append(sourceId);
		buffer.append(",");
		buffer.append(localSeqNo);
		
		// Returns false while the pair is still tracked: a second call with ("A", 7) finds key
		// "A,7" and schedules nothing; once the checker drains that entry, the pair can be tracked
		// again.
		if (!container.containsKey(buffer.toString()))
		{
			LostMsgCheckerTask	task	= new LostMsgCheckerTask(sourceId, localSeqNo);
			ScheduledFuture<String>	schedTask	= scheduler.schedule(task, 10, TimeUnit.SECONDS);
			
			log.info("Msg being monitered - Source: " + sourceId + ", SeqNo: " + localSeqNo);
			
			container.put(buffer.toString(), schedTask);
			
			return true;
		}
		return false;
	}
}
