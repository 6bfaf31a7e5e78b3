/*
 * STAND-IN for the conferencing device's web server, not part of the applet.
 * It serves the CGIs that Webaddrutil calls under its code base, from an
 * address book, a category list and settings that it loads from a data file
 * (stubs/addressbook.txt) and keeps in memory. It logs each request line.
 * A plain socket server: the JDK's own HTTP server refuses the paths of the
 * form //name.cgi that a code base ending in '/' gives.
 *
 *     java stubs/DeviceServer.java PORT DATAFILE
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DeviceServer {

    final static private String CHAR_EMPTY = new String("");
    private static final String ATTRIB_SEPARATOR = "|";
    private static final String OPTION_SEPARATOR = "^!";
    private static final String EOE_INDICATOR = "<~>"; /*End Of Entry indicator*/

    // the address book: entry strings, in the order of the data file
    private Vector m_entries = new Vector();
    // the whole entry strings of global directory entries, by unique id
    private Hashtable m_fullEntries = new Hashtable();
    // "KEY|Title" pairs
    private Vector m_categories = new Vector();
    // bandwidth, cma and pn
    private Hashtable m_settings = new Hashtable();
    private int m_nextUniqueId = 1;

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("DeviceServer: listening on port " + args[0]);
    }

    /**
     * Starts the server on the port of this machine (0: any free port).
     */
    public static ServerSocket start(int port, String dataFile) throws IOException
    {
        DeviceServer device = new DeviceServer();
        device.load(dataFile);

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> device.serve(server), "DeviceServer").start();
        return server;
    }

    /**
     * Answers one request a connection, until the server socket is closed.
     */
    private void serve(ServerSocket server)
    {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket);
            }
            catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c;

        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }

        return sb.toString();
    }

    /**
     * Reads the data file: lines of "entry ENTRYSTRING", "full ENTRYSTRING",
     * "category KEY|Title" and "setting NAME VALUE"; '#' starts a comment.
     */
    private void load(String dataFile) throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(dataFile));
        String line;

        while ((line = in.readLine()) != null) {
            line = line.trim();
            int index = line.indexOf(' ');

            if (line.startsWith("#") || index < 0) {
                continue;
            }

            String kind = line.substring(0, index);
            String rest = line.substring(index + 1).trim();

            if (kind.equals("entry")) {
                m_entries.addElement(rest);
                m_nextUniqueId = Math.max(m_nextUniqueId, Integer.parseInt(uniqueId(rest)) + 1);
            }
            else if (kind.equals("full")) {
                m_fullEntries.put(uniqueId(rest), rest);
            }
            else if (kind.equals("category")) {
                m_categories.addElement(rest);
            }
            else if (kind.equals("setting")) {
                StringTokenizer st = new StringTokenizer(rest);
                m_settings.put(st.nextToken(), st.nextToken());
            }
        }

        in.close();
    }

    private static String uniqueId(String entry)
    {
        return new StringTokenizer(entry, ATTRIB_SEPARATOR).nextToken();
    }

    private int indexOf(String uniqueId)
    {
        for (int k = 0; k < m_entries.size(); k++) {
            if (uniqueId((String) m_entries.elementAt(k)).equals(uniqueId)) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Parses "a=1&b=2" into a table of decoded values.
     */
    private static Hashtable parseParams(String str)
    {
        Hashtable params = new Hashtable();

        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, "&");

            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                int index = pair.indexOf('=');
                String name = index < 0 ? pair : pair.substring(0, index);
                String value = index < 0 ? CHAR_EMPTY : URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8);
                params.put(name, value);
            }
        }

        return params;
    }

    private int intParam(Hashtable params, String name)
    {
        return Integer.parseInt((String) params.get(name));
    }

    private void handle(Socket socket) throws IOException
    {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        String header;
        int length = 0;

        while ((header = readLine(in)).length() > 0) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim());
            }
        }

        System.out.println("DeviceServer: " + requestLine);

        StringTokenizer st = new StringTokenizer(requestLine);
        st.nextToken();
        String target = st.nextToken();
        int queryIndex = target.indexOf('?');
        String path = queryIndex < 0 ? target : target.substring(0, queryIndex);
        String cgi = path.substring(path.lastIndexOf('/') + 1);
        Hashtable params = parseParams(queryIndex < 0 ? null : target.substring(queryIndex + 1));
        params.putAll(parseParams(new String(in.readNBytes(length), "ISO-8859-1")));

        String answer = null;

        if (cgi.equals("addrbooklist.cgi")) {
            int fromIndex = intParam(params, "FROMINDEX");
            int toIndex = Math.min(m_entries.size(), fromIndex + intParam(params, "NUM_ENTRIES"));
            StringBuffer page = new StringBuffer();

            for (int k = fromIndex; k < toIndex; k++) {
                page.append(m_entries.elementAt(k)).append(OPTION_SEPARATOR);
            }

            if (toIndex >= m_entries.size()) {
                page.append(EOE_INDICATOR);
            }

            answer = page.toString();
        }
        else if (cgi.equals("getFullEntry.cgi")) {
            String uniqueId = (String) params.get("UniqueId");
            int index = indexOf(uniqueId);
            answer = (String) m_fullEntries.get(uniqueId);

            if (answer == null) {
                answer = index < 0 ? CHAR_EMPTY : (String) m_entries.elementAt(index);
            }
        }
        else if (cgi.equals("categorylist.cgi")) {
            answer = String.join(OPTION_SEPARATOR, m_categories);
        }
        else if (cgi.equals("updaddrbkentry.cgi")) {
            answer = updateEntry(intParam(params, "CommandType"), (String) params.get("EntryString"));
        }
        else if (cgi.equals("getmaxmeetingspeed.cgi")) {
            // the device's IP bandwidth is shared by the meeting's IP sites
            int sites = intParam(params, "Sites");
            int ipSites = intParam(params, "IPSites");
            int bandwidth = Integer.parseInt((String) m_settings.get("bandwidth"));
            answer = String.valueOf(sites == 0 ? 0 : bandwidth / Math.max(1, ipSites));
        }
        else if (cgi.equals("checkCMA.cgi")) {
            answer = "CMA " + (m_settings.get("cma").equals(params.get("IP")) ? "True" : "False");
        }
        else if (cgi.equals("checkPN.cgi")) {
            answer = "PN " + m_settings.get("pn");
        }

        byte[] body = (answer == null ? "no such CGI" : answer + "\n").getBytes("ISO-8859-1");
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: text/html\r\n"
                   + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /**
     * Adds (1, 3), replaces (2, 4) or removes (5) an entry of the address book.
     */
    private String updateEntry(int commandType, String entryString)
    {
        if (commandType == 5) {
            int index = indexOf(entryString);

            if (index < 0) {
                return "false";
            }

            m_entries.removeElementAt(index);
            return "true";
        }

        StringTokenizer st = new StringTokenizer(entryString, ATTRIB_SEPARATOR);
        String uniqueId = st.nextToken();
        st.nextToken();
        String name = st.nextToken();
        int index = -1;

        if (commandType == 1 || commandType == 3) {
            uniqueId = String.valueOf(m_nextUniqueId++);
        }
        else if ((index = indexOf(uniqueId)) < 0) {
            return "false";
        }

        String entry = uniqueId + entryString.substring(entryString.indexOf(ATTRIB_SEPARATOR));

        if (index < 0) {
            m_entries.addElement(entry);
        }
        else {
            m_entries.setElementAt(entry, index);
        }

        return "true" + ATTRIB_SEPARATOR + uniqueId + ATTRIB_SEPARATOR + name;
    }
}
