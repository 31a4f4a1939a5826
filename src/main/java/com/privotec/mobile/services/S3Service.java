/*
 * Downloads named resources from a configured remote domain on one background worker thread,
 * writes them to local files, and reports each outcome to native listeners and to the
 * configuration service. Callers enqueue a resource and a target path with loadRemoteResource,
 * which wakes the worker. The worker drains the shared queue in FIFO order, one blocking request
 * at a time. The domain is read at injection time to decide whether requests can run at all. When
 * the domain is absent or no network is active, a queued request is answered with fileNotReachable
 * and nothing is downloaded.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class S3Service
{

    /**
     * Queued pair of a resource name, which is appended to the domain URL, and the local file path
     * the downloaded bytes are written to.
     */
    private class requestData {

        String m_Resource;
        String m_Path;

        public requestData(String resource, String path)
        {
            m_Resource = resource;
            m_Path = path;
        }
    }

    /**
     * Monitor the worker sleeps on while the queue is empty. A notify with no thread waiting is
     * lost, so the worker re-checks emptiness under this same lock before each wait.
     */
    private class SyncronizeObj
    {

        public void doNotify(){
            synchronized(this)
            {
                this.notify();
            }
        }

        public void doWait(){
            synchronized(this)
            {
                try{
                    this.wait();
                }
                catch(InterruptedException e)
                {

                }
            }
        }
    }


    @Inject
    private ApplicationService applicationService;
    
    @Inject
    ConfigurationService configurationService;

	// Marker returned by request() when the remote file is missing
	static byte[] fileDoesNotExists = new byte[] {'4', '0', '4'};
	/**
	 * Set only in internalInit, so a domain that appears in the configuration later still gives
	 * fileNotReachable answers.
	 */
	boolean m_validConfiguration = false;
	SyncronizeObj m_Sync = new SyncronizeObj();
	/**
	 * FIFO of pending downloads. Producers and the worker both guard it with its own monitor,
	 * which is separate from m_Sync.
	 */
	Queue<requestData> m_Queue = new LinkedList<requestData>();

	/**
	 * Runs after field injection, so configurationService is already set when the domain is read.
	 * It also starts the worker thread, whether or not the configuration is valid.
	 */
	@Inject
	public void internalInit()
	{
		try
		{
			String url = getCloudFrontDomain();
			if(null != url)
				m_validConfiguration = true;
		}
		catch(Exception Ex)
		{
			String str = Ex.getMessage();
			if (Cocos2dxActivity.LOG_ENABLE)
				System.out.println("S3Service::internalInit (Exception) - " + str);
		}

		executeThread();
	}


    /**
     * Only forwards the event to the native side; it does not recompute m_validConfiguration.
     */
    public void remoteConfigurationUpdateDone()
    {
        new S3ServiceWrapperJni().notifyWrapper("remoteConfigUpdateDone", "");
    }
	
	void executeThread()
	{
		// The loop never exits, so the worker runs for the life of the process.
		Thread thread = new Thread(new Runnable() { 
			@Override
			public void run() {
				while(true)
				{
					// The emptiness check and the wait hold the notifier's lock, so a request
					// queued in between still wakes the worker; a poll() that still returns null
					// is tolerated by the null check below.
					synchronized(m_Sync)
					{
						if(m_Queue.isEmpty())
						{
							m_Sync.doWait();
							continue;
						}
					}
					
					
					requestData data = null;
					
					synchronized(m_Queue)
					{
						data = m_Queue.poll();
					}
					
					if (null != data)
					{
						// Configuration and connectivity are checked when a request is dequeued,
						// not when it was queued.
						if((!m_validConfiguration) || (!hasNetwork()))
						{
							S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
							s3wrapperJni.notifyWrapper("fileNotReachable", data.m_Resource);
						}
						else
							runRequest(data.m_Resource, data.m_Path);
					}
				}
			}
		});
		
		thread.start();
	}
	
	String getCloudFrontDomain()
	{
		String res = configurationService.get("s3CloudFrontDomain");
		if(null == res || res.isEmpty())
			res = null;

		return res;
	}
	
	/**
	 * Builds the URL as domain plus "/" plus resource, adding the slash only when the domain lacks
	 * one, so "a" with "b.png" becomes "a/b.png". It reads the whole body into memory. It returns
	 * the bytes, the missing-file marker when the connection raises FileNotFoundException, or null
	 * when the domain is unset or any other error occurs.
	 */
	byte[] request(String resource)
	{
		byte[] res = null;
        
        String s3Domain = getCloudFrontDomain();
        if (s3Domain != null) {
            String url = s3Domain;
            try
            {
                if(!url.endsWith("/"))
                	url = url + "/";
                url = url + resource;
	            URL myFileURL = new URL(url);
	            InputStream response = myFileURL.openStream();
	
	            ByteArrayOutputStream opt = new ByteArrayOutputStream();
	            try {
	                IOUtils.copy(response, opt);
	            } finally {
	                response.close();
	            }
	            res = opt.toByteArray();
            }
            catch(FileNotFoundException Ex)
            {
            	String str = Ex.getMessage();
            	if (null != str && Cocos2dxActivity.LOG_ENABLE)
    				System.out.println("S3Service::request (FileNotFoundException) - " + str);
            	// Returning the shared marker array lets runRequest tell this case apart with
            	// Arrays.equals.
            	res = fileDoesNotExists;
            }
            catch(Exception Ex)
            {
            	String str = Ex.getMessage();
            	if (null != str && Cocos2dxActivity.LOG_ENABLE)
    				System.out.println("S3Service::request (Exception) - " + str);
            }
        }
        return res;
    }
	
	
	public void loadRemoteResource(String resource, String path)
	{
		synchronized(m_Queue)
		{
			m_Queue.add(new requestData(resource, path));
		}
		
		m_Sync.doNotify();
	}


	/**
	 * Maps the outcomes of request. The marker becomes fileDoesntExist, non-empty bytes are
	 * written to path and then reported as fileLoaded, and null or zero-length data becomes
	 * fileNotReachable.
	 */
	private void runRequest(String resource, String path) {
        byte[] data = request(resource);
        if (Cocos2dxActivity.LOG_ENABLE)
            System.out.println("loadRemoteResource: " + resource);
        if (data != null && data.length > 0) {
            if (Arrays.equals(data, fileDoesNotExists)) {
                updateFileDoesNotExist(resource);
            } else {
            	File f = new File(path);
    			if(!f.getParentFile().exists())
    			{
    				f.getParentFile().mkdirs();
    			}
                try {
                	FileUtils.writeByteArrayToFile(f, data);
                    // Configuration and native listeners are told only after the bytes are on
                    // disk; a write failure is reported as unreachable.
                    configurationService.fileLoaded(resource);
                    S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
                    s3wrapperJni.notifyWrapper("fileLoaded", resource);
                } catch (IOException e) {
                    e.printStackTrace(); 
                    new S3ServiceWrapperJni().notifyWrapper("fileNotReachable", resource);
                }
            }
        } else {
            S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
            s3wrapperJni.notifyWrapper("fileNotReachable", resource);
        }
    }

    /**
     * Tells the configuration service before the native listeners, the same order used for loaded
     * files.
     */
    private void updateFileDoesNotExist(String resource) {
        configurationService.fileDoesNotExists(resource);
        S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
        s3wrapperJni.notifyWrapper("fileDoesntExist", resource);
    }
    
    /**
     * True whenever the system reports any active network; the network's connected state is not
     * consulted.
     */
    public boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager)
                applicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null);
    }

}
