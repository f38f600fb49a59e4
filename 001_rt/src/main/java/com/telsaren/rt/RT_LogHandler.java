package com.telsaren.rt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Internal LogHandler which handles
 * events from internal logger.
 */
@Deprecated
public final class RT_LogHandler extends Handler
{
    /**
     * Handling of Log records.
     *
     * @param record
     *            Log record to handle.
     */
    @Override
    public void publish(LogRecord record)
    {
        // Records go to the wrapped FileHandler; the filter and level set on this wrapper itself
        // are never consulted here.
        handler.publish(record);
    }


    @Override
    public synchronized void setLevel(Level newLevel) throws SecurityException
    {

        handler.setLevel(newLevel);
    }


    /**
     * Flush the log handler. Does nothing.
     */
    @Override
    public void flush()
    {
    }


    /**
     * Close the Log handler.
     */
    @Override
    public void close()
    {
        logger.removeHandler(handler);
        handler.close();
    }

    /**
     * Create log handler.
     *
     * @param filename
     *            Name of log file.
     */
    public RT_LogHandler(String filename) throws FileNotFoundException
    {
        if(filename == null)
            throw new NullPointerException("filename cannot be null");
        try{
            handler = new FileHandler(filename);
            handler.setFormatter(new SimpleFormatter());
            // The FileHandler is also attached to the "com.telsaren.rt" logger, so records logged
            // there reach the file without passing through this wrapper.
            logger.addHandler(handler);
        } catch (IOException e){
            // Any I/O failure while opening the log file is reported to callers as
            // FileNotFoundException carrying the original message text.
            throw new FileNotFoundException(e.toString());
        }
        this.filename = filename;
    }


    @Override
    public boolean isLoggable(LogRecord record)
    {
        return handler.isLoggable(record);
    }

    /**
     * Get the name of the log file.
     *
     * @return Name of log file
     */
    @Override
    public String toString()
    {
        return "filename: " + filename;
    }

    private final String filename;
    private final Logger logger = Logger.getLogger("com.telsaren.rt");
    private final Handler handler;

}
