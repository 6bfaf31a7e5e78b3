/*
 * Keeps a browser-side cache of address-book entries that it fetches from CGI endpoints under the
 * applet's code base, and hands the page delimited strings built from that cache. Entries are read
 * in pages: a page is parsed by createEntries into the temporary table, populateMainList moves it
 * into the main table, and once the end marker arrives setOptions builds name-sorted label strings
 * filtered by the current category. Add, edit and delete requests go from getUpdatedList through
 * updateEntry to the server, and the tables are then changed to match. setCurrentEntryInfo selects
 * one entry, which the getCurrentEntry_* accessors then read. The tables, labels, flags and
 * current entry are static, so every instance of the applet shares them, while the locks are taken
 * on each instance.
 */
package rallavex.webaddrutil;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Applet whose public methods return strings meant for page script, such as "new Option(...)"
 * expressions and entries joined by "^~" and "~". Its own state is limited to the updater thread
 * handle, the refresh and logging flags and the selected multisite label list.
 */
public class Webaddrutil extends Applet {

// PRIVATE CLASS DATA STATIC DATA

    //----------------------------------------------------------------------
    // Categories used to filter directory entries for the display
    //----------------------------------------------------------------------
    final static private String CHAR_EMPTY = new String("");
    /**
     * The default filter: addrBookEntryPassesFilter lets every entry through for "ALL". These keys
     * are compared case-insensitively with the keys that populateCategoryList loads into
     * ms_htCategoryList.
     */
    final static private String CATEGORY_ALL_STR = "ALL";
    final static private String CATEGORY_LOCAL_STR = "LOCAL";
    final static private String CATEGORY_GLOBAL_STR = "GLOBAL";
    final static private String CATEGORY_RALLAVEX_STR = "RALLAVEX_TEST";
    final static private String CATEGORY_EDIT_STR = "EDIT_CATEGORY";
    final static private String CATEGORY_TMS_STR = "TMS";
    //----------------------------------------------------------------------
    
    //flag to indicate whether the entry list has been created yet
    private static boolean ms_bIsListCreated = false;
    /**
     * Directory labels that setOptions builds, one "id~languageId~name~displayName^~" group per
     * entry that passes the filter. A page that comes back empty sets it to "", and it stays null
     * until labels are first built.
     */
    private static String ms_directoryLabels = null;
    /**
     * Set to the text "done" by setOptions. For MULTISITE_SCREEN, getAllDirectoryEntries returns
     * this value instead of the entry text.
     */
    private static String ms_multisiteOptionList = null;
    /**
     * Same label format as ms_directoryLabels, but it holds only the single-site entries that pass
     * the filter.
     */
    private static String ms_multisiteLabels = null;
    /**
     * Id of the entry chosen by setCurrentEntryInfo. When no cached object exists, the
     * getCurrentEntry_* accessors look it up again by this id.
     */
    private static String ms_uniqueId = null;
    /**
     * Entry object fetched when the current id was set. For entries of type FILTER_GDS_SERVER it
     * is the full entry fetched from the server at that moment.
     */
    private static BaseDirectoryEntry ms_directoryEntry = null;
    /**
     * Category filter that setOptions and createCategoryOptions apply. setCurrentWebCategory and
     * deleteCategorySpecificEntries change it.
     */
    private static String ms_currentCategory = CATEGORY_ALL_STR;
    /**
     * Filled by getSelectedMultisiteOptionList and read through getSelectedMultisiteLabelList,
     * once per instance.
     */
    private String       m_selectedMultisiteLabelList = new String("");

    /**
     * 9 * 60 * 1000 = 540000 milliseconds, that is nine minutes. The field is package-visible, so
     * other classes in the package can read it.
     */
    static final long WAIT_TIME = 9 * 60 * 1000L;

    // screens
    private static final int DIRECTORY_SCREEN = 0;
    /**
     * Screen codes are sent as the WHICHSCREEN query value. They also decide whether
     * getAllDirectoryEntries returns entry text or the multisite option list.
     */
    private static final int MULTISITE_SCREEN = 1;

    // call protocols
    private static final String IP     = "IP";
    private static final String SIP    = "SIP";
    private static final String ISDN   = "ISDN";
    private static final String VOICE  = "VOICE";

    // string value separators
    private static final String ATTRIB_SEPARATOR = "|";
    private static final String LABEL_SEPARATOR = "^~";
    /**
     * StringTokenizer splits on either '^' or '!' separately, not on the pair, so entry and
     * category text must contain neither character.
     */
    private static final String OPTION_SEPARATOR = "^!";
    /**
     * End-of-list marker. A line equal to it stops reading a page, and createEntries strips it
     * when it ends the page text.
     */
    private static final String EOE_INDICATOR = "<~>"; /*End Of Entry indicator*/
    private static final String TAG_VALUE_SEPARATOR = "|";
    private static final String CHAR_COMMA = ",";
    private static final String NULL_VALUE = "~";
    /**
     * Quote that getEntry_DisplayName and getCurrentEntry_DisplayName wrap around escaped names
     * when they are not converting to HTML.
     */
    public static final String CHAR_QUOTE = "'";
    private static final String CHAR_TILDE = "~";    
    
    //flag to indicate whether our 'address book updater' thread already started
    private static boolean ms_bAddrbookUpdaterThreadStarted = false;
    /**
     * The first call to setCurrentWebCategory ignores its argument and forces ALL. Only later
     * calls can pick another category.
     */
    private static boolean ms_bFirstTime = true;
    /**
     * Makes the next call to getAllDirectoryEntries rebuild the labels, even when the list is
     * complete and nothing is fetched.
     */
    private static boolean ms_bCategoryChanged = false;
    
    /*
     * "singleton" variable shared by all the instances of this class
     */      
    private static Hashtable ms_htDirectoryList = null;
    
    // thread reloading the plcm address book entries list. 
    private Thread m_addrbookUpdaterThd = null; // AddressBookUpdate object

    /**
     * Single backslash; getNativeString takes its first character as the escape lead-in.
     */
    private final static String STRING_BACK_SLASH = "\\";

    /**
     * The following structures are used for the retrieving all entries call with
     * a smaller number of entries.
     */
    private static Hashtable ms_htTempDirectoryList = new Hashtable();
    private static Hashtable ms_htTempList = new Hashtable();
    /**
     * Maps category key to display title. populateCategoryList fills it, and setCurrentWebCategory
     * accepts only its keys.
     */
    private static Hashtable ms_htCategoryList = new Hashtable();
       
    // Filter Options
    private final static int FILTER_ALL = 0;
    private final static int FILTER_GLOBAL = 1;
    private final static int FILTER_LOCAL = 2;
    private final static int FILTER_GDS_SERVER = 3;
    private final static int FILTER_NORTEL_SERVER = 4;
    private final static int FILTER_YAHOO_SERVER = 5;
    private final static int FILTER_MICROSOFTLCS_SERVER = 6;
    private final static int FILTER_MSN_SERVER = 7;
    private final static int FILTER_TMS_SERVER = 8;
    private final static int FILTER_SINGLESITE = 20;
    private final static int FILTER_MULTISITE = 21;
    private final static int FILTER_RALLAVEX_TEST = 22;
    private final static int FILTER_USER_DEFINED_CATEGORY = 23;

    /**
     * Site slots 0 to 8 are scanned for a multisite entry.
     */
    private final static int MAX_NUM_SITES = 9;
    
    // Directory entry modes
    private final static int DIRECTORY_MAIN_ALL_MODE = 0;
    private final static int DIRECTORY_SINGLE_ADD_MODE = 1;
    private final static int DIRECTORY_SINGLE_EDIT_MODE = 2;
    private final static int DIRECTORY_MULTI_ADD_MODE = 3;
    private final static int DIRECTORY_MULTI_EDIT_MODE = 4;
    private final static int DIRECTORY_ENTRY_DELETE_MODE = 5;
    private final static int DIRECTORY_EDIT_CATEGORY_MODE = 6;
    
    public final static int DIRECTORY_NAME_LENGTH = 36;
    
    /**
     * While true, the next populateMainList throws the main table away and starts a new one.
     * refreshData sets it, and the first page that getAllDirectoryEntries fetches clears it.
     */
    private boolean	m_newEntryListRetrieval = true;
    /**
     * Set once a page ends with the marker, comes back empty, or fails. refreshData loops until it
     * is set, and getAllDirectoryEntries stops fetching once it is set.
     */
    private static boolean ms_bEndOfEntryList = false;     
    
    
    /**
     * Logging is on from the start; init can only set it to true.
     */
    private boolean m_bLog = true; 
    /**
     * Set by refreshAddressBook and cleared when refreshData finishes. While it is set,
     * isDataReady returns false, the two-argument getAllDirectoryEntries fetches nothing, and page
     * requests carry refresh=true.
     */
    private boolean m_bRefresh = false;
    
    
    /**
     * refreshData resets it to zero, and populateMainList adds one for each FILTER_LOCAL entry it
     * merges. getUpdatedList adds one on each accepted add and takes one away on each accepted
     * delete, whatever the entry type.
     */
    private static int ms_localEntryCount = 0;
    
    /**
     * Replaces occurrences of the old itemto be replaced by the new
     * pattern in the given string. 
     *
     * Will throw an IllegalArgumentException if the old pattern string
     * is null, or is an empty string.
     *
     * This function has a strong guarantee, since it does not modify the input
     * String at all.
     *
     * @param source the string to be altered. May not be modified, since
     *        strings are immutable in Java.
     * @param oldPattern the pattern to be replaced in the given string.
     * @param newPattern the new pattern to be inserted in place of the
     *        old pattern. May be empty, in which case all occurrences
     *        of the old pattern will simply be removed.
     * @return the resulting string.
     */
    public static String replaceString(String source, String oldPattern, String newPattern)
    {
        // An empty pattern matches at every index and i = j + 0 never moves forward, so the loop
        // would never end without this check.
        if(oldPattern == null || oldPattern.equals(""))
            throw new IllegalArgumentException("Old pattern must have content.");

        int i = 0; // our index into the old string

        int j = 0; // our most recently found index

        // Example: source "a'b'", old "'", new "\'" gives the pieces "a", "\'", "b", "\'", which
        // append to "a\'b\'".
        StringBuffer sb = new StringBuffer();

        // Find the location of the oldPattern, by starting our
        // search at the previously found location, if it exists.
        while((j = source.indexOf(oldPattern, i)) >= 0)
        {
          // Append from our current index to the index of the located string.
          sb.append(source.substring(i, j));
          // Append the new string.
          sb.append(newPattern);
          // Move our index to the trailing edge of the old pattern.
          i = j + oldPattern.length();
        }

        // Append any characters left after our last operation.
        sb.append(source.substring(i));
        // A source with no match is copied unchanged, because the loop body never runs and
        // substring(0) takes the whole string.
        return sb.toString();
    }

	/**
	* Escapes the ' character with \' and a backslash that begins no backslash-u
	* hex sequence with \\, for text that the page's script quotes with '
	*/
	public String EscapeString(String orgString)
  {
      String string = orgString.replaceAll("\\\\(?!u[0-9a-fA-F]{4})", "\\\\\\\\");
      // Each ' becomes \', so "Team's" becomes "Team\'s".
      string = replaceString(string, CHAR_QUOTE,"\\'");

      return string;
  }

	
	public void log(String logStr)
	{
            // Silences output when logging is off; every message goes to standard output.
            if(!m_bLog) return;
            System.out.println(logStr);
	}

	public void init()
	{

            // Looks at the LOG applet parameter and compares it exactly with "true". When the
            // parameter is absent, m_bLog keeps its default.
            String logStr = this.getParameter("LOG");
            if(logStr != null)
            {
                logStr.toLowerCase();
                if(logStr.compareTo("true") == 0)
                    m_bLog = true;
            }

	}
	
    /**
     * The applet container calls this when the applet stops. The shared flags are cleared so that
     * a later startThread starts a new thread and isDataReady reports false until the list is
     * rebuilt.
     */
    public void stop()
    {
        // Cleared before the null check, so even an instance that never started a thread lets the
        // next startThread run.
        ms_bAddrbookUpdaterThreadStarted = false;
        if (m_addrbookUpdaterThd != null) {
            log("Applet stop called");
            ms_bIsListCreated = false;
            m_addrbookUpdaterThd.stop();
            m_addrbookUpdaterThd = null;
        }
    }//stop()

    public void startThread() {
        // check if thread was already started before trying to start it again.
        log("startThread() is called. ms_bAddrbookUpdaterThreadStarted = " + ms_bAddrbookUpdaterThreadStarted);
        // Checks the static flag, so across all instances only the first call starts a thread
        // until stop() clears the flag.
        if (!ms_bAddrbookUpdaterThreadStarted) {

        	// The updater is built with this applet, and its thread is given the name
        	// ADDRBOOKUPDATER.
        	AddressBookUpdate addrbookUpdate = new AddressBookUpdate(this);
            m_addrbookUpdaterThd = new Thread(addrbookUpdate, "ADDRBOOKUPDATER");
            log("startThread() : starting addrbookUpdaterThd.");
            m_addrbookUpdaterThd.start();
            ms_bAddrbookUpdaterThreadStarted = true;
        }
    }//startThread()
        
	/**
	 * Returns the counter that refreshData, populateMainList and getUpdatedList maintain.
	 */
	public int getNumberLocalEntries()
	{
		return ms_localEntryCount;
	}
	
	/**
	 * Asks the server for the maximum meeting speed for the given number
	 * of sites and IP sites.
	 */
	public String getMaxMeetingSpeed(int nSites, int nIpSites) {
		// The result is the response body, with its line breaks dropped and passed through
		// parseString. It is "" when the request fails before anything is read.
		String returnStr = CHAR_EMPTY;
		DataInputStream fromServer = null;
		DataOutputStream toServer = null;
		
		try {
			// The endpoint is resolved against the applet's code base, as it is for every request
			// in this class.
			String url = this.getCodeBase()+"/getmaxmeetingspeed.cgi";
			URL destURL = new URL(url);
			URLConnection connection = destURL.openConnection();

			// Let the run-time system (RTS) know that we want input
			//
			connection.setDoInput (true);

			// Let the RTS know that we want to do output
			//
			connection.setDoOutput (true);

			// No caching, we want the real thing
			//
			connection.setUseCaches (false);

			// Specify the content type
			//
			connection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");

			// Send POST output.
			toServer = new DataOutputStream (connection.getOutputStream());

	         String nSitesStr = String.valueOf(nSites);
	         String nIpSitesStr = String.valueOf(nIpSites);
	         // The form fields are Sites and IPSites. A decimal integer passes through URLEncoder
	         // unchanged.
	         String content = "Sites=" + URLEncoder.encode(nSitesStr);
	         content += "&IPSites=" + URLEncoder.encode(nIpSitesStr);
	        
	         // Writing to the output stream makes the request a POST, and the body is sent when
	         // the input stream is opened.
	         toServer.writeBytes (content);
	         toServer.flush ();
	         
	         fromServer = new DataInputStream(connection.getInputStream());
	         
	         String inputLine = CHAR_EMPTY;
			// readLine strips line endings, so the lines of a multi-line response are joined with
			// nothing between them.
			while (null != ((inputLine = fromServer.readLine())))
			{
				returnStr += inputLine;
			}

		} catch(Exception ex)	{
			ex.printStackTrace();
		}
		finally {
			try {
				if (fromServer != null) {
					fromServer.close();
				}
				if (toServer != null) {
					toServer.close();
				}
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		// parseString drops any HTML wrapper and keeps the text after the last '>'.
		return parseString(returnStr);
	}
	
	/**
	 * Sends the add, edit or delete command for an entry to the server and
	 * updates the local entry lists when the server accepted it.
	 * 
	 * @param commandType - the directory entry mode of the operation.
	 * @param entryString - the entry data, or the unique id / category for delete operations.
	 * @return - the unique id returned by the server for add and edit operations.
	 */
	public synchronized String getUpdatedList(int commandType, String entryString)
	{
        // retString holds the parsed server reply. The method returns the id field from that
        // reply.
        String retString = CHAR_EMPTY;
        String bAccepted = "";
        String id = "";
        String originalName = "";

        // A null or empty entryString sends nothing, skips the redisplay and returns "".
        if( (entryString != null) && (entryString.length() > 0) ) {

            switch (commandType) {
                case DIRECTORY_SINGLE_ADD_MODE:
                case DIRECTORY_MULTI_ADD_MODE:
                    {
                        // The reply is expected as "accepted|id|originalName". For
                        // "true|42|Alice", k = 4 and iStart2 = 7 + 1 = 8, which gives bAccepted
                        // "true", id "42" and originalName "Alice".
                        retString = updateEntry(commandType, entryString);

                        retString = retString.trim();
                        int k = retString.indexOf("|");
                        int iStart2 = retString.indexOf("|", k + 1) + 1;

                        // k > 0 requires a non-empty first field. Otherwise bAccepted stays "" and
                        // the tables are left alone.
                        if (k > 0 ) {
                            bAccepted = retString.substring(0, retString.indexOf("|"));
                            id = retString.substring(1+ retString.indexOf("|"), iStart2 - 1);
                            originalName = retString.substring(iStart2);
                        }

                        if (bAccepted.equalsIgnoreCase("true")) {
                            // The entry is rebuilt from the submitted entry string, not from the
                            // reply. Only the id, and the name when one is given, come from the
                            // server.
                            BaseDirectoryEntry dirEntry = createEntry(entryString);

                            if (dirEntry == null) {
                                // This break only leaves the switch, so the list is still merged
                                // and relabelled below.
                                break;
                            }

                            dirEntry.setUniqueId(id);

                            // A non-empty name in the reply replaces the submitted name.
                            if (originalName.length() > 0) {
                                dirEntry.setName(originalName);
                            }

                            // Every accepted add is counted as local, whatever the entry's type.
                            ms_localEntryCount++;

                            /* Add to the ms_htDirectoryList static entry if the list has been created */
                            if ( ms_htDirectoryList != null && ms_htDirectoryList.size() > 0)
                            {
                                ms_htDirectoryList.put(dirEntry.getUniqueId(), dirEntry);
                            }
                            else {
                                ms_htTempDirectoryList.put(dirEntry.getUniqueId(), dirEntry);
                            }
                            
                            // Runs before the merge. If the entry went to the temporary table,
                            // getEntry finds nothing, ms_directoryEntry stays null, and the
                            // getCurrentEntry_* accessors that fall back to ms_uniqueId look it up
                            // later.
                            this.setCurrentEntryInfo(dirEntry.getUniqueId());
                        }

                        break;
                    }

                case DIRECTORY_SINGLE_EDIT_MODE:

                case DIRECTORY_MULTI_EDIT_MODE:
                    {
                        /* Update the entry in our list to the new data */
                        retString = updateEntry(commandType, entryString);

                        retString = retString.trim();
                        int k = retString.indexOf("|");
                        int iStart2 = retString.indexOf("|", k + 1) + 1;

                        if (k > 0)
                        {
                            // The same three-field reply format as the add branch.
                            bAccepted = retString.substring(0, k);
                            id = retString.substring(1 + retString.indexOf("|"), iStart2 - 1);
                            originalName = retString.substring(iStart2);
                        }

                        if (bAccepted.equalsIgnoreCase("true")) {
                            BaseDirectoryEntry dirEntry = createEntry(entryString);

                            if (dirEntry == null) {
                                break;
                            }

                            // The old id is the first field of the submitted entry string.
                            // Removing it and storing the entry under the server's id moves the
                            // entry to a new key when the id changes.
                            String oldUniqueId = dirEntry.getUniqueId();
                            
                            dirEntry.setUniqueId(id);
                            
                            if (originalName.length() > 0) {
                                dirEntry.setName(originalName);
                            }
                            
                            
                            if ( ms_htDirectoryList != null && ms_htDirectoryList.size() > 0)
                            {
                                ms_htDirectoryList.remove(oldUniqueId);
                                ms_htDirectoryList.put(dirEntry.getUniqueId(), dirEntry);
                            }
                            else {
                                ms_htTempDirectoryList.remove(oldUniqueId);
                                ms_htTempDirectoryList.put(dirEntry.getUniqueId(), dirEntry);
                            }
                                
                            this.setCurrentEntryInfo(id);
                        } 

                        break;
                }
                
                case DIRECTORY_ENTRY_DELETE_MODE:
                {
                    /* Remove the entry from the server */
                    retString = updateEntry(commandType, entryString);

                    retString = retString.trim();
                    // Only a trimmed reply equal to "true", in any case, counts as success. An
                    // empty reply from a failed request does not.
                    if (retString.equalsIgnoreCase("true")) {

                    	if ( ms_htDirectoryList != null && ms_htDirectoryList.size() > 0)
                        {
                            ms_htDirectoryList.remove(entryString);
                        }
                        else {
                            ms_htTempDirectoryList.remove(entryString);
                        }
                    	
                        // Decremented for every accepted delete, local or not.
                        ms_localEntryCount--;
                    }

                    break;
                }
                
                case DIRECTORY_EDIT_CATEGORY_MODE:
                {
                    // No request is sent here. Local entries of that category are dropped, and the
                    // filter goes back to ALL.
                    deleteCategorySpecificEntries(entryString);
                    break;
                }
            }

            // Lets redisplay the list now onscreen
            populateMainList();
            // Rebuilds the labels for the current category. setOptions does nothing while the main
            // table is empty.
            setOptions(DIRECTORY_SCREEN, ms_currentCategory);
        }
		
		// The id is parsed whenever the reply has a non-empty first field, so a rejected add or
		// edit can still return an id. Delete and category-edit modes return "".
		return id;
	}

        
        public void setCurrentEntryInfo(String uniqueId) 
        {
            ms_uniqueId = uniqueId;
            // getEntry may make a network request for FILTER_GDS_SERVER entries, and it returns
            // null for any id that is not in the main table.
            ms_directoryEntry = getEntry(ms_uniqueId);
        }
        
        
	// reports whether the address book has been loaded and is not being refreshed
	public boolean isDataReady() {
            // Reports ready only when a full load has finished and no refresh is pending.
            if(!ms_bIsListCreated || m_bRefresh)
                return false;

            return true;
	}
	
	// method called to refresh the address book
    public void refreshAddressBook()
    {
        // Sets the refresh flag and interrupts the updater thread. Without a running thread,
        // neither happens.
        if(m_addrbookUpdaterThd != null)
        {
            m_bRefresh = true;
            m_addrbookUpdaterThd.interrupt();
        }

        log("@@@@@@@@@@@@@@@ refreshAddressBook(): Thread interrupted");
    }

	
	// refresh the address book
	public void refreshData() {

        // Locks this, the same monitor that getAllDirectoryEntries takes, so page fetches from
        // other callers on this instance wait until the reload ends.
        synchronized (this) {

            // Pages of 200 entries, starting at index 0.
            int iNumEntries = 200;
            int iFromIndex = 0;

            // The counter is rebuilt by populateMainList as each page is merged.
            ms_localEntryCount = 0;
            ms_bEndOfEntryList = false;
            // Clearing the end flag makes the fetch branch run, and setting
            // m_newEntryListRetrieval makes the first page replace the main table.
            m_newEntryListRetrieval = true;

            // Retrieve all entries now
            long start = System.currentTimeMillis();


            // Ends only when the end flag is set, by the marker, by an empty page, or by a failed
            // request.
            while (ms_bEndOfEntryList == false) {
                long start1 = System.currentTimeMillis();
                // Always the directory screen and ALL, so the labels built at the end are not
                // filtered by ms_currentCategory.
                getAllDirectoryEntries(iNumEntries, iFromIndex, DIRECTORY_SCREEN, CATEGORY_ALL_STR);
                // Offsets go 0, 200, 400, and so on.
                iFromIndex += iNumEntries;
                long end1 = System.currentTimeMillis();
                log("refreshData(): getting  : " + iFromIndex + " through " + (iFromIndex + iNumEntries) + " took " + (end1 - start1) + " msec");
            }

            long end = System.currentTimeMillis();
            log("refreshData():took total " + (end - start) + " msec ");
            m_bRefresh = false;
            // Marks the data ready for isDataReady, unless stop() clears the flag later.
            ms_bIsListCreated = true;
        }
    }
	
	// starts the updater thread, or retrieves entries once it is running
	public void getAllDirectoryEntries(int iMaxNum, String category) 
	{
            // The first call only starts the updater thread and returns.
            if(m_addrbookUpdaterThd == null)
            {
                startThread();
            }
            else if(!m_bRefresh)
            {
                // Fetches 25 entries from index 0. iMaxNum is passed in the iWhichScreen position,
                // so it picks the screen (0 directory, 1 multisite).
                getAllDirectoryEntries(25, 0, iMaxNum, category);
            }
    }
            
    /**
	 * Retrieve the number of entries asked for. Put the new received directory entries
	 * into our temporary local DirectoryEntry list and merge this list
	 * into our big list.
	 *
	 * @param iNumEntries - max number of entries returned by server
	 * @param iFromIndex - the index in the entire list that we are retrieving from
	 * @param iWhichScreen - addrbooklist screen invoking this function
	 * @return String - the retrieved entries, ending with the end indicator once all entries were read
	 */

	public String getAllDirectoryEntries(int iNumEntries, int iFromIndex, int iWhichScreen, String category) {
            long start = System.currentTimeMillis();

            synchronized (this) {
                String returnStr = CHAR_EMPTY;

                // Once the list is complete and no new retrieval is pending, no request is made,
                // and only a category change triggers relabelling.
                if ((m_newEntryListRetrieval == false) && ms_bEndOfEntryList == true) {

                    if (ms_bCategoryChanged == true) 
                    {
                        setOptions(iWhichScreen, category);
                        ms_bCategoryChanged = false;
                    }
                }
                else {
                    HttpURLConnection uc = null;
                    DataInputStream ds = null;
                    String inputString = CHAR_EMPTY;

                    try {
						// NUM_ENTRIES, FROMINDEX and WHICHSCREEN go in the query string. The
						// request is a GET.
						String urlStr = this.getCodeBase()+"/addrbooklist.cgi?NUM_ENTRIES="+iNumEntries+"&FROMINDEX="+iFromIndex+"&WHICHSCREEN="+iWhichScreen;
                        
            			if (m_bRefresh) {
            				urlStr += "&refresh=true";
            			}
            			
                        URL url = new URL(urlStr);

                        if(url != null) {
                            uc = (HttpURLConnection) url.openConnection();

                            if(uc != null) {

                                uc.setUseCaches(false);
                                uc.setDoInput(true);

                                ds = new DataInputStream(uc.getInputStream());

                                if(ds != null) {
                                    inputString = ds.readLine();

                                    // Reading stops at the end of the stream, at the first empty
                                    // line, or at a line equal to the marker, and that marker line
                                    // is not kept. The list is marked complete only when the kept
                                    // text ends with the marker or the page comes back empty.
                                    while(inputString != null && inputString.length() > 0) {
                                        if(!inputString.equals(EOE_INDICATOR))
                                        {
                                            returnStr += inputString;
                                            if(ds != null)
                                                inputString = ds.readLine();
                                            else
                                               inputString = null;
                                        }
                                        else
                                            inputString = null;
                                    }

                                    ds.close();
                                }

                                uc.disconnect();
                            }

                            uc = null;
                        }
                    }
                    catch(Exception ex) {
                        if(uc != null) 
                        {
                            try 
                            {
                                int responseCode = uc.getResponseCode();
                                String message = uc.getResponseMessage();                                
                            }
                        	catch (IOException e) {
                            }
                            uc.disconnect();
                        }                        

                        ex.printStackTrace();
                        uc = null;
                        // A failed request ends the list, so the refreshData loop cannot spin on a
                        // broken connection.
                        ms_bEndOfEntryList = true;
                    } finally {
                        try {
                            if (ds != null) {
                                ds.close();
                            }
                            if (uc != null) {
                                uc.disconnect();
                                uc = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // An empty page is treated as the end: the directory labels are cleared and
                    // the marker alone is passed on.
                    if(returnStr == null || returnStr.length() == 0 || returnStr.equals(EOE_INDICATOR))
                    {
                        ms_directoryLabels = CHAR_EMPTY;
                        returnStr = EOE_INDICATOR;
                    }

                    //get the entries
                    try {
                        // createEntries parses the page into the temporary table and may set the
                        // end flag, and populateMainList then merges that table into the main
                        // table.
                        createEntries(returnStr);

                        //and merge them into the main list
                        populateMainList();
                    } catch (Exception e) {
                        log("Exception occured while calling populateMainList() after createEntries (" + returnStr + ") ");
                        e.printStackTrace();
                        // On a parse or merge failure the caller still gets the marker and the
                        // method returns early. That skips the relabel and leaves
                        // m_newEntryListRetrieval as it was.
                        if(!returnStr.endsWith(EOE_INDICATOR))
                            returnStr += EOE_INDICATOR;
                        return returnStr;
                    }

                    // Labels are rebuilt only once every page has arrived.
                    if (ms_bEndOfEntryList) {
                        setOptions(iWhichScreen, category);
                    }

                    if (m_newEntryListRetrieval) {
                        // After the first page, later pages are merged into the main table instead
                        // of replacing it.
                        m_newEntryListRetrieval = false;
                    }
                }

                switch (iWhichScreen) {
                    case DIRECTORY_SCREEN:
                        break;
                    case MULTISITE_SCREEN:
                        // For the multisite screen the caller gets the option list, which is
                        // "done" after setOptions has run, instead of the entry text.
                        returnStr = ms_multisiteOptionList;
                        break;
                }

                if (ms_bEndOfEntryList) {
                    // Appending the marker tells the caller that no further page is needed.
                    returnStr += EOE_INDICATOR;
                }

                long end = System.currentTimeMillis();
                log(" getAllDirectoryEntries(" + iNumEntries + ", " + iFromIndex + "): end - took " + (end - start) + "  msec");
                return returnStr;
            }
        }
        
    // mark the category as changed so the labels are rebuilt on the next retrieval
        
    public void categoryChange()
    {
        // Only sets the flag. The labels are rebuilt on the next call to getAllDirectoryEntries.
        ms_bCategoryChanged = true;
    }
        
    public void setCurrentWebCategory(String category)
    {         
        // The first call always resets to ALL, whatever it is given.
        if(ms_bFirstTime) {
            ms_currentCategory = CATEGORY_ALL_STR;
            ms_bFirstTime = false;
        }
        else if(category != null && category.length() > 0) { // lets make sure we do not update with null

            // Only keys loaded by getCategoryList are accepted, and an unknown key resets the
            // filter to ALL. A null or empty argument leaves it unchanged.
            if (ms_htCategoryList.containsKey(category)) {

                if(!ms_currentCategory.equals(category)) {
                    ms_currentCategory = category;                
                }

                // Flags a change even when the category is the same, so the labels are rebuilt
                // anyway.
                categoryChange();
            }
            else {
                ms_currentCategory = CATEGORY_ALL_STR;
            }
        }
    }

    public String getAllDirectoryLabels()
    {
        // Starting the thread is repeated on every call, but startThread returns at once while the
        // shared flag is set. The labels are null until setOptions first runs.
        startThread();
        return ms_directoryLabels;
    }
 
    public String getAllMultisiteLabels()
    {
        return ms_multisiteLabels;
    }

	public String getSelectedMultisiteOptionList()
	{
		// returnStr is never reassigned, so this method returns "". Its result is left in
		// m_selectedMultisiteLabelList.
		String returnStr = CHAR_EMPTY;
		String callType = CHAR_EMPTY;
		String languageId = CHAR_EMPTY;
		String displayName = CHAR_EMPTY;
		BaseDirectoryEntry dirEntry = null;

		// Reads the main table directly, so no full-entry request is made for the selected entry
		// itself.
		if ( (ms_htDirectoryList != null) && (ms_htDirectoryList.size() > 0) && (ms_uniqueId != null && ms_uniqueId.length() > 0) ) {

			int selectedIndex = -1;

			dirEntry = (BaseDirectoryEntry) ms_htDirectoryList.get(ms_uniqueId);

			if ( (dirEntry != null) && (dirEntry.isMultiSiteEntry() == true) ) {
				
				// The list is reset only for a multisite entry, so selecting a single-site entry
				// leaves the previous list in place.
				m_selectedMultisiteLabelList = CHAR_EMPTY;

				// Scans site slots 0 to 8 and skips those with an empty name.
				for (int k = 0; k < MAX_NUM_SITES; k++) {

					String name = dirEntry.getMeetingSiteName(k);

					if (name != null && name.length() > 0) {
						
						selectedIndex = getMultisiteEntryIndex(dirEntry.getMeetingSiteName(k), dirEntry.getMeetingSiteUniqueId(k));

						String siteCallType = dirEntry.getMeetingSiteCallType(k);
						callType = CHAR_EMPTY;

						if (siteCallType != null && siteCallType.length() > 0) {
							// For example, a call type of IP becomes " [ IP ]". This text is
							// appended after both the site name and the display name.
							callType = new StringBuffer().append(" [ ").append(siteCallType).append(" ]").toString();
						}

                                                // Each site is looked up by its own id. A site whose
                                                // entry is not in the main table adds nothing.
                                                BaseDirectoryEntry meetingSiteEntry = getEntry(dirEntry.getMeetingSiteUniqueId(k));

                                                if (meetingSiteEntry != null)
                                                {
                                                    if (meetingSiteEntry.getLanguageId() == null)
                                                        languageId = CHAR_EMPTY;
                                                    else  
                                                        languageId = meetingSiteEntry.getLanguageId();

                                                    displayName = meetingSiteEntry.getDisplayName();
                                                    
                                                    // Adds "siteId~languageId~siteName [ type
                                                    // ]~displayName [ type ]" followed by "^~". For
                                                    // example, "7~en~Room A [ IP ]~Room A [ IP ]^~".
                                                    m_selectedMultisiteLabelList = new StringBuffer().append(m_selectedMultisiteLabelList).append(dirEntry.getMeetingSiteUniqueId(k)).append(NULL_VALUE).append(languageId).append(NULL_VALUE).append(dirEntry.getMeetingSiteName(k)).append(callType).append(NULL_VALUE).append(displayName).append(callType).toString();

                                                    m_selectedMultisiteLabelList = new StringBuffer().append(m_selectedMultisiteLabelList).append(LABEL_SEPARATOR).toString();
                                                }
					}
				}
			}
		}

		return returnStr;
	}
	public String getSelectedMultisiteLabelList()
	{
		return m_selectedMultisiteLabelList;
	}
        
    public String getCategoryList(int iWhichScreen, boolean bForceRefresh)
    {
        String returnStr = CHAR_EMPTY;

        // Without a forced refresh, an already loaded table means no request, and the method
        // returns "" instead of the options.
        if (bForceRefresh || ms_htCategoryList.isEmpty()) {

            DataInputStream ds = null ;
            String inputString = CHAR_EMPTY;

            try 
            {
                String urlStr = CHAR_EMPTY;

                // A mode that is not listed leaves urlStr empty. new URL then throws, the catch
                // logs it, and the options are built from the table as it stands.
                switch(iWhichScreen)
                {
                    case DIRECTORY_MAIN_ALL_MODE:
                        urlStr = this.getCodeBase()+"/categorylist.cgi?editcategoryscreen=False";
                        break;
                    case DIRECTORY_SINGLE_ADD_MODE:
                    case DIRECTORY_SINGLE_EDIT_MODE:
                        urlStr = this.getCodeBase()+"/categorylist.cgi?entryaddscreen=True";
                        break;      
                    case DIRECTORY_MULTI_ADD_MODE:
                    case DIRECTORY_MULTI_EDIT_MODE:
                        urlStr = this.getCodeBase()+"/categorylist.cgi?multisiteentryaddscreen=True";
                        break;    
                    case DIRECTORY_EDIT_CATEGORY_MODE:
                        urlStr = this.getCodeBase()+"/categorylist.cgi?editcategoryscreen=True";
                    	break;
                }                

                URL url = new URL(urlStr);
                URLConnection uc = url.openConnection();

                uc.setDoInput(true);
                uc.setUseCaches(false);

                ds = new DataInputStream(uc.getInputStream());

                // The lines are joined without separators before parsing.
                while(null != ((inputString = ds.readLine())))
                {
                    returnStr += inputString;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }

            // Runs even after a failed request. An empty response keeps the old categories, and
            // the options are rebuilt from them.
            returnStr = populateCategoryList(returnStr);
        }

        return returnStr;
    }
	
  	public String checkCMAServer(String resolvedIp)
	{
		HttpURLConnection uc = null;
		DataInputStream ds = null;
		String returnStr = CHAR_EMPTY;

		try {
			String inputLine = CHAR_EMPTY;
                        
			// resolvedIp is appended to the query as given.
			String urlStr = this.getCodeBase()+"/checkCMA.cgi?IP="+resolvedIp;
			URL url = new URL(urlStr);
			if(url != null) {
				uc = (HttpURLConnection) url.openConnection();
				if(uc != null) {
					uc.setUseCaches(false);
					uc.setDoInput(true);

					ds = new DataInputStream(uc.getInputStream());
					if(ds != null) {
						//read the whole response
						while (null != ((inputLine = ds.readLine()))) {
							returnStr += inputLine;
						}
						log("Check CMAServer response return: "+returnStr);
					}//if

					ds.close();
					uc.disconnect();
				}
				uc = null;
			}				
		}
		catch (Exception e) {
			log("Exception occured in checkCMA:  "+e.getMessage());
			e.printStackTrace();
			String inputString = CHAR_EMPTY;
			if(uc != null) 
			{
				try 
				{
					inputString = uc.getResponseMessage();
				}
				catch (IOException ix) {
				}
				uc.disconnect();
			}
			ds = null;
			uc = null;
			// Any failure makes the method return the text "False".
			returnStr = null;
		}
        
        // Keeps the text after the first space. For "a b c" it returns "b c", and with no space
        // the whole reply is kept because indexOf gives -1 and substring(0) takes everything.
        if (null != returnStr)
            returnStr = returnStr.substring(returnStr.indexOf(' ')+1);
        else
            returnStr = "False";
                
        return returnStr;
	}	
  	
	public String checkPN()
	{
            HttpURLConnection uc = null;
            DataInputStream ds = null;
            String returnStr = CHAR_EMPTY;

            try {
                String inputLine = CHAR_EMPTY;

                // The same request and reply handling as checkCMAServer, with the literal IP=NULL
                // in the query.
                String urlStr = this.getCodeBase()+"/checkPN.cgi?IP=NULL";
                URL url = new URL(urlStr);
                if(url != null) {
                    uc = (HttpURLConnection) url.openConnection();
                    if(uc != null) {
                        uc.setUseCaches(false);
                        uc.setDoInput(true);

                        ds = new DataInputStream(uc.getInputStream());
                        if(ds != null) {
                                //read the whole response
                                while (null != ((inputLine = ds.readLine()))) {
                                        returnStr += inputLine;
                                }
                                log("Check PN response return: "+returnStr);
                        }//if

                        ds.close();
                        uc.disconnect();
                    }
                    uc = null;
                }				
            }
            catch (Exception e) {
                    log("Exception occured in checkPN:  "+e.getMessage());
                    e.printStackTrace();
                    String inputString = CHAR_EMPTY;
                    if(uc != null) 
                    {
                            try 
                            {
                                    inputString = uc.getResponseMessage();
                            }
                            catch (IOException ix) {
                            }
                            uc.disconnect();
                    }
                    ds = null;
                    uc = null;
                    returnStr = null;
            }

            // As in checkCMAServer, this keeps the text after the first space, or returns "False"
            // on failure.
            if (null != returnStr)
                returnStr = returnStr.substring(returnStr.indexOf(' ')+1);
            else
                returnStr = "False";

            return returnStr;
	}
	
	/**
	 * If the entry is of type 3 it retrieves all the information associated with the entry from the server.
	 * The entry String is filled and a new entry created and returned
	 */
	private BaseDirectoryEntry getEntryInfo( BaseDirectoryEntry dirEntry )
	{
          String returnStr = CHAR_EMPTY;
          BaseDirectoryEntry bDirEntry = null;

          // Only FILTER_GDS_SERVER entries are fetched. Every other type returns null, and
          // getEntry then keeps its summary entry.
          if(dirEntry.getEntryType() == FILTER_GDS_SERVER)
          {
                    log("getEntry getServerAddress:  "+dirEntry.getServerAddress());
                    log("getEntry getLineNumber:  "+dirEntry.getLineNumber());
                    log("getEntry getUniqueId:  "+dirEntry.getUniqueId());

                    HttpURLConnection uc = null;
                    DataInputStream ds = null;

                    try 
                    {
                            String inputLine = CHAR_EMPTY;

                            // The full entry is requested by unique id, server address and line
                            // number.
                            String urlStr = this.getCodeBase()+"/getFullEntry.cgi?UniqueId="+dirEntry.getUniqueId()+"&SERVERADDRESS="+dirEntry.getServerAddress()+"&lineNumber="+dirEntry.getLineNumber();

                            URL url = new URL(urlStr);
                            if(url != null) {
                                    uc = (HttpURLConnection) url.openConnection();
                                    if(uc != null) {
                                            uc.setUseCaches(false);
                                            uc.setDoInput(true);

                                            ds = new DataInputStream(uc.getInputStream());
                                            if(ds != null) {
                                                    //read the whole response
                                                    while (null != ((inputLine = ds.readLine()))) {
                                                            returnStr += inputLine;
                                                    }
                                                    log("getEntry rtrnStr return: "+returnStr);
                                            }//if

                                            ds.close();
                                            uc.disconnect();
                                    }
                                    uc = null;
                            }				
                    }
                    catch (Exception e) 
                    {
                            String inputString = CHAR_EMPTY;
                            if(uc != null) 
                            {
                                    try 
                                    {
                                            inputString = uc.getResponseMessage();
                                    }
                                    catch (IOException ix) {
                                    }

                                    uc.disconnect();
                            }

                            e.printStackTrace();
                            uc = null;
                    }
                    finally {
                            try {
                                    if (ds != null) {
                                            ds.close();
                                    }
                                    if (uc != null) {
                                            uc.disconnect();
                                            uc = null;
                                    }
                            } catch (IOException e) {
                                    e.printStackTrace();
                            }
                            // Parses whatever text was read, even after a failure. If nothing
                            // arrived the method returns null, and unparseable text also makes
                            // createEntry return null.
                            if(returnStr.length() > 0)
                                    bDirEntry = createEntry(returnStr);
                    }
         }

       return bDirEntry;
    }

    private BaseDirectoryEntry getEntry(String uniqueId) 
    {
    	// Looks only in the main table, so an entry still in the temporary table is not found.
    	if ( (ms_htDirectoryList != null) && (ms_htDirectoryList.size() > 0) && (uniqueId != null) && (uniqueId.length() > 0) ) {
            BaseDirectoryEntry dirEntry = (BaseDirectoryEntry)ms_htDirectoryList.get(uniqueId);
            
            if (dirEntry == null) {
                return null;
            }

            if(dirEntry.getEntryType() == FILTER_GDS_SERVER){
              // The fetched entry is returned but not stored, so each lookup of such an entry
              // repeats the request.
              BaseDirectoryEntry bDirEntry = getEntryInfo(dirEntry);
              if (bDirEntry != null) {
                  dirEntry = bDirEntry;
              }	
            }
            return dirEntry;
    	}
    	
        return null;	
    }

    /**
    * Returns id of the parameter entry
    */
    public String getEntry_UniqueId(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getUniqueId ();
    	}

        return retStr;
    }

    public String getEntry_Type(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = String.valueOf(dirEntry.getEntryType());
    	}

        return retStr;
    }

    public String getEntry_LanguageId(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getLanguageId();
    	}

        // A missing language id becomes "" instead of null.
        if (retStr == null) {
            retStr = CHAR_EMPTY;
        }

        return retStr;
    }

    public String getEntry_DisplayName(String uniqueId, boolean convert)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null)
        {
            String str = dirEntry.getDisplayName();

            if (str == null) {
                str = CHAR_EMPTY;
            }

            if (convert == true) {
                retStr = this.ConvertUnicodeToHtml(str);
            }
            else {
                retStr = CHAR_QUOTE + EscapeString(str) + CHAR_QUOTE;
            }
        }

        return retStr;
    }

    public String getEntry_ServerAddress(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            // A null server address is reported as "".
            if (dirEntry.getServerAddress() != null) {
                retStr = dirEntry.getServerAddress();
    	    }
        }

        return retStr;
    }

    public String getEntry_LineNumber(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            // The line number is returned as its decimal text.
            retStr = String.valueOf(dirEntry.getLineNumber());
        }

        return retStr;
    }

    public String getEntry_Presence(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getPresence ();
        }

        return retStr;
    }

    public String getEntry_Name(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getName ();
        }

        return retStr;
    }

    public String getEntry_OriginalName(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getOriginalName ();
        }

        return retStr;
    }

    public String getEntry_ISDNAreaCode(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getISDNAreaCode ();
        }

        return retStr;
    }

    public String getEntry_ISDNCountryCode(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getISDNCountryCode ();
        }

        return retStr;
    }

    public String getEntry_ISDNNumber(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getISDNNumberA();
        }

        return retStr;
    }

    public String getEntry_ISDNNumberB(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getISDNNumberB();
        }

        return retStr;
    }

    public String getEntry_ISDNSpeed(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getISDNSpeed ();
        }

        return retStr;
    }

    public String getEntry_IPAddress(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getIPAddress ();
        }

        return retStr;
    }

    /**
     * Returns false for an unknown id.
     */
    public boolean getEntry_IsMuiltipoint(String uniqueId)
    {
        boolean bMultisiteEntry = false;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            bMultisiteEntry = dirEntry.isMultiSiteEntry();
        }

        return bMultisiteEntry;
    }

    public String getEntry_IPExtension(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getIPExtension ();
        }

        return retStr;
    }

    public String getEntry_IPSpeed(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getIPSpeed ();
        }

        return retStr;
    }

    public String getEntry_PhoneCountryCode(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getPhoneCountryCode ();
        }

        return retStr;
    }

    public String getEntry_PhoneAreaCode(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getPhoneAreaCode ();
        }

        return retStr;
    }

    public String getEntry_PhoneNumber(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getPhoneNumber ();
        }

        return retStr;
    }

    public String getEntry_MobileCountryCode(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getMobileCountryCode ();
        }

        return retStr;
    }

    public String getEntry_MobileAreaCode(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {

            retStr = dirEntry.getMobileAreaCode ();
        }

        return retStr;
    }

    public String getEntry_MobileNumber(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {
            retStr = dirEntry.getMobileNumber ();
        }

        return retStr;
    }

    public String getEntry_EmailAddress(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {

            retStr = dirEntry.getEmailAddress ();
        }

        return retStr;
    }

    public String getEntry_Category(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry == null) {
            return retStr;
        }

        String strValue = dirEntry.getCategory();

        if (strValue == null) {
            return retStr;
        }

        // Matches the entry's category against the table keys, ignoring case. Keys and titles are
        // paired by advancing both enumerations in step, which relies on the two visiting entries
        // in the same order.
        if (ms_htCategoryList != null && ms_htCategoryList.size() > 0) {
            Enumeration keys = ms_htCategoryList.keys();
            Enumeration elements = ms_htCategoryList.elements();

            if (keys != null) {
                String key = null;
                String value = null;

                while(keys.hasMoreElements()) {
                    key = (String)keys.nextElement();
                    value = (String)elements.nextElement();

                    if (key.equalsIgnoreCase(strValue)) {
                        // These four built-in keys are returned as the key itself. Any other
                        // category returns its title converted to HTML references, and an
                        // unmatched category returns "".
                        if(key.equalsIgnoreCase(CATEGORY_ALL_STR) || key.equalsIgnoreCase(CATEGORY_LOCAL_STR) || key.equalsIgnoreCase(CATEGORY_GLOBAL_STR) || key.equalsIgnoreCase(CATEGORY_RALLAVEX_STR)) {
                            strValue = key;
                        } 
                        else {
                            strValue = ConvertUnicodeToHtml(value);
                        }

                        retStr = strValue;

                        break;
                    }
                }
            }
        }

        return retStr;
    }

    public String getEntry_MeetingName(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {

            // A meeting name is returned only for FILTER_LOCAL entries. Other types give "".
            if (dirEntry.getEntryType() == FILTER_LOCAL) {
                String str = dirEntry.getMeetingName();

                if (str != null && str.length() > 0) {
                    retStr = str;
                }
            }
        }

        return retStr;
    }

    public String getEntry_MeetingSpeed(String uniqueId)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {

            String str = dirEntry.getMeetingSpeed();

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }

        return retStr;
    }

    /**
     * The site index goes straight to the entry, and getSelectedMultisiteOptionList uses slots 0
     * to 8.
     */
    public String getEntry_SiteName(String uniqueId, int siteIndex)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {

            String str = dirEntry.getMeetingSiteName(siteIndex);

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }

        return retStr;
    }

    public String getEntry_CallType(String uniqueId, int siteIndex)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {

            String str = dirEntry.getMeetingSiteCallType(siteIndex);

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }

        return retStr;
    }

    public String getEntry_SiteDisplayName(String uniqueId, int siteIndex, boolean convert)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {

            String str = dirEntry.getDisplayName(siteIndex, convert);

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }

        return retStr;
    }

    public String getEntry_SiteLanguageId(String uniqueId, int siteIndex)
    {
        String retStr = CHAR_EMPTY;

        BaseDirectoryEntry dirEntry = getEntry(uniqueId);

        if (dirEntry != null) {

            String str = dirEntry.getLanguageId(siteIndex);

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }

        return retStr;
    }
    
    /**
     * This accessor and those for type, language id, display name, server address, line number,
     * presence, name and category read only the cached ms_directoryEntry, and return "" when it is
     * null.
     */
    public String getCurrentEntry_UniqueId()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getUniqueId ();
        }

        return retStr;
    }

    public String getCurrentEntry_Type()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = String.valueOf(ms_directoryEntry.getEntryType());
    	}

        return retStr;
    }

    public String getCurrentEntry_LanguageId()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getLanguageId();
    	}

        if (retStr == null) {
            retStr = CHAR_EMPTY;
        }

        return retStr;
    }

    public String getCurrentEntry_DisplayName(boolean convert)
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null)
        {
            String str = ms_directoryEntry.getDisplayName();

            if (str == null) {
                str = CHAR_EMPTY;
            }

            if (convert == true) {
                retStr = this.ConvertUnicodeToHtml(str);
            }
            else {
                retStr = CHAR_QUOTE + EscapeString(str) + CHAR_QUOTE;
            }
        }

        return retStr;
    }

    public String getCurrentEntry_ServerAddress()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            if (ms_directoryEntry.getServerAddress() != null) {
                retStr = ms_directoryEntry.getServerAddress();
    	    }
        }

        return retStr;
    }

    public String getCurrentEntry_LineNumber()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = String.valueOf(ms_directoryEntry.getLineNumber());
        }

        return retStr;
    }

    public String getCurrentEntry_Presence()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getPresence ();
        }

        return retStr;
    }

    public String getCurrentEntry_Name()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getName ();
        }

        return retStr;
    }

    /**
     * From here on the accessors, except getCurrentEntry_Category, fall back to a fresh lookup by
     * ms_uniqueId when no cached entry exists. An example is an entry added while the main table
     * was empty.
     */
    public String getCurrentEntry_OriginalName()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getOriginalName ();
        }
        else {
            retStr = getEntry_OriginalName(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_ISDNAreaCode()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getISDNAreaCode ();
        }
        else {
            retStr = getEntry_ISDNAreaCode(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_ISDNCountryCode()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getISDNCountryCode ();
        }
        else {
            retStr = getEntry_ISDNCountryCode(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_ISDNNumber()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getISDNNumberA();
        }
        else {
            retStr = getEntry_ISDNNumber(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_ISDNNumberB()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getISDNNumberB();
        }
        else {
            retStr = getEntry_ISDNNumberB(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_ISDNSpeed()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getISDNSpeed ();
        }
        else {
            retStr = getEntry_ISDNSpeed(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_IPAddress()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getIPAddress ();
        }
        else {
            retStr = getEntry_IPAddress(ms_uniqueId);
        }

        return retStr;
    }

    public boolean getCurrentEntry_IsMuiltipoint()
    {
        boolean bMultisiteEntry = false;

        if (ms_directoryEntry != null) {
            bMultisiteEntry = ms_directoryEntry.isMultiSiteEntry();
        }
        else {
            bMultisiteEntry = getEntry_IsMuiltipoint(ms_uniqueId);
        }

        return bMultisiteEntry;
    }

    public String getCurrentEntry_IPExtension()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getIPExtension ();
        }
        else {
            retStr = getEntry_IPExtension(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_IPSpeed()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getIPSpeed ();
        }
        else {
            retStr = getEntry_IPSpeed(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_PhoneCountryCode()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getPhoneCountryCode ();
        }
        else {
            retStr = getEntry_PhoneCountryCode(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_PhoneAreaCode()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getPhoneAreaCode ();
        }
        else {
            retStr = getEntry_PhoneAreaCode(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_PhoneNumber()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getPhoneNumber ();
        }
        else {
            retStr = getEntry_PhoneNumber(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_MobileCountryCode()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getMobileCountryCode ();
        }
        else {
            retStr = getEntry_MobileCountryCode(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_MobileAreaCode()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {

            retStr = ms_directoryEntry.getMobileAreaCode ();
        }
        else {
            retStr = getEntry_MobileAreaCode(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_MobileNumber()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            retStr = ms_directoryEntry.getMobileNumber ();
        }
        else {
            retStr = getEntry_MobileNumber(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_EmailAddress()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {

            retStr = ms_directoryEntry.getEmailAddress ();
        }
        else {
            retStr = getEntry_EmailAddress(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_Category()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry == null) {
            return retStr;
        }

        String strValue = ms_directoryEntry.getCategory();

        if (strValue == null) {
            return retStr;
        }

        if (ms_htCategoryList != null && ms_htCategoryList.size() > 0) {
            Enumeration keys = ms_htCategoryList.keys();
            Enumeration elements = ms_htCategoryList.elements();

            if (keys != null) {
                String key = null;
                String value = null;

                while(keys.hasMoreElements()) {
                    key = (String)keys.nextElement();
                    value = (String)elements.nextElement();

                    if (key.equalsIgnoreCase(strValue)) {
                        if(key.equalsIgnoreCase(CATEGORY_ALL_STR) || key.equalsIgnoreCase(CATEGORY_LOCAL_STR) || key.equalsIgnoreCase(CATEGORY_GLOBAL_STR) || key.equalsIgnoreCase(CATEGORY_RALLAVEX_STR)) {
                            strValue = key;
                        } 
                        else {
                            strValue = ConvertUnicodeToHtml(value);
                        }

                        retStr = strValue;

                        break;
                    }
                }
            }
        }

        return retStr;
    }

    public String getCurrentEntry_MeetingName()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {
            // Mirrors getEntry_MeetingName: the name is returned only for FILTER_LOCAL entries.
            if (ms_directoryEntry.getEntryType() == FILTER_LOCAL) {
                String str = ms_directoryEntry.getMeetingName();

                if (str != null && str.length() > 0) {
                    retStr = str;
                }
            }
        }
        else {
            retStr = getEntry_MeetingName(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_MeetingSpeed()
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {

            String str = ms_directoryEntry.getMeetingSpeed();

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }
        else {
            retStr = getEntry_MeetingSpeed(ms_uniqueId);
        }

        return retStr;
    }

    public String getCurrentEntry_SiteName(int siteIndex)
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {

            String str = ms_directoryEntry.getMeetingSiteName(siteIndex);

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }
        else {
            retStr = getEntry_SiteName(ms_uniqueId, siteIndex);
        }

        return retStr;
    }

    public String getCurrentEntry_CallType(int siteIndex)
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {

            String str = ms_directoryEntry.getMeetingSiteCallType(siteIndex);

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }
        else {
            retStr = getEntry_CallType(ms_uniqueId, siteIndex);
        }

        return retStr;
    }

    public String getCurrentEntry_SiteDisplayName(int siteIndex, boolean convert)
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {

            String str = ms_directoryEntry.getDisplayName(siteIndex, convert);

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }
        else {
            retStr = getEntry_SiteDisplayName(ms_uniqueId, siteIndex, convert);
        }

        return retStr;
    }

    public String getCurrentEntry_SiteLanguageId(int siteIndex)
    {
        String retStr = CHAR_EMPTY;

        if (ms_directoryEntry != null) {

            String str = ms_directoryEntry.getLanguageId(siteIndex);

            if (str != null && str.length() > 0) {
                retStr = str;
            }
        }
        else {
            retStr = getEntry_SiteLanguageId(ms_uniqueId, siteIndex);
        }

        return retStr;
    }

    public String getEntry_PreferredNumber(int siteIndex, String strNumber, String strProtocol)
    {
        String retStr = CHAR_EMPTY;

        // With a site index of 0 or more and a protocol, the number comes from the current entry:
        // its IP address for IP, its ISDN A number for ISDN, and "" for any other protocol.
        if (siteIndex >= 0 && strProtocol != null && strProtocol.length() > 0) {

           // Uses the main table, not the cached current entry. siteIndex is only checked and is
           // not used to pick a site.
           if(ms_htDirectoryList != null && ms_htDirectoryList.size() > 0 && ms_uniqueId != null && ms_uniqueId.length() > 0)
           {
               BaseDirectoryEntry dirEntry = (BaseDirectoryEntry) ms_htDirectoryList.get(ms_uniqueId);

               if (dirEntry != null)
               {
                    strProtocol = strProtocol.trim();

                    if (strProtocol.equals(IP) == true) {
                        retStr = dirEntry.getIPAddress();
                    }
                    else if (strProtocol.equals(ISDN) == true) {
                        retStr = dirEntry.getISDNNumberA();
                    }
                }
           }
        }
        else if (strNumber != null && strNumber.length() > 0 )
        {
            int index = -1;

            // In the other case the text before "[" is kept. For example, "5551234 [ ISDN ]" gives
            // "5551234 " with its trailing space.
            index = strNumber.indexOf("[");

            if (index >= 0) {
                retStr = strNumber.substring(0, index);
            }
            else {
                retStr = strNumber;
            }
        }

        return retStr;
    }

    // always returns an empty string
    public String sendDirectoryList()
    {
        String returnStr = CHAR_EMPTY;

        return returnStr;
    }

    /**
    * create and return a new directory entry based on a single directory entry specified in
    * entryStr. entryStr is a string of attribute values separated by ATTRIB_SEPARATOR.
    * entryStr contains a single MultiSite or SingleSite entry.
    */
    private BaseDirectoryEntry createEntry( String entryStr)
    {
        BaseDirectoryEntry dirEntry = null;
        try
        {
                if(entryStr != null && entryStr.length() > 0)
                {
                        String unique_id = null,
                                                        disp_name = null,
                                                        o_name = null,
                                                        pres = null,
                                                        def_ip = null,//ip addresses
                                                        def_isdn = null,//isdn
                                                        def_voice = null,//voice
                                                        cat = null;

                        String str = null;
                        // Fields in order: id, display name, original name, presence, default IP,
                        // default ISDN, default voice, category and multisite flag. The entry's
                        // own consume reads whatever follows.
                        StringTokenizer st = new StringTokenizer(entryStr,ATTRIB_SEPARATOR);

                        // If tokens remain after consume, the next one starts another entry that
                        // replaces this one, so the last entry in the string is returned.
                        while(st.hasMoreTokens()) // get all entries information
                        {
                                unique_id = st.nextToken();
                                if(unique_id != null && unique_id.length() > 0)
                                {
                                        disp_name = st.nextToken();
                                        o_name = st.nextToken();
                                        pres = st.nextToken();
                                        def_ip = st.nextToken();
                                        def_isdn = st.nextToken();
                                        def_voice = st.nextToken();
                                        cat = st.nextToken();

                                        str = st.nextToken();

                                        // Only the exact text "false" makes a single-site entry,
                                        // and any other flag makes a multisite entry.
                                        if (str.equals("false"))
                                        {
                                                dirEntry = new SingleSiteEntry(this, unique_id, disp_name, o_name,
                                                                                                                                pres, def_ip, def_isdn, def_voice);
                                                dirEntry.setCategory(cat);

                                                dirEntry.consume(st);
                                        }
                                        else //multisite so try to add entry
                                        {
                                                dirEntry = new MultiSiteEntry(this, unique_id, disp_name, o_name,
                                                                                                                              pres, def_ip, def_isdn, def_voice);
                                                dirEntry.setCategory(cat);

                                                dirEntry.consume(st);
                                        }
                                }
                        }
                }
        }
        catch (Exception e)
        {
            // A missing field makes nextToken throw, so a short entry string yields null instead
            // of a partial entry.
            log("createEntry() : caught an exception:"+e);
            dirEntry = null;
        }

        return dirEntry;
    }

    /**
    * initialize new directory entries in the entries string. entries is a list of
    * individual Directory Entries separated by OPTION_SEPARATOR.
    */
    private void createEntries(String originalEntries)
    {
            BaseDirectoryEntry dirEntry = null;

            try
            {	
                String entries = originalEntries;

                if(entries != null && entries.length() > 0)
                {
                    // The temporary table is cleared on every non-empty page, so it never holds
                    // more than one page.
                    log("createEntries() : Clear size = "+ms_htTempDirectoryList.size());

                    // Clear the temporary list at the begining
                    ms_htTempDirectoryList.clear();

                    // If the end indicator is present, this is the last block of entries
                    if (entries.endsWith(EOE_INDICATOR))
                    {
                        // The marker at the end of the text ends the whole retrieval.
                        ms_bEndOfEntryList = true;

                        if (entries.equals(EOE_INDICATOR))  // only the end indicator
                        {
                            // A page made of the marker alone adds no entries.
                            return;
                        }
                        else
                        {
                            // Remove last eoe indicator
                            entries = entries.substring(0, entries.length() - EOE_INDICATOR.length());
                        }
                    }

                    String entry = null; //the data for a single entry

                    StringTokenizer entryST = new StringTokenizer(entries, OPTION_SEPARATOR);

                    while(entryST.hasMoreTokens())
                    {
                            //get the next entry's data
                            entry = entryST.nextToken();

                            // Entries that fail to parse are skipped. An entry whose id is already
                            // in the temporary table replaces the earlier one.
                            dirEntry = createEntry(entry);

                            if (dirEntry != null)
                                ms_htTempDirectoryList.put(dirEntry.getUniqueId(), dirEntry);
                    }
                }
            }
            catch(Exception e)
            {
                log("createEntries() : caught an exception:"+e.getMessage());
            }
    }
    

    /**
    * the ms_directoryLabels, ms_multisiteOptionList and ms_multisiteLabels strings are constructed in the 
    * method.
    */
    private void setOptions(int whichScreen, String category)
    {
        BaseDirectoryEntry dirEntry;

        Enumeration enumVector = null;

        try {
            // With an empty main table nothing is rebuilt, and the old labels are kept.
            if ((ms_htDirectoryList != null) && (ms_htDirectoryList.size() > 0)) {

                ms_multisiteOptionList = "done";
                ms_multisiteLabels = CHAR_EMPTY;
                // Reset before building, so an exception further on leaves the labels empty,
                // because the catch does nothing.
                ms_directoryLabels = CHAR_EMPTY;

                enumVector = ms_htDirectoryList.elements();

                if (enumVector != null) {

                    Vector tempVector = new Vector(ms_htDirectoryList.size());
                    int insertIndex = 0;

                    // insert the entries sorted by name
                    while (enumVector.hasMoreElements()) {
                        dirEntry = (BaseDirectoryEntry) enumVector.nextElement();

                        insertIndex = 0;

                        // Insertion sort by case-sensitive String.compareTo: the entry goes after
                        // the last smaller name found from the front. For Bob, Al, Cy the order
                        // becomes [Bob], then [Al, Bob], then [Al, Bob, Cy]. Equal names go before
                        // the existing ones.
                        for (int k = 0; k < tempVector.size(); k++) {
                            BaseDirectoryEntry bEntry = (BaseDirectoryEntry) tempVector.elementAt(k);

                           if (bEntry.getName().compareTo(dirEntry.getName()) < 0) {
                                insertIndex = k + 1;
                            } else {
                                break;
                            }
                        }

                        if (!tempVector.contains(dirEntry)) {
                            tempVector.insertElementAt(dirEntry, insertIndex);
                        }
                    }

                    StringBuffer labelSB = new StringBuffer();
                    StringBuffer multisiteLabelSB = new StringBuffer();

                    for (int i = 0; i < tempVector.size(); i++) {
                        dirEntry = (BaseDirectoryEntry) tempVector.elementAt(i);
                        
                        // Entries that fail the category filter are left out of both label
                        // strings.
                        if ( (dirEntry == null) || (addrBookEntryPassesFilter(dirEntry, category) == false)) {
                            continue;
                        }

                        setLabel_Directory(dirEntry, labelSB);

                        // Only single-site entries can be picked as sites of a multisite meeting,
                        // so only they get multisite labels.
                        if (dirEntry.isMultiSiteEntry() == false) {
                                setLabel_Multisite(dirEntry, multisiteLabelSB);
                        }
                    }

                    ms_directoryLabels = labelSB.toString();
                    ms_multisiteLabels = multisiteLabelSB.toString();
                }
            }
        } catch (Exception e) {
        }
    }
    
    private boolean addrBookEntryPassesFilter(BaseDirectoryEntry bEntry, String category)
    {
        boolean bPassed = false;
        
        if( bEntry != null )
        {                        
            String strValue = bEntry.getCategory();

            // category must not be null, because equalsIgnoreCase is called on it. ALL passes
            // every entry.
            if (category.equalsIgnoreCase(CATEGORY_ALL_STR)) {
                bPassed = true;
            }
            else if (category.equalsIgnoreCase(CATEGORY_GLOBAL_STR)) {
                // global entries are of these types, all others are local
                if ((bEntry.getEntryType() == FILTER_GLOBAL) 
                        || (bEntry.getEntryType() == FILTER_GDS_SERVER)
                        || (bEntry.getEntryType() == FILTER_NORTEL_SERVER)
                        || (bEntry.getEntryType() == FILTER_YAHOO_SERVER)
                        || (bEntry.getEntryType() == FILTER_TMS_SERVER)
                        || (bEntry.getEntryType() == FILTER_MICROSOFTLCS_SERVER)){
                    bPassed = true;
                } 
            }
            else if (category.equalsIgnoreCase(CATEGORY_LOCAL_STR)) 
            {
                    
                // LOCAL is the exact complement of GLOBAL: any type code outside 1, 3, 4, 5, 6 and
                // 8 passes, including 7.
                if ((bEntry.getEntryType() != FILTER_GLOBAL) 
                        && (bEntry.getEntryType() != FILTER_GDS_SERVER)
                        && (bEntry.getEntryType() != FILTER_NORTEL_SERVER)
                        && (bEntry.getEntryType() != FILTER_YAHOO_SERVER)
                        && (bEntry.getEntryType() != FILTER_TMS_SERVER)
                        && (bEntry.getEntryType() != FILTER_MICROSOFTLCS_SERVER))
                {
                    bPassed = true;
                }
            }
            else if (category.equalsIgnoreCase(strValue)) {
                bPassed = true;
            }
        }
        
        return bPassed;
    }
    
    
    /**
    * Append label for multisite directory entry to labels.
    */
    private void setLabel_Multisite(BaseDirectoryEntry originalDirEntry, StringBuffer labels)
    {
        if (originalDirEntry != null)
        {
            // Builds "id~languageId~name~displayName^~". For example, "12~en~Alice~Alice Smith^~".
            // StringBuffer appends a null field as the text "null".
            labels.append(originalDirEntry.getUniqueId()).append(NULL_VALUE);
            labels.append(originalDirEntry.getLanguageId()).append(NULL_VALUE);
            labels.append(originalDirEntry.getName()).append(NULL_VALUE);
            labels.append(originalDirEntry.getDisplayName());
            labels.append(LABEL_SEPARATOR);
        }
    }

    /**
    * append label for main directory entry to labels.
    */
    private void setLabel_Directory(BaseDirectoryEntry originalDirEntry, StringBuffer labels)
    {
            if (originalDirEntry != null)
            {
                // The same format as setLabel_Multisite, but it is written to the directory label
                // buffer.
                labels.append(originalDirEntry.getUniqueId()).append(NULL_VALUE);
                labels.append(originalDirEntry.getLanguageId()).append(NULL_VALUE);
                labels.append(originalDirEntry.getName()).append(NULL_VALUE);
                labels.append(originalDirEntry.getDisplayName());
                labels.append(LABEL_SEPARATOR);
            }
    }

    private int getMultisiteEntryIndex(String displayName, String uniqueId) 
    {	
        // Returns -1 when the name is empty or the main table is empty.
        int index = -1;
        BaseDirectoryEntry dirEntry;

        if (displayName != null && displayName.length() > 0) {

            if ( (ms_htDirectoryList != null) && (ms_htDirectoryList.size() > 0) ) {

                Enumeration enumMultisites = null;

                enumMultisites = ms_htDirectoryList.elements();

                if (enumMultisites != null) {
                    // Counts position in the table's enumeration order. With no entry matching
                    // both name and id, including when uniqueId is empty, the loop runs to the end
                    // and returns the table size.
                    index = 0;

                    while (enumMultisites.hasMoreElements()) {

                       dirEntry = (BaseDirectoryEntry) enumMultisites.nextElement();
                       
                       if (dirEntry != null) {

                           // The name is compared case-sensitively and the id without regard to
                           // case.
                           if (dirEntry.getName().equals(displayName) == true) {
                               if (uniqueId != null && uniqueId.length() > 0) {
                                   if (dirEntry.getUniqueId().equalsIgnoreCase(uniqueId)) {
                                       break;
                                   }
                               }
                       }
                       }
                       index++;
                   }
                }
          }
        }

        return index;
    }
    
    
     public String ConvertUnicodeToHtml(String str)
    {
        int index = 0;

        String lookForStr = "\\";
        String replaceStr = CHAR_EMPTY;

        index = str.indexOf(lookForStr);

        if(index >= 0)
        {
            while(index >= 0)
            {
                // only if the this has a prefix of u
                if(index + 6 <= str.length() && str.charAt(index + 1) == 'u')
                {
                    replaceStr = "&#x" + str.substring(index + 2, index+2+4) + ";";
                    str = str.substring(0, index) + replaceStr + str.substring((index+2+4), str.length());
                }

                // Searching from index + 1 starts after the '&' that replaced the backslash, so
                // the new text is not scanned again.
                index = str.indexOf(lookForStr, index + 1);
            }
        }

        return str;
    }
    
    /**
     * Convert unicode values to their native characters
     */
    public String getNativeString(String str) 
    {
        int k = 0;
        
        char cLookFor = STRING_BACK_SLASH.charAt(0);
        char ch;
        String retStr = "";
        
        while (k < str.length()) 
        {            
            ch = str.charAt(k);
            
            // A backslash with fewer than six characters left is copied as it is.
            if(ch == cLookFor && k + 6 <= str.length())
            {
                char cLookFor2 = str.charAt(k+1);

                if(cLookFor2 == 'u')
                {
                    String valStr = str.substring(k+2, k+6);                    
                    int iUniChar = Integer.parseInt(valStr, 16);                    
                    retStr += (char)iUniChar;                    
                    k += 6;
                }
                else
                {
                    retStr += ch;
                    k++;
                }
            }
            else
            {
                retStr += ch;
                k++;
            }
        }
        
        return retStr;
    }
    

    /**
     * Escapes non-ASCII characters as backslash-u hex sequences.
     */
    public String getAsciiString(String s) 
    {
        String str = CHAR_EMPTY;
        String hex = null;

        for (int i = 0; i < s.length(); i++) 
        {
            char c = s.charAt(i);

            // A mask of 0xff80 is non-zero for any character at 128 or above, so ASCII passes
            // through unchanged.
            if (((c & 0xff80) != 0)) {
                // Encode unicode
                hex = Integer.toHexString(c);

                if(hex.length() == 2)
                    str += "\\u00"+hex;
                else if(hex.length() == 3)
                    str += "\\u0"+hex;
                else
                    str += "\\u"+hex;
            } else {
                str += s.charAt(i);
            }
        }

        return str;
    }


    // does nothing
    public void forceRefresh(){
        
    }

	public String updateEntry(int commandType, String entryString)
	{
		String returnStr = CHAR_EMPTY;
        DataInputStream ds = null ;
        DataOutputStream dos = null;
		
		try {
			String urlStr = this.getCodeBase()+"/updaddrbkentry.cgi";
			URL destURL = new URL(urlStr);
			URLConnection connection = destURL.openConnection();
			
			//lets write our input
			// Let the run-time system (RTS) know that we want input.
			connection.setDoInput (true);

			// Let the RTS know that we want to do output.
			connection.setDoOutput (true);

			// No caching, we want the real thing.
			connection.setUseCaches (false);

			// Specify the content type.
			connection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");

			// Send POST output.
			dos = new DataOutputStream (connection.getOutputStream());
			// Both fields are posted form-encoded: the mode number as CommandType, and the
			// URL-encoded entry as EntryString.
			String content = "CommandType=" + commandType;
	        
			content += "&EntryString=" + URLEncoder.encode(entryString);

			dos.writeBytes (content);
			dos.flush ();

			//get the response
			InputStream urlStream = connection.getInputStream();
			ds =  new DataInputStream(urlStream);

			String inputString = CHAR_EMPTY;

			// The reply lines are joined, and parseString then removes any HTML wrapper.
			while (null != ((inputString = ds.readLine())))
			{
				returnStr += inputString;
			}

		} catch(Exception ex)	{
			ex.printStackTrace();
		}
		finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (dos != null) {
					dos.close();
				}
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		
		// If the request fails, the empty text comes back as "". getUpdatedList then finds no '|'
		// and changes nothing.
		returnStr = parseString(returnStr);
		
		return returnStr;
	}
    
    public void displayCurrentEntry()
    {
        if ( (ms_htDirectoryList != null) && (ms_htDirectoryList.size() > 0) && (ms_uniqueId != null && ms_uniqueId.length() > 0) ) 
        {
            BaseDirectoryEntry dirEntry = (BaseDirectoryEntry) ms_htDirectoryList.get(ms_uniqueId);

            if (dirEntry != null) {

                if (dirEntry.isMultiSiteEntry() == true) {
                   String entryType = "MultiSiteEntry";
                }
                else {
                    String entryType = "SingleSiteEntry";
                }
            }
        }
    }
    
    
    /**
     * Fill the Category List
     */
    private String populateCategoryList(String strCategoriesList)
    {
        String returned = CHAR_EMPTY;

        // Take the list and fill your Hashmap initially with the value and key
        if (strCategoriesList != null && strCategoriesList.length() > 0) {
            
            String stringValue = CHAR_EMPTY;

            // The table is cleared only when new text has arrived, so a failed fetch keeps the
            // previous categories.
            if (ms_htCategoryList != null && ms_htCategoryList.size() > 0) {
                ms_htCategoryList.clear();
            }
            String key = null;
            String value = null;
            StringTokenizer pairsTokens = null;
            StringTokenizer keyValueTokens = null;

            pairsTokens = new StringTokenizer(strCategoriesList, OPTION_SEPARATOR);

            while (pairsTokens.hasMoreTokens()) {

                //get the next entry's data
                stringValue = pairsTokens.nextToken();

                // Each "^!"-separated item holds key and title tokens in pairs. An item with an
                // unpaired key makes nextToken throw out of this method.
                keyValueTokens = new StringTokenizer(stringValue, TAG_VALUE_SEPARATOR);

                // Each token in the hashmap is Key then the Value   
                while (keyValueTokens.hasMoreTokens()) {

                    String category = keyValueTokens.nextToken();
                    String title = keyValueTokens.nextToken();

                    ms_htCategoryList.put(category, title);
                }
            }
        }

        // The options are always rebuilt, even when no text was given.
        returned = createCategoryOptions();

        return returned;
    }
    
    /**
     * Create the category options list for the combo box internal lists in the
     * Address book when updated Categories
     * The ms_htCategoryList must have already been filled with name value pairs
     */
    private String createCategoryOptions()
    {
        String strOption = CHAR_EMPTY;

        if (ms_htCategoryList != null && ms_htCategoryList.size() > 0) {
            String strValue = CHAR_EMPTY;
            // Numbers the options 0, 1, 2, and so on, in the table's enumeration order. Entries
            // that are not shown are never counted.
            int selectedIndex = 0;

            Enumeration keys = ms_htCategoryList.keys();
            Enumeration values = ms_htCategoryList.elements();

            String key = null;
            String value = null;

            if (keys != null) {
                while(keys.hasMoreElements()) {

                    key = (String) keys.nextElement();
                    value = (String) values.nextElement();

                    if (ms_currentCategory != null)
                    {
                        // We are going from our Hashtable with the same structure
                        // Category / Name
                        if (key.equalsIgnoreCase(ms_currentCategory)) {
                    
                            if(key.equalsIgnoreCase(CATEGORY_ALL_STR)) {
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_ALL," + (selectedIndex++) + ",true,true)";
                            }
                            else if (key.equalsIgnoreCase(CATEGORY_LOCAL_STR)) {
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_LOCAL," + (selectedIndex++) + ",true,true)";
                            }
                            else if (key.equalsIgnoreCase(CATEGORY_GLOBAL_STR)) {
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_GLOBAL," + (selectedIndex++) + ",true,true)";
                            }
                            else if (key.equalsIgnoreCase(CATEGORY_TMS_STR)) {
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_TMS," + (selectedIndex++) + ",true,true)";
                            }
                            else if (key.equalsIgnoreCase(CATEGORY_RALLAVEX_STR)) {
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_RALLAVEX_TEST," + (selectedIndex++) + ",true,true)";
                            }
                            else {
                                // A user-defined category uses its escaped title as a quoted
                                // script literal. The built-in keys use the script's
                                // ADDRBOOKCATEGORYFILTER_* names.
                                strValue = "new Option('" + EscapeString(value) + "'," + (selectedIndex++) + ",true,true)";
                            }	
                        }
                        else {
                            if(key.equalsIgnoreCase(CATEGORY_ALL_STR)){
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_ALL," + (selectedIndex++) + ",false,false)";
                            }
                            else if (key.equalsIgnoreCase(CATEGORY_LOCAL_STR)) {
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_LOCAL," + (selectedIndex++) + ",false,false)";
                            }
                            else if (key.equalsIgnoreCase(CATEGORY_GLOBAL_STR)){
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_GLOBAL," + (selectedIndex++) + ",false,false)";
                            }
                            else if (key.equalsIgnoreCase(CATEGORY_TMS_STR)) {
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_TMS," + (selectedIndex++) + ",false,false)";
                            }
                            else if (key.equalsIgnoreCase(CATEGORY_RALLAVEX_STR)) {
                                strValue = "new Option(ADDRBOOKCATEGORYFILTER_RALLAVEX_TEST," + (selectedIndex++) + ",false,false)";
                            }
                            else {
                                strValue = "new Option('" + EscapeString(value) + "'," + (selectedIndex++) + ",false,false)";
                            }
                        }

                        // Each option is written as "new Option(...)|key^!". For example, "new
                        // Option(ADDRBOOKCATEGORYFILTER_ALL,0,true,true)|ALL^!".
                        strOption += strValue + TAG_VALUE_SEPARATOR;
                        strOption += key + OPTION_SEPARATOR;
                    }
                }
            }
        }

        return strOption;
    }
    
    /**
     * Move the entries of the temporary list into the main list.
     */
    private void populateMainList()
    {
        // During a new retrieval the main table is replaced. getUpdatedList calls this too, so an
        // edit made before the first page is fetched also starts from an empty table.
        if(m_newEntryListRetrieval)
        {
            if(ms_htDirectoryList != null && ms_htDirectoryList.size() > 0)
            {
                ms_htDirectoryList.clear();
                ms_htDirectoryList = null;
            }

            ms_htDirectoryList = new Hashtable();
        }

        // Copy the temporary list to our persistent one before we leave.
        if (ms_htTempDirectoryList != null && ms_htTempDirectoryList.size() > 0) {

            // Creates the table when none exists yet, because the main table stays null until the
            // first merge.
            if (ms_htDirectoryList == null || ms_htDirectoryList.size() == 0) {
                ms_htDirectoryList = new Hashtable();
            }

            String key = null;
            BaseDirectoryEntry dirEntry = null;

            Enumeration enumKeys = ms_htTempDirectoryList.keys();

            if (enumKeys != null) {
                while (enumKeys.hasMoreElements()) {

                    key = (String) enumKeys.nextElement();

                    dirEntry = (BaseDirectoryEntry) ms_htTempDirectoryList.get(key);

                    if (dirEntry != null)
                    {
                        // Local entries are counted as they are merged, which is how refreshData
                        // rebuilds the counter it reset.
                        if(dirEntry.getEntryType() == FILTER_LOCAL)
                            ms_localEntryCount++;

                        // An id already in the main table is overwritten by the newer entry.
                        ms_htDirectoryList.put(key, dirEntry);
                    }
                }
            }

            // Clean the original Data Structures
            ms_htTempDirectoryList.clear();
        }
    }

    public String getCategoryFromUniqueId(String strId)
    {
        // An unknown id reports LOCAL. A found entry returns its own category, even when that is
        // null.
        String strCategory = CATEGORY_LOCAL_STR;
        BaseDirectoryEntry dirEntry = null;

        if (strId != null && strId.length() > 0) {

            if ( (ms_htDirectoryList != null) && (ms_htDirectoryList.size() > 0) ) {
                dirEntry = (BaseDirectoryEntry)ms_htDirectoryList.get(strId);

                if (dirEntry != null) {
                    strCategory = dirEntry.getCategory();
                }
            }
        }

        return strCategory;
    }

    public String getLanguageIdFromUniqueId(String strId)
    {
        // Returns "" for an unknown id, and the entry's value, which may be null, otherwise.
        String strLanguageId = CHAR_EMPTY;
        BaseDirectoryEntry dirEntry = null;

        if (strId != null && strId.length() > 0) {

            if ( (ms_htDirectoryList != null) && (ms_htDirectoryList.size() > 0) ) {
                dirEntry = (BaseDirectoryEntry)ms_htDirectoryList.get(strId);

                if (dirEntry != null) {
                    strLanguageId = dirEntry.getLanguageId();
                }
            }
        }

        return strLanguageId;
    }

    /**
     * Delete the entries of the given category from our local entry list and
     * reset the filter to All Entries.
     */
    private void deleteCategorySpecificEntries(String strCategory)
    {
        if (strCategory != null && strCategory.length() > 0) {

            BaseDirectoryEntry dirEntry = null;
            String strLabel = null;

            // Removes from the main table when it has entries, and otherwise from the temporary
            // table, matching the category without regard to case.
            if(ms_htDirectoryList != null && ms_htDirectoryList.size() > 0) {
                Enumeration key = ms_htDirectoryList.keys();

                if (key != null) {
                    while (key.hasMoreElements()) {

                    strLabel = (String) key.nextElement();
                    dirEntry = (BaseDirectoryEntry)ms_htDirectoryList.get(strLabel);           

                        if (dirEntry != null) {
                            if(dirEntry.getCategory().equalsIgnoreCase(strCategory)) {
                                ms_htDirectoryList.remove(strLabel);
                            }	
                        }
                    }
                }
            }
            else {
                Enumeration key = ms_htTempDirectoryList.keys();

                if (key != null) {
                    while(key.hasMoreElements()) {
                    strLabel = (String) key.nextElement();    
                    dirEntry = (BaseDirectoryEntry)ms_htTempDirectoryList.get(strLabel);

                        if (dirEntry != null) {
                            if(dirEntry.getCategory().equalsIgnoreCase(strCategory)) {
                                ms_htTempDirectoryList.remove(strLabel);
                            }
                        }
                    }
                }
            }

            // After a category is deleted, the filter always goes back to ALL.
            ms_currentCategory = CATEGORY_ALL_STR;
        }
    }

    // The following function receives the response from the server and
    // extracts out the text response with nothing else.
    private String parseString(String aStr) {
        String returnStr = null;

        try {
            // Cuts at the first "</BODY>", matched case-sensitively, then keeps the text after the
            // last '>'. For example, "<HTML><BODY>true|5|Bob</BODY></HTML>" becomes "true|5|Bob".
            int index = aStr.indexOf("</BODY>");

            if ( (index > 0) && (index < aStr.length()) ) {
                returnStr = aStr.substring(0, index);
            }
            else {
                returnStr = aStr;
            }

            if ( (returnStr != null) && (returnStr.length() > 0) ) {
                index = returnStr.lastIndexOf(">");

                // If nothing follows the last '>', the whole string is kept. Text without tags is
                // returned unchanged.
                if ( (index > 0) && (index + 1 < returnStr.length()) ) {
                    returnStr = returnStr.substring(index + 1, returnStr.length());
                }
            }
        }
        catch (Exception ex) {
            // A null input throws inside the try and is caught, so the method returns null.
            ex.printStackTrace();
        }

        return returnStr;
    }

    private int myAtoi(String data) {
        int i = -1;

        try
        {
            // Non-numeric text and null both throw NumberFormatException, so the method returns 0
            // for them.
            i = Integer.parseInt(data);
        }
        catch(NumberFormatException e)
        {
            i = 0;
        }

        return i;
    }    

}//Applet
