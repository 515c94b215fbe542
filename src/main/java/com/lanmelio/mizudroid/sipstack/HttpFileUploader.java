/*
 * Uploads one local file, usually a recording or log, as a multipart HTTP POST on its own thread,
 * then reports the result to the shared PhoneCore and decides what happens to the local copy. A
 * constructor only stores the file, target and call details, and may add the file to the engine's
 * pending-upload list, so start() must follow it for any upload to happen. run() builds the final
 * URL and file name by filling in placeholders, opens the connection (retrying once with a trimmed
 * URL), and streams the file between multipart boundaries. It then reads the response code, sends
 * a "VREC" event, and either deletes the file or puts it back on the pending list.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Each instance handles exactly one upload; the fields are set once by a constructor and then
 * read, and partly rewritten, by run() on the new thread.
 */
public final class HttpFileUploader extends Thread
{

	/**
	 * Shared engine that supplies settings, logging and events; run() also writes its
	 * pendingUploadList, lastRecordFile and settings tick without any locking here.
	 */
	PhoneCore engine =null;

	String filePath = "";
	String fileName = "";
	/**
	 * Decides the clean-up at the end of run(): 2 allows deletion of the local file and 3 sends a
	 * success or failure text event, but only when useDefaultUrl is set; the explicit-URL
	 * constructor leaves it at 3, which is then never acted on.
	 */
	int uploadMode = 3;
	/**
	 * When true, an empty url is replaced by engine.uploadUrl and then by
	 * engine.fallbackUploadUrl, and the mode-based clean-up at the end of run() is enabled.
	 */
	boolean useDefaultUrl = false;
	String url = "";

	/**
	 * Call details used to fill the CALLID, USER, CALLER and CALLED placeholders and sent as X-
	 * headers; an empty value leaves its placeholder in place.
	 */
	String callId="";
	String user="";
	String caller="";
	String called="";

	
	/**
	 * Upload to the engine's default address; file is the path and filename the display name, and
	 * either may be empty as long as one is set when run() starts.
	 */
	public HttpFileUploader(String file,String filename,PhoneCore engine,int mode)
	{
		try
		{
            this.engine=engine;
			setName("HTTPUp");

			useDefaultUrl = true;
			filePath = file;
			fileName = filename;
			uploadMode = mode;

            // The entry is written as "name,path," before the upload is tried, so a crash
            // mid-upload still leaves a record; run() removes it on success.
            engine.lastUploadStart=PhoneCore.now();
            if (engine.keepFailedUploads>0)
            {
                engine.pendingUploadList+=fileName+","+filePath+",";
                engine.settings.lastModifiedTick=PhoneCore.now();
            }			

		}
		catch (Throwable ex)
		{
			engine.logError(2,"HTTPFileUpload ctor",ex);
		}
	}

	/**
	 * Same as the first constructor, plus the call details that feed URL and file name
	 * placeholders and the X- headers.
	 */
	public HttpFileUploader(String file,String filename,PhoneCore engine,int mode,String callid,String user1,String caller1,String called1)
	{
		try
		{
            this.engine=engine;
			setName("HTTPU4p");

			useDefaultUrl = true;
			filePath = file;
			fileName = filename;
			uploadMode = mode;
			
			callId = callid;
			user = user1;
			caller = caller1;
			called = called1;

            engine.lastUploadStart=PhoneCore.now();
            if (engine.keepFailedUploads>0)
            {
                engine.pendingUploadList+=fileName+","+filePath+",";
                engine.settings.lastModifiedTick=PhoneCore.now();
            }			

		}
		catch (Throwable ex)
		{
			engine.logError(2,"HTTPFileUpload ctor",ex);
		}
	}

	/**
	 * Upload to an explicit address; with useDefaultUrl false, run() neither falls back to the
	 * engine's URLs nor deletes or reports by mode afterwards.
	 */
	public HttpFileUploader(String ulurl,String file,String filename,PhoneCore engine)
	{
		try
		{
            this.engine=engine;
			setName("HTTPUp2");

			useDefaultUrl = false;
			url = ulurl;
			filePath = file;
			fileName = filename;

            engine.lastUploadStart=PhoneCore.now();
            if (engine.keepFailedUploads>0)
            {
                engine.pendingUploadList+=fileName+","+filePath+",";
                engine.settings.lastModifiedTick=PhoneCore.now();
            }			

		}
		catch (Throwable ex)
		{
			engine.logError(2,"HTTPUpload ctor2",ex);
		}
	}

	/**
	 * Runs the whole upload on this thread; any exception is caught and turned into a log entry
	 * and an error event, so nothing escapes to the caller of start().
	 */
	@Override
	public final void run()
	{
		// Becomes true only when some bytes were sent and the response code is outside 400 to 699;
		// the final clean-up depends on it.
		boolean localfileremove = false;
		try
		{
			engine.setThreadName("HTTPFileUpload");

			AppUtil.init();

			// An empty path falls back to the name; if both are empty run() returns here, sending
			// no event and leaving any pending-list entry from the constructor in place.
			if (filePath.length()<=0) filePath=fileName;

			if (filePath.length()<=0)
			{
				return;
			}

            engine.setCheckpoint("http9");


			String twoHyphens = "--";
			// The boundary is the current time in hex, for example 1700000000000 ms gives
			// "18bcfe56800"; the body must not contain this text.
			String boundary =  Long.toHexString(System.currentTimeMillis());
			String charset = "UTF-8";

			OutputStream outputStream=null;
			PrintWriter writer=null;
			BufferedInputStream rs=null;
			String sUrl = "";

	        // Stage marker written into the error log by the catch below, so a failure can be
	        // placed within the steps of the upload.
	        int stg = 0;
			try
			{

		        stg = 3;

                sUrl = url;

                // Tried in order: the constructor URL, then uploadUrl, then fallbackUploadUrl;
                // with useDefaultUrl false an empty url stays empty and new URL() throws.
                if (sUrl.length()<=0 && useDefaultUrl)
                {
                	sUrl=engine.uploadUrl;
                }
                if (sUrl.length()<=0 && useDefaultUrl)
                {
                	sUrl=engine.fallbackUploadUrl;
                }

                // Only the last path component is kept, taken from the name if one was given and
                // from the path otherwise.
                if (fileName.length()<=0)
                {
                	fileName = PhoneCore.getFileName(filePath);
                }
                else
                {
                	fileName = PhoneCore.getFileName(fileName);
                }
				
				
		        stg = 4;

		        // Only the first placeholder is replaced, and 8 characters are cut from its
		        // position before the file name is inserted.
		        int fninp = sUrl.indexOf( "FILENAME");
		        if (fninp<0) fninp = sUrl.indexOf( "THEFILE");
		        if (fninp>=0)
				{
		        	stg = 5;
					sUrl = sUrl.substring(0,fninp)+fileName+sUrl.substring(fninp + 8);
				}

                
                // DATETIME and DATE_TIME must be replaced before DATE and TIME, because both
                // contain those shorter words; reversed, "DATETIME" would become the date followed
                // by the time.
                if (sUrl.indexOf("DATETIME") >= 0)
                {
                	sUrl = engine.replaceString(sUrl,"DATETIME",PhoneCore.getDateTimeString()); //DATETIME
                }
                if (sUrl.indexOf("DATE_TIME") >= 0)
                {
                	sUrl = engine.replaceString(sUrl,"DATE_TIME",PhoneCore.getDateTimeString()); //DATE_TIME
                }
                if (sUrl.indexOf("DATE") >= 0)
                {
                	sUrl = engine.replaceString(sUrl,"DATE",PhoneCore.getDateString()); 
                }
                if (sUrl.indexOf("TIME") >= 0)
                {
                	sUrl = engine.replaceString(sUrl,"TIME",PhoneCore.getTimeString()); 
                }
                if (sUrl.indexOf("SERVER") >= 0)
                {
                	sUrl = engine.replaceString(sUrl,"SERVER",PhoneCore.toServerName(engine.getSetting(5343,true,false)));
                }
                if (sUrl.indexOf("DATE") >= 0)
                {
                	sUrl = engine.replaceString(sUrl,"DATE",PhoneCore.getDateTimeString()); 
                }
		        // Each call value is filled in only when it is non-empty, so an upload without
		        // call details keeps the literal word in the URL.
		        if (callId.length()>0) if (sUrl.indexOf("CALLID") >= 0) sUrl = engine.replaceString(sUrl,"CALLID",callId);                
		        if (user.length()>0) if (sUrl.indexOf("USER") >= 0) sUrl = engine.replaceString(sUrl,"USER",user);
		        if (caller.length()>0) if (sUrl.indexOf("CALLER") >= 0) sUrl = engine.replaceString(sUrl,"CALLER",caller);
		        if (called.length()>0) if (sUrl.indexOf("CALLED") >= 0) sUrl = engine.replaceString(sUrl,"CALLED",called);


		        // The static counter goes up once per upload attempt, before substitution, so
		        // COUNTER in the name gets the new value, and two uploads in the same process
		        // never share it.
		        PhoneCore.uploadCounter++;
		        
                if (fileName.indexOf("COUNTER") >= 0)
                {
                	fileName = engine.replaceString(fileName,"COUNTER",PhoneCore.intToStr(PhoneCore.uploadCounter)); //COUNTER
                }
                if (fileName.indexOf("DATETIME") >= 0)
                {
                	fileName = engine.replaceString(fileName,"DATETIME",PhoneCore.getDateTimeString()); //DATETIME
                }
                if (fileName.indexOf("DATE_TIME") >= 0)
                {
                	fileName = engine.replaceString(fileName,"DATE_TIME",PhoneCore.getDateTimeString()); //DATE_TIME
                }
                if (fileName.indexOf("DATE") >= 0)
                {
                	fileName = engine.replaceString(fileName,"DATE",PhoneCore.getDateString()); 
                }
                if (fileName.indexOf("TIME") >= 0)
                {
                	fileName = engine.replaceString(fileName,"TIME",PhoneCore.getTimeString()); 
                }
                if (fileName.indexOf("SERVER") >= 0)
                {
                	fileName = engine.replaceString(fileName,"SERVER",PhoneCore.toServerName(engine.getSetting(5343,true,false)));
                }
                if (fileName.indexOf("DATE") >= 0)
                {
                	fileName = engine.replaceString(fileName,"DATE",PhoneCore.getDateTimeString()); 
                }
		        if (callId.length()>0) if (fileName.indexOf("CALLID") >= 0) fileName = engine.replaceString(fileName,"CALLID",callId);                
		        if (user.length()>0) if (fileName.indexOf("USER") >= 0) fileName = engine.replaceString(fileName,"USER",user);
		        if (caller.length()>0) if (fileName.indexOf("CALLER") >= 0) fileName = engine.replaceString(fileName,"CALLER",caller);
		        if (called.length()>0) if (fileName.indexOf("CALLED") >= 0) fileName = engine.replaceString(fileName,"CALLED",called);

		        
                engine.log(engine.eventLogLevel,"EVENT, http upload to: " + sUrl + " from file: " + filePath + " ("+fileName+")" ,false);

                stg = 6;

                // The https check is case-sensitive only as "https" or "HTTPS" at the very start;
                // the engine prepares its TLS setup before the connection is opened.
                if (sUrl.indexOf("https")==0 || sUrl.indexOf("HTTPS")==0)
                {
                	engine.initHttps();
                }

				URL u0 = new URL(sUrl);
				URLConnection urlConnection = u0.openConnection();

		        stg = 6001;

				urlConnection.setDoOutput(true);

		        stg = 6002;

				// Connect fails after 10 seconds and each read after 20 seconds; the same limits
				// are used on the retry.
				urlConnection.setConnectTimeout(10000);
				urlConnection.setAllowUserInteraction(false);
				urlConnection.setReadTimeout(20000);

		        // Upload metadata also goes in headers so the server can read it without parsing
		        // the multipart body.
		        urlConnection.setRequestProperty("X-type", "fileupload");
		        urlConnection.setRequestProperty("X-filename", fileName);
		        urlConnection.setRequestProperty("X-user", user);
		        urlConnection.setRequestProperty("X-caller", caller);
		        urlConnection.setRequestProperty("X-called", called);
		        urlConnection.setRequestProperty("X-callid", callId);
		        urlConnection.setRequestProperty("X-server", PhoneCore.toServerName(engine.getSetting(5343,true,false)));

				urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				// getOutputStream() is where the connection is actually made, so a bad address or
				// refused connection shows up here and triggers one retry.
				try
				{
					outputStream = urlConnection.getOutputStream();
				}
				catch (Throwable ex3)
				{
			        stg = 60021;
					engine.log(5,"upload error cannot open url at first try " + sUrl+" ("+fileName+")",ex3);
                    
                    //try to remove ? mark parameters
                    if (sUrl.contains("?"))
                    {
                    	// The retry drops the query string and a trailing audio file name; a
                    	// second failure is not caught here and goes to the outer error handler
                    	// with the stage value set.
                    	sUrl = engine.substringBefore(sUrl, "?", true);
                    }

                    //remove trailing filename
                    if (sUrl.endsWith(".wav") || sUrl.endsWith(".mp3") || sUrl.endsWith(".gsm") || sUrl.endsWith(".ogg"))
                    {
                    	int ind = 0;
                    	ind = sUrl.lastIndexOf( "/");
                    	if (ind>9) sUrl = sUrl.substring(0,ind);
                    }
                    
                    
					URL u1 = new URL(sUrl);
					urlConnection = u1.openConnection();

			        stg = 60012;
					
					urlConnection.setDoOutput(true);

			        stg = 60022;

					urlConnection.setConnectTimeout(10000);
					urlConnection.setAllowUserInteraction(false);
					urlConnection.setReadTimeout(20000);
					
					urlConnection.setRequestProperty("X-type", "fileupload");
					urlConnection.setRequestProperty("X-filename", fileName);
					urlConnection.setRequestProperty("X-user", user);
					urlConnection.setRequestProperty("X-caller", caller);
					urlConnection.setRequestProperty("X-called", called);
					urlConnection.setRequestProperty("X-callid", callId);
        	        urlConnection.setRequestProperty("X-server", PhoneCore.toServerName(engine.getSetting(5343,true,false)));

					urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			        stg = 60023;
					
					outputStream = urlConnection.getOutputStream();
				}

		        stg = 6003;

			    // PrintWriter.append does not auto-flush, so every header block below ends with an
			    // explicit flush before raw file bytes are written to the same stream.
			    writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

		        stg = 6004;

                //form parameter part
                {
                	// First form part: a text field named "param" whose value is the literal word
                	// "filename".
                	writer.append(twoHyphens + boundary).append("\r\n");
        		    writer.append("Content-Disposition: form-data; name=\"param\"").append("\r\n");
        		    writer.append("Content-Type: text/plain; charset="+charset).append("\r\n");
        		    writer.append("\r\n").append("filename").append("\r\n").flush();
                }
                

                stg = 6005;
			    
	            File uploadFile = new File(filePath);

                stg = 6006;

			    // Second form part carries the file itself under the field name "file", with the
			    // final, substituted file name.
			    writer.append(twoHyphens + boundary).append("\r\n");
			    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\""+fileName+"\"").append("\r\n");

                String m = "";
                if (fileName.indexOf(".wav")>0) m = "audio/x-wav";
                else
                if (fileName.indexOf(".mp3")>0) m = "audio/mpeg";
                else
                if (fileName.indexOf(".gsm")>0) m = "audio/x-gsm";
                else
                if (fileName.indexOf(".ogg")>0) m = "audio/ogg";

                if (m==null || m.length()<=0)
                {
                    try
                    {
                    	m = URLConnection.guessContentTypeFromName(uploadFile.getName());
                    }
                    catch (Throwable ex) {}
                }	
			    writer.append("Content-Type: "+URLConnection.guessContentTypeFromName(uploadFile.getName())).append("\r\n");
		        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
	            // The blank line ends the part headers; this flush puts them on the stream before
	            // the raw bytes that follow.
	            writer.append("\r\n").flush();

                //apply the configured streaming mode
                try
                {
                    // Values below 3 other than 0 ask for fixed-length streaming: mode 2 for any
                    // size, other values only above 5 MB (5242880 bytes); failures here are logged
                    // and the upload goes on.
                    if (engine.httpUploadMode!=0 && engine.httpUploadMode<3) //fixed length mode
                    {
                        long flen = engine.getFileSize(filePath);
                        // The length must be positive and fit an int for the cast below; otherwise
                        // no length is set and only a warning is logged.
                        if (flen>0 && flen<2147483646L)
                        {
                            if (engine.httpUploadMode==2 || flen>1048576L*5) //5MB
                            {
                                engine.log(5,"EVENT, http set precalculated content length " + PhoneCore.longToStr(flen),false);
                                ((HttpURLConnection) urlConnection).setFixedLengthStreamingMode((int) flen);
                            }
                        }
                        else
                        {
                            engine.log(5,"EVENT, http (warn) content length was not preset " + PhoneCore.longToStr(flen),false);
                        }
                    }
                    else if (engine.httpUploadMode==3 || engine.httpUploadMode==4) //chunked mode
                    {
                        long flen = -2;
                        boolean apply = true;

                        // Mode 3 uses chunked streaming only for files of at least 5 MB, while
                        // mode 4 always does, in 1 MiB chunks; other modes set neither.
                        if (engine.httpUploadMode==3)
                        {
                            flen = engine.getFileSize(filePath);
                            if (flen<1048576*5) //5MB
                            {
                                apply = false;
                            }
                        }

                        if (apply)
                        {
                            engine.log(5,"EVENT, http set chuned streaming " + PhoneCore.longToStr(flen),false);
                            ((HttpURLConnection) urlConnection).setChunkedStreamingMode(1048576);
                        }
                        else
                        {
                            engine.log(5,"EVENT, http (warn) not set chuned streaming " + PhoneCore.longToStr(flen),false);
                        }
                    }
                }
                catch (Throwable ex)
                {
                    stg = 6007;
                    engine.log(5,"http apply httpuploadmode",ex);
                }

		        stg = 6007;

			    rs = new BufferedInputStream(new FileInputStream(filePath));

		        stg = 11;

				// Copies the file in 2048-byte reads and counts the bytes; a 5000-byte file takes
				// reads of 2048, 2048 and 904, so fileLen ends at 5000.
				byte b[] = new byte[2048];
				int fileLen = 0;
				int n;
			    while((n= rs.read(b)) != -1)
			    {
	                outputStream.write(b,0, n);
	                fileLen = fileLen + n;
			    }

		        stg = 6009;

			    try
			    {
			        outputStream.flush();
				}
			    catch (Throwable ex)
			    {
					engine.log(5,"http upload flush a",ex);
				}

			    // A CRLF ends the file data, then "--boundary--" closes the multipart body.
			    writer.append("\r\n").flush();
	            writer.append(twoHyphens + boundary + twoHyphens).append("\r\n").flush();
	            
		        stg = 6010;
	            
			    try
			    {
	                writer.flush();
			    }
				catch (Throwable ex)
				{
					engine.log(5,"http upload flush b",ex);
				}
		        try
		        {
		            outputStream.flush();
		        }
		        catch (Throwable ex0)
		        {
                	engine.log(5,"http upload flush c",ex0);
		        }

                // Stays 200 if the response code cannot be read, so a send that completed with
                // data still counts as success.
                int responseCode = 200;
			    try
			    {
				    responseCode = ((HttpURLConnection)urlConnection).getResponseCode();
	                engine.log(5,"EVENT, http response: " + PhoneCore.intToStr(responseCode),false);
			    }
                catch (Throwable ex)
				{
					engine.log(4,"http upload cannot obtain response code",ex);
				}

		        stg = 6011;

			    // Codes 400 to 699 count as failure even when data was sent, and the local file is
			    // kept.
			    if (responseCode>=400 && responseCode<700)
			    {
				    engine.sendEvent("VREC"+",-1,4,3,"+sUrl + ","+"server response code "+PhoneCore.intToStr(responseCode)+",AUTO");
			        engine.log(engine.eventLogLevel,"WARNING, http upload server response code is "+PhoneCore.intToStr(responseCode) + " with data uploaded " + PhoneCore.intToStr(fileLen) + " bytes for http upload to: " + sUrl + " from file: " + filePath + " ("+fileName+")" ,false);
			    }
			    else
			    if (fileLen>0)
				{
			    	//uploaded: the local file may be removed
			    	localfileremove=true;

			    	// Both the "path," and the "name," text are removed from the pending list,
			    	// which covers entries from the constructor and from earlier failed runs.
			    	if (engine.keepFailedUploads>0 && engine.pendingUploadList.length()>0)
			        {
			    		engine.pendingUploadList = engine.pendingUploadList.replace(filePath+",", "");
			    		engine.pendingUploadList = engine.pendingUploadList.replace(fileName+",", "");
			    		engine.pendingUploadList = engine.pendingUploadList.replace(filePath+",", "");
			    		engine.pendingUploadList = engine.pendingUploadList.replace(fileName+",", "");
		                engine.settings.lastModifiedTick=PhoneCore.now();
			        }
					
	                engine.sendEvent("VREC"+",-1,3,3,"+sUrl + ","+"uploaded "+PhoneCore.intToStr(fileLen)+" bytes,AUTO");
                    engine.log(engine.eventLogLevel,"EVENT, http upload finished successfully "+PhoneCore.intToStr(fileLen)+" bytes for http upload to: " + sUrl + " from file: " + filePath + " ("+fileName+")" ,false);
				}
			    else
				{
				    // An empty file, or one where nothing was read, counts as failed, so the file
				    // is kept and may go back on the pending list.
				    localfileremove=false;
			        engine.sendEvent("VREC"+",-1,4,3,"+sUrl + ","+"no upload data,AUTO");
		            engine.log(engine.eventLogLevel,"WARNING, http no data uploaded " + PhoneCore.intToStr(fileLen) + " bytes for http upload to: " + sUrl + " from file: " + filePath + " ("+fileName+")" + " to " + sUrl ,false);
				} 
	            
			}
			catch (Throwable ex)
			{
				// The event reports the constructor url field, which is empty for default-address
				// uploads, while the log line carries the resolved address and stage.
				engine.sendEvent("VREC"+",-1,4,3,"+PhoneCore.escape(url) + ","+PhoneCore.escape("upload error "+ex.getMessage())+",AUTO");
				engine.logError(2,"http upload error1 to " + sUrl + " ("+fileName+" "+PhoneCore.intToStr(stg)+")",ex);
			}

			try
			{
				// Closed in this order in one try block, so an exception from one close skips the
				// closes after it.
				if (rs!=null) rs.close();				
				if (outputStream!=null) outputStream.close();
				if (writer!=null) writer.close();
			}
			catch (Throwable ex)
			{
				engine.log(5,"http upload close err "+fileName,ex);
			}
				
		}
		catch (Throwable ex)
		{
			try
			{
	            engine.sendEvent("VREC"+",-1,4,3,"+PhoneCore.escape(url) + ","+PhoneCore.escape("upload error x "+ex.getMessage())+",AUTO");
				engine.logError(2,"http upload error4 "+fileName,ex);
			}
			catch (Throwable ex2)
			{
				PhoneCore.logFatal("FATALCATCH: hv564ddsdhhh");
				return;
			}
		}

		// The log upload (default address, mode 3) tells the user its result (PhoneService shows these texts).
		if (useDefaultUrl && uploadMode==3) engine.sendEvent("EVENT,-1,"+(localfileremove ? "FTP Upload Successful" : "FTP Log upload failed"));

		try
		{

			// Deletion needs the default address and mode 2, and either success or
			// keepFailedUploads off; an upload that fails with no retry list kept still deletes
			// its source.
			if (useDefaultUrl && uploadMode==2 && (localfileremove || engine.keepFailedUploads<=0))
			{
				//remove local file
				engine.log(5,"EVENT, removing local file " + filePath,false);
				engine.deleteFile(filePath);
				// Copies of the recording with the other audio extensions are deleted too, and
				// lastRecordFile is cleared so the engine no longer points at a removed file.
				engine.deleteFile(PhoneCore.changeExtension(filePath, "wav"));
				engine.deleteFile(PhoneCore.changeExtension(filePath, "mp3"));
				engine.deleteFile(PhoneCore.changeExtension(filePath, "ogg"));
				engine.deleteFile(PhoneCore.changeExtension(filePath, "gsm"));
				engine.lastRecordFile = "";
			}
			else
			if (!localfileremove && engine.keepFailedUploads>0)
			{
				// A failed upload is added to the pending list again in "name,path," form so a
				// later retry can find it.
				engine.log(5,"EVENT, not removing local file h " + filePath,false);
                engine.pendingUploadList+=fileName+","+filePath+",";
                engine.settings.lastModifiedTick=PhoneCore.now();
			}
			else
			{
				// Reached on success with an explicit URL or mode 3, or on failure with
				// keepFailedUploads off outside mode 2; the file stays on disk.
				engine.log(5,"EVENT, not removing local file i " + filePath,false);
			}
		}
		catch (Throwable ex)
		{
			try
			{
				engine.logError(2,"http upload error5 "+fileName,ex);
			}
			catch (Throwable ex2)
			{
				PhoneCore.logFatal("FATALCATCH: hv564ddsdhhh");
			}
		}
	}
	
}
