/*
 * Holds one address book entry's attributes as strings, with a missing value or the "~" marker
 * turned into an empty string by value() on every path in: the constructor, the setters and the
 * tokenizer reads. An entry is built first from its name, presence and first call numbers, then
 * consume() reads the further values in a fixed order; subclasses override consume() to read their
 * own values after the base ones. The single-site defaults of isMultiSiteEntry() and the meeting
 * site getters are replaced by MultiSiteEntry, which holds the per-site values.
 */
package rallavex.webaddrutil;

import java.util.StringTokenizer;

/**
 * An entry of the device's address book, as the applet reads it from an
 * entry string of attribute values separated by '|'. The first nine values
 * are read by Webaddrutil.createEntry(), the rest by consume().
 */
public abstract class BaseDirectoryEntry {

    /**
     * Default of every attribute and the value that value() returns for an empty one; made with
     * new String, it is a different object from the literal "", so only equals() treats the two as
     * the same.
     */
    final static protected String CHAR_EMPTY = new String("");
    /**
     * Compared with equals(), so only a token that is exactly "~" counts as empty; "~~" or " ~" is
     * kept as given.
     */
    private static final String NULL_VALUE = "~"; /* an empty attribute value */

    protected Webaddrutil m_applet = null;

    /**
     * These change only through the constructor, the setters and consume(), and each of those
     * passes through value(), so none of them becomes null.
     */
    private String m_uniqueId = CHAR_EMPTY;
    private String m_name = CHAR_EMPTY;
    private String m_displayName = CHAR_EMPTY;
    private String m_originalName = CHAR_EMPTY;
    private String m_presence = CHAR_EMPTY;
    private String m_category = CHAR_EMPTY;
    /**
     * Stays 0 until consume() runs, and is also 0 when the token is not a number.
     */
    private int m_entryType = 0;
    private String m_languageId = CHAR_EMPTY;

    // call numbers
    protected String m_ipAddress = CHAR_EMPTY;
    protected String m_ipExtension = CHAR_EMPTY;
    protected String m_ipSpeed = CHAR_EMPTY;
    protected String m_isdnCountryCode = CHAR_EMPTY;
    protected String m_isdnAreaCode = CHAR_EMPTY;
    protected String m_isdnNumberA = CHAR_EMPTY;
    protected String m_isdnNumberB = CHAR_EMPTY;
    protected String m_isdnSpeed = CHAR_EMPTY;
    protected String m_phoneCountryCode = CHAR_EMPTY;
    protected String m_phoneAreaCode = CHAR_EMPTY;
    protected String m_phoneNumber = CHAR_EMPTY;
    protected String m_mobileCountryCode = CHAR_EMPTY;
    protected String m_mobileAreaCode = CHAR_EMPTY;
    protected String m_mobileNumber = CHAR_EMPTY;
    protected String m_emailAddress = CHAR_EMPTY;

    // global directory entries
    protected String m_serverAddress = CHAR_EMPTY;
    /**
     * Stays 0 unless a subclass's consume() reads it.
     */
    protected int m_lineNumber = 0;

    // multisite entries
    protected String m_meetingName = CHAR_EMPTY;
    protected String m_meetingSpeed = CHAR_EMPTY;

    public BaseDirectoryEntry(Webaddrutil applet, String uniqueId, String displayName, String originalName,
                              String presence, String ip, String isdn, String voice)
    {
        m_applet = applet;
        m_uniqueId = value(uniqueId);
        m_displayName = value(displayName);
        m_originalName = value(originalName);
        // The working name starts as the original name, not the display name; setName() can
        // replace it while m_originalName keeps the value given here.
        m_name = m_originalName;
        m_presence = value(presence);
        m_ipAddress = value(ip);
        m_isdnNumberA = value(isdn);
        m_phoneNumber = value(voice);
    }

    /**
     * Reads the entry's remaining attribute values: the entry type and the
     * language id, then those of the kind of entry.
     */
    public void consume(StringTokenizer st)
    {
        // The type comes before the language id, and subclasses call super.consume() first, so
        // their own values start with the third token read.
        m_entryType = nextInt(st);
        m_languageId = nextValue(st);
    }

    /**
     * Returns the next attribute value, an empty string for NULL_VALUE.
     */
    protected String nextValue(StringTokenizer st)
    {
        // StringTokenizer.nextToken() throws NoSuchElementException when no token is left, and
        // that ends consume() part way through.
        return value(st.nextToken());
    }

    protected int nextInt(StringTokenizer st)
    {
        try
        {
            // "12" gives 12; "~" becomes "" and fails to parse, giving 0; " 12" (with a space) and
            // "99999999999" (beyond int range) also fail and give 0.
            return Integer.parseInt(nextValue(st));
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    private static String value(String str)
    {
        // The null check covers constructor and setter arguments; tokens from StringTokenizer are
        // never null.
        if (str == null || str.equals(NULL_VALUE)) {
            return CHAR_EMPTY;
        }

        return str;
    }

    /**
     * Callers can use this to tell whether the meeting site getters hold any values;
     * MultiSiteEntry returns true.
     */
    public boolean isMultiSiteEntry()
    {
        return false;
    }

    public String getUniqueId()
    {
        return m_uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        m_uniqueId = value(uniqueId);
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = value(name);
    }

    public String getCategory()
    {
        return m_category;
    }

    public void setCategory(String category)
    {
        m_category = value(category);
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public String getOriginalName()
    {
        return m_originalName;
    }

    public String getPresence()
    {
        return m_presence;
    }

    public int getEntryType()
    {
        return m_entryType;
    }

    public String getLanguageId()
    {
        return m_languageId;
    }

    public String getServerAddress()
    {
        return m_serverAddress;
    }

    public int getLineNumber()
    {
        return m_lineNumber;
    }

    public String getIPAddress()
    {
        return m_ipAddress;
    }

    public String getIPExtension()
    {
        return m_ipExtension;
    }

    public String getIPSpeed()
    {
        return m_ipSpeed;
    }

    public String getISDNCountryCode()
    {
        return m_isdnCountryCode;
    }

    public String getISDNAreaCode()
    {
        return m_isdnAreaCode;
    }

    public String getISDNNumberA()
    {
        return m_isdnNumberA;
    }

    public String getISDNNumberB()
    {
        return m_isdnNumberB;
    }

    public String getISDNSpeed()
    {
        return m_isdnSpeed;
    }

    public String getPhoneCountryCode()
    {
        return m_phoneCountryCode;
    }

    public String getPhoneAreaCode()
    {
        return m_phoneAreaCode;
    }

    public String getPhoneNumber()
    {
        return m_phoneNumber;
    }

    public String getMobileCountryCode()
    {
        return m_mobileCountryCode;
    }

    public String getMobileAreaCode()
    {
        return m_mobileAreaCode;
    }

    public String getMobileNumber()
    {
        return m_mobileNumber;
    }

    public String getEmailAddress()
    {
        return m_emailAddress;
    }

    public String getMeetingName()
    {
        return m_meetingName;
    }

    public String getMeetingSpeed()
    {
        return m_meetingSpeed;
    }

    // a single site entry has no meeting sites

    public String getMeetingSiteName(int siteIndex)
    {
        // siteIndex is never used here, so any index, even a negative one, gives an empty string.
        return CHAR_EMPTY;
    }

    public String getMeetingSiteUniqueId(int siteIndex)
    {
        return CHAR_EMPTY;
    }

    public String getMeetingSiteCallType(int siteIndex)
    {
        return CHAR_EMPTY;
    }

    public String getDisplayName(int siteIndex, boolean convert)
    {
        // Both siteIndex and convert are ignored.
        return CHAR_EMPTY;
    }

    public String getLanguageId(int siteIndex)
    {
        return CHAR_EMPTY;
    }
}
