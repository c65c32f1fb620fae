package com.talsafen.sfly.proxy.appid;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;

/**
 * Parses /proc/net/tcp and tcp6 by fixed column offsets. All buffers are reused across calls, so
 * one instance must not parse two files at once.
 */
public class NetstatFetcher {
	
	private String lastUnparsedLine = "";
	
	/* Re-use the data structures, no need to constantly reallocate. */
    private CharBuffer lineBuffer = CharBuffer.allocate(1024);
    private char[] portChars = new char[4];
    /**
     * Reading stops once this buffer is full, so only the first 65536 bytes of a file are parsed.
     */
    private byte[] fileBytes  = new byte[65536]; 
    private char[] uidChars = new char[5];
    private ByteBuffer fileBuffer = ByteBuffer.wrap(fileBytes); 

    private void readProcFile(String path, PortUidMap portUidMap)
	{
        // Re-use the allocated space
		((Buffer)fileBuffer).clear();
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
            FileChannel channel = randomAccessFile.getChannel(); 
            while (channel.read(fileBuffer) > 0) ;
            ((Buffer)fileBuffer).flip();
            parseBuffer(fileBuffer, path, portUidMap);
            randomAccessFile.close();            
        }
        catch (FileNotFoundException foundException) {
        	Log.w("NetstatFetcher", "FileNotFoundException caught when tried to parse!");
        }
        catch (IOException exception) 
		{
			Log.w("NetstatFetcher", "IOException caught when tried to parse!");
		}
	}
    
    private boolean parseLine(String path, PortUidMap portUidMap)
	{
		boolean res = false;
		if (lineBuffer.limit()<(path == "/proc/net/tcp" ? 81 : 129)) {
			lastUnparsedLine = lineBuffer.toString();
			Log.w("NetstatFetcher","Unparsed port: " + lastUnparsedLine);
			return res;
		}
	
		// The colon before the local port sits at offset 14 in tcp and 38 in tcp6. The 4 hex
		// digits of the port follow it.
		if (path == "/proc/net/tcp")
			((Buffer)lineBuffer).position(14);
		else if (path == "/proc/net/tcp6")
			((Buffer)lineBuffer).position(38);
			
		char next = lineBuffer.get();
		if (next!=':') {
			((Buffer)lineBuffer).position(0);
			lastUnparsedLine = lineBuffer.toString();
			Log.w("NetstatFetcher", "Unparsed port: " + lastUnparsedLine);
			return res;
		}
	
		lineBuffer.get(portChars);
		Integer portDecimal = 0;
		try {
			// The port is hex, e.g. "0050" is 80.
			portDecimal = Integer.parseInt(String.valueOf(portChars).trim(),16);
		} catch (Exception e) {
			((Buffer)lineBuffer).position(0);
			return res;
		}
		
		// In these layouts a space precedes the UID column at offset 75 (tcp) or 123 (tcp6). The
		// UID is read as up to 5 decimal digits.
		if (path == "/proc/net/tcp")
			((Buffer)lineBuffer).position(75);
		else if (path == "/proc/net/tcp6")
			((Buffer)lineBuffer).position(123);
		next = lineBuffer.get();
		if (next!=' ') 
		{
			((Buffer)lineBuffer).position(0);
			lastUnparsedLine = lineBuffer.toString();
			Log.w("NetstatFetcher","Unparsed UID: " + lastUnparsedLine);
			return res;
		}
		
		lineBuffer.get(uidChars);
		Integer uidInt = 0;
		try {
			uidInt = Integer.valueOf(String.valueOf(uidChars).trim());
		} catch (Exception e) {
			((Buffer)lineBuffer).position(0);
			return res;
		}
		
		// A later entry for the same port overwrites an earlier one, so tcp6 wins over tcp.
		portUidMap.put(portDecimal, uidInt);
		res = true;
		
		return res;
	}

    /**
     * Skips the first line of the buffer, then parses every following line
     * into the map.
     * @param data The bytebuffer that holds the data read from the file
     * @param path The file the data was read from
     * @param portUidMap The map receiving port to UID entries
     */
    private void parseBuffer(ByteBuffer data, String path, PortUidMap portUidMap) 
    {  	
	    // The first line is the column header.
	    if (!readLine(fileBuffer)) {
	    	Log.w("NetstatFetcher", "Couldn't read from inputFile..");
			return;
	    }
	    
	    while (readLine(fileBuffer)) 
	    {
	    	parseLine(path, portUidMap);
	    }
    }
    
    /**
     * This method reads a line from the byte buffer into the line buffer. 
     * @param data     A ByteBuffer holding the data to read
     * @return         If there could be more lines to read.
     */
    private boolean readLine(ByteBuffer data) 
	{	
    	boolean res = true;
    	((Buffer)lineBuffer).clear();
    	try
    	{
			// Check if there is data remaining
			if (data.hasRemaining() == false)
				return false;
			
			do {
				if (!data.hasRemaining() || !lineBuffer.hasRemaining()) {
					break;
				}
				char c = (char)data.get();
				if(c=='\n') {
					break;
				}
				lineBuffer.put(c);
			} while(true);
			((Buffer)lineBuffer).flip();
    	}
    	catch (Exception e)
    	{
    		Log.e("NetstatFetcher", e.getMessage());
    		if (lineBuffer.position()>0)
        		((Buffer)lineBuffer).flip();
    		else
    			res = false;
    	}

		return res;
	}

	/**
	 * Both files go into the same map. The caller clears it beforehand.
	 */
	public void getTcpLocalPortUIDs(PortUidMap portUidMap){
		readProcFile("/proc/net/tcp", portUidMap);
		readProcFile("/proc/net/tcp6", portUidMap);
	}

}
