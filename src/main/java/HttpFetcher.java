/*
 * Fetches pages on a background thread started by the constructor. enqueue appends the path,
 * callback and priority to three parallel Vectors and wakes the thread; run takes the head of all
 * three together under the monitor and fetches outside it, so network I/O never holds the lock.
 * Requests are served first in, first out; the priority is only handed back to the callback,
 * through setText on success or setValue with the error message on failure.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher implements Runnable {
    private String rootURL;
    private volatile boolean stopped = false;
    private Vector pendingQueries = new Vector();
    private Vector listeners = new Vector();
    private Vector priorities = new Vector();

    public HttpFetcher(String baseUrl) {
        rootURL = baseUrl;
        new Thread(this).start();
    }

    public synchronized void enqueue(String page, String arg, StringIntListener callback, int priority) throws IOException {
        // Each request is stored as "/page?arg", appended to rootURL when fetched.
        String fullUrl = "/" + page + "?" + arg;
        pendingQueries.addElement(fullUrl);
        listeners.addElement(callback);
        // The priority is kept as a string and parsed back to an int in run.
        priorities.addElement("" + priority);
        notify();
    }

    public void run() {
        while (!stopped) {
            Object request;
            StringIntListener callback;
            int priority;

            synchronized (this) {
                // Wait for a request to be available
                while (pendingQueries.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {}

                    if (stopped) {
                        return;
                    }
                }

                // Dequeue the next request
                request = pendingQueries.elementAt(0);
                callback = (StringIntListener) listeners.elementAt(0);
                priority = new Integer(Integer.parseInt((String) priorities.elementAt(0))).intValue();

                pendingQueries.removeElementAt(0);
                listeners.removeElementAt(0);
                priorities.removeElementAt(0);
            }

            fetch((String) request, callback, priority);
        }
    }

    private void fetch(String path, StringIntListener callback, int priority) {
        HttpConnection conn = null;
        InputStream input = null;
        OutputStream output = null;
        String response = null;
        String errorMsg = null;
        boolean error = false;

        try {
            String url = rootURL + path;
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("IF-Modified-Since", "20 Jan 2001 16:19:14 GMT");
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setRequestProperty("Accept", "text/plain");
            conn.setRequestProperty("Connection", "close");

            // A non-200 response leaves input null, so the read below throws, and the last catch
            // reports it through setValue.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                input = conn.openInputStream();
            }

            int ch;
            long len = conn.getLength();
            StringBuffer buffer;
            // With a known length, the loop reads until that many bytes arrive or the stream ends,
            // since one read may return fewer; without one, bytes are read singly and each is
            // treated as a char from 0 to 255.
            if (len > 0) {
                buffer = new StringBuffer((int) len);
                byte[] incomingData = new byte[(int) len];
                int total = 0;
                int count;
                while (total < incomingData.length
                        && (count = input.read(incomingData, total, incomingData.length - total)) != -1) {
                    total += count;
                }
                buffer.append(new String(incomingData, 0, total));
            } else {
                buffer = new StringBuffer();

                while ((ch = input.read()) != -1) {
                    buffer.append((char) ch);
                }
            }

            String text = new String(buffer.toString());
            // the server may move later requests to another base URL
            String rewriteURL = conn.getHeaderField("X-RewrittenURL");
            if (rewriteURL != null) {
                // rootURL is shared state, so the new base applies to every later request.
                rootURL = rewriteURL;
            }
            response = text;
        } catch (IOException e) {
            error = true;
            errorMsg = e.getMessage();
        } catch (SecurityException e) {
            error = true;
            errorMsg = e.getMessage();
        } catch (Exception e) {
            error = true;
            errorMsg = e.getMessage();
        } finally {
            // The stream and connection are closed on every path, successful or not.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {}
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {}
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {}
            }
        }

        if (error) {
            callback.setValue(errorMsg, priority);
        } else {
            callback.setText(response, priority);
        }
    }

    public static String encodeQuery(String query){
        // '+' becomes 'p' first so that literal pluses are not mistaken for encoded spaces; '|',
        // '^' and '/' become spaces, and every space becomes '+'. Example: "a b/c+d" becomes
        // "a+b+cpd".
        String tmp=new String(query.replace('+', 'p'));
        tmp=new String(tmp.replace('|', ' '));
        tmp=new String(tmp.replace('^', ' '));
        tmp=new String(tmp.replace('/', ' '));
        return new String(tmp.replace(' ', '+'));
    }
}
