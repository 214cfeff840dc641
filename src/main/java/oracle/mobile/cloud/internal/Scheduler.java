/*
 * Runs submitted Runnables on a fixed pool of worker threads that share one FIFO queue. The
 * threads are created and started in the constructor and guarded by a single lock object. schedule
 * appends a task and notifies the lock, and an idle worker takes tasks in order. stop sets a
 * shared flag that makes workers exit once they next check it, and can optionally join them.
 */
package oracle.mobile.cloud.internal;

import java.util.LinkedList;

import oracle.mobile.cloud.internal.concrete.Logger;

public final class Scheduler {
	/**
	 * Strips the package prefix and the dot from the class name. For example,
	 * "oracle.mobile.cloud.internal.Scheduler" becomes "Scheduler".
	 */
	private static String TAG = Scheduler.class.getName().substring( Scheduler.class.getPackage().getName().length() + 1 );
    private LinkedList runnables = new LinkedList();
    private Thread[] runThreads;
    private Object lock = new Object();
    private boolean stop = false;
    private int maxThreadCount;
    
    public Scheduler( String name )
    {
        // The single-argument form runs tasks one at a time on one thread, in the order they were
        // scheduled.
        this(name,1);
    }
    
    public Scheduler( String name, int maxThreadCount )
    {
        this.maxThreadCount = maxThreadCount;
        initializeRunThreads(name);
    }
    
    public void schedule( Runnable r )
    {
        synchronized( lock )
        {
            runnables.addLast(r);
            // Each notify wakes at most one waiting worker, which is enough for the one task just
            // added.
            lock.notify();
        }
    }
    
    public void stop( boolean wait )
    {
        synchronized( lock )
        {
            if( runThreads != null )
            {
                // Each notify wakes at most one worker. Workers that are woken see stop set and
                // exit. A worker busy running a task exits when it next takes the lock.
                for( int i = 0; i < maxThreadCount; i++ )
                {
                    if( runThreads[i] != null )
                    {
                        stop = true;
                        lock.notify();
                    }
                }
            }
        }
        
        // join waits for each worker to finish its current task. If the caller is interrupted, its
        // interrupt flag is restored and it moves on to the next thread.
        if( wait && runThreads != null )
        {
        	for( int i = 0; i < maxThreadCount; i++ )
            {
                if( runThreads[i] != null ) {
                    try {
                        runThreads[i].join();
                    } catch( InterruptedException e ) {
                        Thread.currentThread().interrupt();
                    }                
                }
            }
        }
        
        // Clears the thread array whether or not the call waited, so a second stop call finds
        // nothing to signal.
        runThreads = null;
    }
    
    private void initializeRunThreads(final String name ) {
        runThreads = new Thread[maxThreadCount];
        for( int i = 0; i < maxThreadCount; i++ )
        {
            runThreads[i] = new Thread() {
                public void run() {
                    if( Logger.isLoaggable(Logger.DEBUG) )
                        Logger.debug(TAG,"Created "+name);
    
                    while( true )
                    {
                        try {
                            Runnable r = null;
                            synchronized( lock )
                            {
                                // The stop flag is checked before the queue, so tasks still queued
                                // when stop is set are never run.
                                if( stop ) {
                                    if( Logger.isLoaggable(Logger.DEBUG) )
                                        Logger.debug(TAG,"Terminating "+name);
                                    break;
                                }
                                
                                if( runnables.size() > 0 )
                                    r = (Runnable)runnables.removeFirst();
                                else {
                                    try {
                                        // After waking, r stays null and the loop starts again,
                                        // which rechecks both the stop flag and the queue while
                                        // holding the lock.
                                        lock.wait();
                                    } catch(InterruptedException ie) {
                                    }
                                }
                            }
                            
                            if( r != null )
                            {
                                // The task runs outside the lock, so other workers can take tasks
                                // and schedule can add them meanwhile. An exception it throws is
                                // logged and the worker keeps looping.
                                r.run();
                            }
                        } catch (Exception e) {
                            if( Logger.isLoaggable(Logger.ERROR) )
                                Logger.error(TAG,"Exception in thread name: "+name,e);
                        }
                    }
                }
            };

            // Threads are named after the scheduler with their index, for example "sync.0" and
            // "sync.1".
            runThreads[i].setName(name+"."+i);
            runThreads[i].start();
        }
    }
}
