/*
 * Reads a meeting entry: after the base values come the meeting name and speed, then up to nine
 * sites of five values each, kept in five parallel arrays so that one index gives all of a site's
 * values. The site getters read those arrays by index, and getDisplayName can convert a site's
 * display name through the applet.
 */
package rallavex.webaddrutil;

import java.util.StringTokenizer;

/**
 * An address book entry for a meeting of several sites, each of them an entry
 * of the address book.
 */
public class MultiSiteEntry extends BaseDirectoryEntry {

    /**
     * Nine sites of five values each allow up to 45 tokens after the meeting name and speed.
     */
    private final static int MAX_NUM_SITES = 9;

    private String[] m_siteNames = new String[MAX_NUM_SITES];
    private String[] m_siteUniqueIds = new String[MAX_NUM_SITES];
    private String[] m_siteCallTypes = new String[MAX_NUM_SITES];
    private String[] m_siteDisplayNames = new String[MAX_NUM_SITES];
    private String[] m_siteLanguageIds = new String[MAX_NUM_SITES];

    public MultiSiteEntry(Webaddrutil applet, String uniqueId, String displayName, String originalName,
                          String presence, String ip, String isdn, String voice)
    {
        super(applet, uniqueId, displayName, originalName, presence, ip, isdn, voice);
    }

    /**
     * Reads the meeting's name and speed, then its sites, each with name,
     * unique id, call type, display name and language id.
     */
    public void consume(StringTokenizer st)
    {
        super.consume(st);

        m_meetingName = nextValue(st);
        m_meetingSpeed = nextValue(st);

        for (int k = 0; k < MAX_NUM_SITES; k++) {
            // Only whether a site's first token exists is checked; if it does but a later one is
            // missing, nextToken() throws. With three full sites, k = 3 to 8 find no tokens and
            // get empty strings, so no array slot stays null after consume().
            boolean bSite = st.hasMoreTokens();

            m_siteNames[k] = bSite ? nextValue(st) : CHAR_EMPTY;
            m_siteUniqueIds[k] = bSite ? nextValue(st) : CHAR_EMPTY;
            m_siteCallTypes[k] = bSite ? nextValue(st) : CHAR_EMPTY;
            m_siteDisplayNames[k] = bSite ? nextValue(st) : CHAR_EMPTY;
            m_siteLanguageIds[k] = bSite ? nextValue(st) : CHAR_EMPTY;
        }
    }

    public boolean isMultiSiteEntry()
    {
        return true;
    }

    public String getMeetingSiteName(int siteIndex)
    {
        // An index outside 0 to 8 throws ArrayIndexOutOfBoundsException, and before consume()
        // every slot is null.
        return m_siteNames[siteIndex];
    }

    public String getMeetingSiteUniqueId(int siteIndex)
    {
        return m_siteUniqueIds[siteIndex];
    }

    public String getMeetingSiteCallType(int siteIndex)
    {
        return m_siteCallTypes[siteIndex];
    }

    public String getDisplayName(int siteIndex, boolean convert)
    {
        if (convert == true) {
            // Only convert == true passes the name through the applet's ConvertUnicodeToHtml;
            // false returns the stored string.
            return m_applet.ConvertUnicodeToHtml(m_siteDisplayNames[siteIndex]);
        }

        return m_siteDisplayNames[siteIndex];
    }

    public String getLanguageId(int siteIndex)
    {
        return m_siteLanguageIds[siteIndex];
    }
}
