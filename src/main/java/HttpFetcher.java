/*
 * Runs one background worker that takes URL strings from a request queue, fetches each with HTTP
 * GET and appends the bodies to a response queue for callers to poll. addRequest and wakeWorker
 * wake the worker, which waits on the object monitor while the queue is empty. After every fetch
 * the worker pauses for a backoff that depends on the static errorCount. fetch is static, so
 * errorCount, lastStatus and referer are shared by every instance. The worker ends once running is
 * false and it is woken.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher implements Runnable{
    /**
     * Holds bodies and two-byte status codes in fetch order; pollResponse removes them from the
     * front.
     */
    public Vector responses=new Vector();
    /**
     * Shared by all fetches: each failure or redirect raises it, and a 200 response resets it to
     * 0. Both the sleep backoff and the redirect limit read it.
     */
    public static byte errorCount=0;
    public static String lastStatus="OK";
    /**
     * Sent as the Referer header on the next fetch only, then cleared.
     */
    public static String referer="";
    public final static int bufferSize=256;
    public static byte[] buffer=new byte[bufferSize];
    /**
     * Set only while the worker is inside wait, so wakeWorker skips notify while a fetch is
     * running; the worker rechecks the queue before it waits again.
     */
    private boolean waiting=false;
    public boolean running=true;
    public  Vector requests=new Vector();
    /**
     * The worker thread starts here, so requests added right after construction are served without
     * any further call.
     */
    public HttpFetcher() {
        errorCount=0;
        new Thread(this).start();
    }
    public void addRequest(String path){
        requests.addElement(path);
        wakeWorker();
    }
    // Wakes the waiting worker so that it sees running == false and ends.
    public void shutdown(){
        wakeWorker();
    }
    public synchronized void wakeWorker(){
        if(waiting){
            notify();
        }
    }
    /**
     * Returns null when nothing is queued, so callers poll instead of blocking.
     */
    public byte[] pollResponse(){
        byte[] result=null;
        if(!responses.isEmpty()){
            Object r=responses.firstElement();
            responses.removeElementAt(0);
            if(r instanceof byte[]){
                 result=(byte[])r;
            }
        }
        return result;
    }
    /**
     * Stays true while a fetch is running, because the request leaves the queue only after fetch
     * returns.
     */
    public boolean hasPending(){
        return !requests.isEmpty()||!responses.isEmpty();
    }
    public void run() {  
        byte[] content=null;
        while(running){
        	while(true){
        		try {
        			// The queue is checked under the lock that wakeWorker takes, so a request or a
        			// shutdown that comes before the wait is not missed.
        			synchronized(this){
        				if(requests.size()!=0||!running){
        					break;
        				}
        				waiting=true;
        				this.wait();
        				waiting=false;
        			}
                } catch (Exception e1) {  }
        		if(!running){
                    return;
                }
        	}
            if(requests.size()==0){
                continue;
            }
            String req=(String)requests.elementAt(0);
            // A request ending in NOx= loses those four characters; any other request gets &x=/
            // appended.
            if(!req.endsWith("NOx=")){
                req+="&x=/";
            }else{
                req=req.substring(0,req.length()-4);
            }
            content = fetch(req);
            // A null result, from the s: branch, queues nothing.
            if(content!=null){
                responses.addElement(content);
            }
            requests.removeElementAt(0);
            try {
                // Backoff grows with consecutive errors: errorCount 0 waits 500 ms, 2 or more
                // waits 2000 ms. A successful read resets errorCount to 0.
                Thread.sleep(500<<Math.min(errorCount,2));
            } catch (Exception e) {}
        }
    }
    public static byte[] fetch(String url) {
        HttpConnection c = null;
        InputStream is = null;
        boolean https=false;
        int errorPos=0;
        // Stays {99} when an exception is caught or the redirect limit is hit, so callers get a
        // one-byte body for those cases.
        byte[] result={99};
        int slashPos=0;
        try {
            if(url.startsWith("http://")){
                url=url.substring(7);
            }
            if(url.startsWith("s:")){
                https=true;
                url=url.substring(2);
            }
            String fullUrl;
            // Through the proxy, the proxy host gets only the path, and the real host travels in
            // X-Online-Host.
            if(GameConfig.useProxy){
                String host=GameConfig.proxyHost;
                slashPos=url.indexOf('/');
                String suffix=url.substring(slashPos);
                fullUrl="http://"+host+suffix;
            }else{
                fullUrl="http://"+url;
            }
            // errorPos holds the last step reached, so lastStatus shows where an exception
            // happened.
            errorPos=1;
            c = (HttpConnection) Connector.open(fullUrl,Connector.READ, true);   // Http connection
            errorPos=2;
            c.setRequestMethod(HttpConnection.GET);
            errorPos=3;
            if(GameConfig.useProxy){
                c.setRequestProperty("X-Online-Host",url.substring(0,slashPos));
            }
            if (referer != null && !"".equals(referer)) {
                System.out.println("Referer:" + referer);
                c.setRequestProperty("Referer",referer);
                referer = "";
            }
            c.setRequestProperty("Connection" , "close");
            errorPos=4;
            int rc = c.getResponseCode();
            if(https){
                c.close();
                return null;
            }
            errorPos=5;
            if (rc != HttpConnection.HTTP_OK&&rc!=HttpConnection.HTTP_MOVED_TEMP){
                errorCount++;
                c.close();
                // Other codes come back as two bytes, low byte first: 404 gives 148 and 1, stored
                // as the signed bytes -108 and 1.
                result=new byte[2];
                result[0]=(byte)((rc)&255);
                result[1]=(byte)(rc>>8);
                return result;
            }else{
            	
                // Each 302 counts as an error. Starting from 0, the first two redirects are
                // followed and the third returns {99}. The outer connection is closed in finally
                // only after the recursive fetch returns.
                if(rc==HttpConnection.HTTP_MOVED_TEMP){
                    url=c.getHeaderField("Location");
                    lastStatus="302:"+url;
                    errorCount++;
                    if(errorCount>2){
                        return result;
                    }else{
                        return fetch(url);
                    }
                }
                errorCount=0;
                is = c.openInputStream();
                errorPos=6;
                
                ByteArrayOutputStream bytearrayoutputstream;	//输出流
                int readBytes=0;
                bytearrayoutputstream = new ByteArrayOutputStream();	//创建输出流
                // The body is copied one byte at a time until read returns -1.
                while ((readBytes = is.read()) != -1) {	//读取字节
                    bytearrayoutputstream.write(readBytes);	//写入字节
                }
                errorPos=7;
                result=bytearrayoutputstream.toByteArray();	//取出数据
                bytearrayoutputstream.close();	//关闭输出流
            }
        } catch (Exception ec) {
            errorCount++;
            lastStatus="errorPos="+errorPos+ec.toString();
        }finally{
            GameConfig.closeQuietly(is);
            if(c!=null){
                try {
                    c.close();
                } catch (Exception ee) {}
            }
        }
        if(https){
            return null;
        }
        return result;
    }

}
