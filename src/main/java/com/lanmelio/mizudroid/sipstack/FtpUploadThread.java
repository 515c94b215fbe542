package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Uploads one local file through URLConnection and reports the result as a VREC status line. With
 * ftpRetry above 0, the file stays listed in client.ftpPendingFiles as "name,path," pairs until at
 * least one byte has been sent.
 */
public final class FtpUploadThread extends Thread
{
    PhoneCore client = null;
    String filePath = "";
    String fileName = "";
    int mode = 3;
    boolean useDefault = false;
    String url = "";
    String callId="";
    String user="";
    String caller="";
    String called = "";
    boolean userInitiated = false;

    /**
     * Mode constructor; it uses ftpDefaultUrl when no explicit URL is available. Any exception is
     * only logged, so the thread may start with partly set fields.
     */
    public FtpUploadThread(String _filePath,String _fileName, PhoneCore cl, int _mode)
    {
        try	{
            setName("FTPUp");
            useDefault = true;
            client = cl;
            filePath = _filePath;
            fileName = _fileName;
            mode = _mode;
            client.ftpLastActivity = PhoneCore.now();
            if(client.ftpRetry>0)
            {
                synchronized(client){client.ftpPendingFiles+=fileName+","+filePath+",";}
                client.settings.lastModified=(PhoneCore.now());
            }
        }
        catch(Throwable t)
        {
            client.logError(2,"FTPUpload ctor",t);
        }
    }

    /**
     * Same as the mode constructor, but the byte argument only marks the upload as USER instead of
     * AUTO in status reports.
     */
    public FtpUploadThread(String _filePath,String _fileName, PhoneCore cl, int _mode,byte b2)
    {
        try	{
            setName("FTPUp7");
            useDefault = true;
            userInitiated = true;
            client = cl;
            filePath = _filePath;
            fileName = _fileName;
            mode = _mode;
            client.ftpLastActivity = PhoneCore.now();
            if(client.ftpRetry>0)
            {
                synchronized(client){client.ftpPendingFiles+=fileName+","+filePath+",";}
                client.settings.lastModified=(PhoneCore.now());
            }
        }
        catch(Throwable t)
        {
            client.logError(2,"FTPUpload ctor",t);
        }
    }


    public FtpUploadThread(String _filePath,String _fileName,PhoneCore cl, int _mode, String _callId, String _user, String _caller, String _called)
    {
        try	{
            setName("FTPUp4");
            useDefault = true;
            client = cl;
            filePath = _filePath;
            fileName = _fileName;
            mode = _mode;
            client.ftpLastActivity = PhoneCore.now();
            callId=_callId;
            user=_user;
            caller=_caller;
            called=_called;
            if(client.ftpRetry>0)
            {
                // Listed under its base name so that the entry matches the names the success path
                // removes.
                fileName=(fileName.length()<=0) ? PhoneCore.getFileName(filePath) : PhoneCore.getFileName(fileName);
                synchronized(client){client.ftpPendingFiles+=fileName+","+filePath+",";}
                client.settings.lastModified=(PhoneCore.now());
            }
        }
        catch(Throwable t)
        {
            client.logError(2,"FTPUpload ctor",t);
        }
    }


    /**
     * Explicit-URL constructor. Here useDefault is false, so the local file is never deleted
     * afterwards.
     */
    public FtpUploadThread(String _url, String _filePath, String _fileName, PhoneCore cl)
    {
        try	{
            setName("FTPUp2");
            useDefault = false;
            url = _url;
            client = cl;
            filePath = _filePath;
            fileName = _fileName;
            client.ftpLastActivity = PhoneCore.now();
            if(client.ftpRetry>0)
            {
                fileName=(fileName.length()<=0) ? PhoneCore.getFileName(filePath) : PhoneCore.getFileName(fileName);
                synchronized(client){client.ftpPendingFiles+=fileName+","+filePath+",";}
                client.settings.lastModified=(PhoneCore.now());
            }
        }
        catch(Throwable t)
        {
            client.logError(2,"FTPUpload ctor2",t);
        }
    }


    /**
     * Explicit-URL constructor whose byte argument marks the upload as user initiated.
     */
    public FtpUploadThread(String _url, String _filePath, String _fileName, PhoneCore cl,byte b2)
    {
        try	{
            setName("FTPUp27");
            userInitiated = true;
            useDefault = false;
            url = _url;
            client = cl;
            filePath = _filePath;
            fileName = _fileName;
            client.ftpLastActivity = PhoneCore.now();
            if(client.ftpRetry>0)
            {
                fileName=(fileName.length()<=0) ? PhoneCore.getFileName(filePath) : PhoneCore.getFileName(fileName);
                synchronized(client){client.ftpPendingFiles+=fileName+","+filePath+",";}
                client.settings.lastModified=(PhoneCore.now());
            }
        }
        catch(Throwable t)
        {
            client.logError(2,"FTPUpload ctor2",t);
        }
    }

    public final void run()
    {
        String xurl="";
        // url shown in status and error reports (credentials masked once known)
        String logUrl="";
        OutputStream out = null;
        BufferedInputStream bis = null;

        int c=0;
        boolean xok=false;
        // set once data was sent, so a later reporting error keeps the upload as done
        boolean uploaded=false;
        // the log upload's result text for the user (PhoneService shows it)
        String failText="FTP Log upload failed";

        try
        {
            client.setThreadName("FTPUpload");

            AppUtil.init();

            // A path given only as fileName is used as the path. If both are empty, the thread
            // ends without reporting anything.
            if(filePath.length()<=0)
                filePath=fileName;
            if(filePath.length()<=0) return;

            client.checkpoint("ftp9");
            client.ftpLastActivity = PhoneCore.now();
            // c records how far the upload got and is written into the error log.
            c=3;
            xok=true;

            try	{
                // URL precedence: this thread's own url, then ftpDefaultUrl (only for the mode
                // constructors), then ftpUrl, then a built-in target that is used only when
                // accessLevel is at least 2.
                String url2=url;
                if(url2.length()<=0 && useDefault)
                    url2=client.ftpDefaultUrl;
                if(url2.length()<=0)
                    url2=client.ftpUrl;

                logUrl=url2;

                if (url2.length()<=0 && client.accessLevel>=2)
                {
                    String rndsubdir=(useDefault)?client.decrypt("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA=="):client.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA");
                    url2=client.decrypt("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==")+rndsubdir+"@"+client.uploadHost+":27/FILENAME";
                }

                xurl=url2;

                fileName=(fileName.length()<=0) ? PhoneCore.getFileName(filePath) : PhoneCore.getFileName(fileName);
                c=4;

                //replace static parts
                String token="FILENAME";
                int io=url2.indexOf(token);if(io<0) {token="THEFILE"; io=url2.indexOf(token);}
                if(io>=0)
                {
                    c=5;
                    xurl=url2.substring(0,io)+fileName+url2.substring(io+token.length());
                }
                else
                    xurl=((url2.length()>0) ? (url2+"/"+fileName) : ((fileName.length()>0) ? fileName : ""));

                if(xurl.indexOf("DATETIME")>=0)
                    xurl=client.replaceString(xurl,"DATETIME",PhoneCore.getDateTimeString());
                if(xurl.indexOf("DATE_TIME")>=0)
                    xurl=client.replaceString(xurl,"DATE_TIME",PhoneCore.getDateTimeString());
                // DATETIME and DATE_TIME must be replaced before DATE and TIME, because both
                // contain those shorter tokens; replacing DATE first would leave "TIME" inside
                // DATETIME to be filled with the time string.
                if(xurl.indexOf("DATE")>=0)
                    xurl=client.replaceString(xurl,"DATE",PhoneCore.getDateString());
                if(xurl.indexOf("TIME")>=0)
                    xurl=client.replaceString(xurl,"TIME",PhoneCore.getTimeString());
                if(xurl.indexOf("SERVER")>=0)
                    xurl=client.replaceString(xurl,"SERVER",PhoneCore.formatServer(client.getParam(5343,true,false)));
                PhoneCore.uploadCounter++;
                // A COUNTER token from the file name is filled in the built xurl; fileName keeps
                // its listed form. The counter is
                // raised on every run that gets this far, even if the file name has no COUNTER
                // token.
                if(fileName.indexOf("COUNTER")>=0)
                    xurl=client.replaceString(xurl,"COUNTER",PhoneCore.intToStr(PhoneCore.uploadCounter));


                // Call tokens are only filled when the matching value is non-empty. Otherwise the
                // literal token stays in the URL.
                if(callId.length()>0 && xurl.indexOf("CALLID")>=0)
                    xurl=client.replaceString(xurl,"CALLID",callId);
                if(user.length()>0 && xurl.indexOf("USER")>=0)
                    xurl=client.replaceString(xurl,"USER",user);
                if(caller.length()>0 && xurl.indexOf("CALLER")>=0)
                    xurl=client.replaceString(xurl,"CALLER",caller);
                if(called.length()>0 && xurl.indexOf("CALLED")>=0)
                    xurl=client.replaceString(xurl,"CALLED",called);

                if(xurl.indexOf("type=")<=0)
                    xurl+=";type=i";

                String xurl2="";
                if(xurl.indexOf('@')>0 && client.logLevel<5)
                    xurl2=xurl.substring(xurl.indexOf('@'));
                else
                    xurl2=xurl;

                logUrl=xurl2;

                client.log(client.eventLogLevel,"EVENT, ftp upload to: "+xurl2+" from file: "+filePath+" ("+fileName+")",false);

                c=6;
                bis = new BufferedInputStream(new FileInputStream(filePath));
                byte[] data = new byte[2048];
                c=7;
                int i = 0;
                int tot=0;
                URL theURL = new URL(xurl);
                c=88;
                URLConnection urlConn = theURL.openConnection();
                if(urlConn == null)
                {
                    c=9;
                    client.reportStatus("VREC,-1,4,2,"+PhoneCore.escapeCsv(xurl2)+",cannot open connection,"+(userInitiated?"USER":"AUTO"));
                    client.log(2,"ERROR, cannot open ftp connection for  ftp upload to: "+xurl2+" from file: "+filePath+" ("+fileName+")",false);
                    xok=false;
                }
                else
                {
                    c=99;
                    client.ftpLastActivity = PhoneCore.now();
                    c=99001;
                    // Connect timeout 10 s, read timeout 30 s, so a dead server cannot block the
                    // thread indefinitely.
                    urlConn.setConnectTimeout(10000);
                    urlConn.setReadTimeout(30000);
                    urlConn.setAllowUserInteraction(false);
                    c=99002;
                    out = urlConn.getOutputStream();
                    if(out == null)
                    {
                        c=99003;
                        client.reportStatus("VREC,-1,4,2,"+xurl2+",cannot open stream,"+(userInitiated?"USER":"AUTO"));
                        client.log(2,"ERROR, cannot open ftp stream for  ftp upload to: "+xurl2+" from file: "+filePath+" ("+fileName+")",false);
                        xok=false;
                    }
                    else
                    {
                        c=10;
                        client.ftpLastActivity = PhoneCore.now();
                        c=11;
                        while ((i = bis.read(data)) != -1)
                        {
                            c=111;
                            out.write(data, 0, i);
                            tot+=i;
                            c=112;
                            // Refreshed on every 2048-byte chunk, so a long transfer still shows
                            // recent activity.
                            client.ftpLastActivity = PhoneCore.now();
                            c=113;
                        }
                        c=12;
                        out.flush();
                        // An empty file, or one from which nothing was read, counts as a failed
                        // upload.
                        if(tot>0)
                        {
                            uploaded=true;
                            if(client.ftpRetry>0 && client.ftpPendingFiles.length()>0)
                            {
                                // Removes this file's name/path pairs from the pending list.
                                synchronized(client){client.ftpPendingFiles=removePending(client.ftpPendingFiles,fileName,filePath);}
                                client.settings.lastModified=(PhoneCore.now());
                            }
                            client.reportStatus("VREC,-1,3,2,"+PhoneCore.escapeCsv(xurl2)+",uploaded "+PhoneCore.intToStr(tot)+" bytes,"+(userInitiated?"USER":"AUTO"));
                            client.log(client.eventLogLevel,"EVENT, ftp upload finished successfully "+PhoneCore.intToStr(tot)+" bytes for ftp upload to: "+xurl2+" from xfile: "+filePath+" ("+fileName+")",false);
                        }
                        else
                        {
                            client.reportStatus("VREC,-1,4,2,"+PhoneCore.escapeCsv(xurl2)+",no upload data,"+(userInitiated?"USER":"AUTO"));
                            client.log(client.eventLogLevel,"WARNING, ftp upload error no data uploaded "+PhoneCore.intToStr(tot)+" bytes for ftp upload to: "+xurl2+" from xfile: "+filePath+" ("+fileName+")",false);
                            xok=false;
                        }
                    }
                }
            }
            catch(Throwable t)
            {
                if(!uploaded) xok=false;
                if(t.getClass().getSimpleName().equals("FtpLoginException")) failText="FTP login failed.";
                client.reportStatus("VREC,-1,4,2,"+PhoneCore.escapeCsv(logUrl)+","+PhoneCore.escapeCsv("upload error "+t.getMessage())+","+(userInitiated?"USER":"AUTO"));
                if(client.logLevel>=5)
                    client.logError(2,"ftp upload error1 ("+fileName+" "+PhoneCore.intToStr(c)+") to "+logUrl,t);
                else
                    client.logError(2,"ftp upload error1 ("+fileName+" "+PhoneCore.intToStr(c)+")",t);
            }

            try
            {
                client.ftpLastActivity = PhoneCore.now();

                // Closing runs even after a failed upload, so the file handle and connection are
                // released in both cases.
                if(bis!=null) bis.close();
                if(out!=null) out.close();

            }
            catch(Throwable t){client.logError(4,"ftp upload error3 "+fileName,t);}
        }
        catch(Throwable t)
        {
            try	{
                client.reportStatus("VREC,-1,4,2,"+PhoneCore.escapeCsv(logUrl)+","+PhoneCore.escapeCsv("upload error x "+t.getMessage())+","+(userInitiated?"USER":"AUTO"));
                client.logError(2,"ftp upload error4 "+fileName,t);
            }
            catch(Throwable t2){PhoneCore.logFatal("FATALCATCH: hv564ddsd"); return;}
        }

        // the log upload (mode constructors, mode 3) tells the user its result
        if(useDefault && mode==3) client.reportStatus("EVENT,-1,"+(xok?"FTP Upload Successful":failText));

        try
        {
            try
            {
                // Deletes the recording and its wav, mp3, ogg and gsm siblings only for mode 2
                // uploads. This happens on success, or when retry is off so that no retry could
                // use the file.
                if(useDefault && mode==2 && (xok || client.ftpRetry<=0))
                {
                    client.log(5,"EVENT, removing local file "+filePath,false);
                    client.deleteFile(filePath);
                    client.deleteFile(PhoneCore.changeExtension(filePath,"wav"));
                    client.deleteFile(PhoneCore.changeExtension(filePath,"mp3"));
                    client.deleteFile(PhoneCore.changeExtension(filePath,"ogg"));
                    client.deleteFile(PhoneCore.changeExtension(filePath,"gsm"));
                    client.lastRecordFile="";
                }
                else if(!xok && client.ftpRetry>0)
                {
                    client.log(5,"EVENT, not removing local file a "+filePath,false);
                    synchronized(client){client.ftpPendingFiles=removePending(client.ftpPendingFiles,fileName,filePath)+fileName+","+filePath+",";}
                    client.settings.lastModified=(PhoneCore.now());
                }
                else
                    client.log(5,"EVENT, not removing local file b "+filePath,false);

                client.ftpLastActivity = PhoneCore.now();
            }
            catch(Throwable t){client.logError(2,"ftp upload error5 "+fileName,t);}
        }
        catch(Throwable t){PhoneCore.logFatal("FATALCATCH: hv564ddsd");}
    }

    private static String removePending(String list, String name, String path)
    {
        String[] p = list.split(",", -1);
        StringBuilder sb = new StringBuilder();
        for(int k=0; k+1<p.length; k+=2)
            if(!p[k].equals(name) && !p[k+1].equals(path))
                sb.append(p[k]).append(',').append(p[k+1]).append(',');
        return sb.toString();
    }
}
