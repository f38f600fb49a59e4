package com.telsaren.rt;

import com.jacob.com.Dispatch;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class IFactSetWrapper extends Dispatch 
{
    /**
     * The field is volatile so the double-checked locking below publishes a fully built instance.
     */
    private static volatile IFactSetWrapper instance;

    /**
     * Private Constructor to create the FactSet_API COM object
     */
    private IFactSetWrapper() 
    {
        super("FactSet.FactSet_API");
    }

    /**
     * Gets the singleton instance
     * 
     * @return IFactSetWrapper instance
     */
    public static IFactSetWrapper getInstance() 
    {
        if (instance == null) 
        {
            synchronized (IFactSetWrapper.class) 
            {
                if (instance == null) 
                {
                    instance = new IFactSetWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized method to extract the result from the API
     * 
     * @param request The request string to get the desired result
     * @return result The result string returned by the API
     */
    public synchronized String fetch_datadirect(String request) 
    {
        // Synchronizing on this instance lets only one call into the COM object run at a time, and
        // the async methods lock the same monitor.
        return Dispatch.call(this, "RunApplication", "DataDirect", request).toSafeArray().asString();
    }


    public CompletableFuture<String> fetch_datadirect_async(String request,ExecutorService executor) {
        return CompletableFuture.supplyAsync(() -> {
                String result;
                synchronized (this) {
                    result = Dispatch.call(this, "RunApplication", "DataDirect", request)
                                     .toSafeArray()
                                     .asString();
                }
                return result;
            }, executor);
    }
    
    /**
     * Without an executor, the call runs on the common ForkJoin pool.
     */
    public CompletableFuture<String> fetch_datadirect_async(String request) {
        return CompletableFuture.supplyAsync(() -> {
                String result;
                synchronized (this) {  
                    result = Dispatch.call(this, "RunApplication", "DataDirect", request)
                                     .toSafeArray()
                                     .asString();
                }
                return result;
            });
    }   
}
