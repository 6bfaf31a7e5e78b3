package rallavex.webaddrutil;

import java.util.StringTokenizer;

/**
 * An address book entry called at a single site.
 */
public class SingleSiteEntry extends BaseDirectoryEntry {

    public SingleSiteEntry(Webaddrutil applet, String uniqueId, String displayName, String originalName,
                           String presence, String ip, String isdn, String voice)
    {
        super(applet, uniqueId, displayName, originalName, presence, ip, isdn, voice);
    }

    /**
     * Reads the attribute values that follow the multisite flag, in the order
     * README.md gives.
     */
    public void consume(StringTokenizer st)
    {
        super.consume(st);

        m_serverAddress = nextValue(st);
        m_lineNumber = nextInt(st);
        m_ipExtension = nextValue(st);
        m_ipSpeed = nextValue(st);
        m_isdnCountryCode = nextValue(st);
        m_isdnAreaCode = nextValue(st);
        m_isdnNumberB = nextValue(st);
        m_isdnSpeed = nextValue(st);
        m_phoneCountryCode = nextValue(st);
        m_phoneAreaCode = nextValue(st);
        m_mobileCountryCode = nextValue(st);
        m_mobileAreaCode = nextValue(st);
        m_mobileNumber = nextValue(st);
        m_emailAddress = nextValue(st);
    }
}
