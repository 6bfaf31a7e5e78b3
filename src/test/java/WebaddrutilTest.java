/*
 * Drives the Webaddrutil applet through its public methods, in the way the page's script calls
 * them, against a DeviceServer that loads a data file of entries, categories and settings. Each
 * test gets a fresh device on a free loopback port and a freshly started applet from open().
 * open() waits until the first address book load has finished and leaves the category filter at
 * ALL. Most tests compare the label string, in which each entry is written as "id~language~display
 * name~original name^~". close() stops and destroys the applet before it shuts the device down.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rallavex.webaddrutil.Webaddrutil;

/**
 * The applet as the page uses it, joined as stubs/PluginHost joins it, against
 * stubs/DeviceServer serving stubs/addressbook.txt on this machine.
 */
class WebaddrutilTest {

    /**
     * The expected labels are built from these constants. Listings come in name order (Alice, Bob,
     * Gina, Rene, Team), not in unique id order, where Team Meeting has id 1.
     */
    private static final String ALICE = "3~en~Alice Able~Alice Able^~";
    private static final String BOB = "2~de~Bob Baker~Bob Baker^~";
    private static final String GINA = "4~en~Gina Global~Gina Global^~";
    private static final String RENE = "5~fr~Rene Roux~Ren\\u00e9 Roux^~";
    private static final String TEAM = "1~en~Team Meeting~Team Meeting^~";
    private static final String ALL_LABELS = ALICE + BOB + GINA + RENE + TEAM;
    /**
     * The tail of an entry string for getUpdatedList. It follows the category and begins with the
     * multisite flag false, so the entry is read as a single site entry.
     */
    private static final String SINGLE_FIELDS = "|false|2|en|~|0|~|384|~|~|~|~|~|~|~|~|~|~";

    private ServerSocket m_device;
    private Webaddrutil m_applet;

    @BeforeEach
    void open() throws Exception
    {
        open("stubs/addressbook.txt");
    }

    private void open(String dataFile) throws Exception
    {
        // Port 0 lets the server socket take any free port, so the applet's code base must be
        // built from getLocalPort().
        m_device = DeviceServer.start(0, dataFile);
        m_applet = PluginHost.open("http://127.0.0.1:" + m_device.getLocalPort() + "/", new String[] {"LOG=true"});
        // The order of these calls matters. The first label listing starts the updater thread, as
        // the first test checks, and only then can the data become ready.
        m_applet.getAllDirectoryLabels();
        waitForData();
        m_applet.getCategoryList(0, true);
        // Resets the filter so that every test begins with the whole book listed.
        m_applet.setCurrentWebCategory("ALL");
    }

    @AfterEach
    void close() throws Exception
    {
        // The applet is stopped before the device closes. Closing the server socket ends the
        // device's accept loop.
        m_applet.stop();
        m_applet.destroy();
        m_device.close();
    }

    private void waitForData() throws InterruptedException
    {
        // Polls at most 500 times at 10 ms, about five seconds in all. If the load is still not
        // ready by then, the assertion fails.
        for (int k = 0; k < 500 && !m_applet.isDataReady(); k++) {
            Thread.sleep(10);
        }
        assertTrue(m_applet.isDataReady());
    }

    private String filter(String category)
    {
        // Selects the category and reloads the entries for it, so the labels read next hold only
        // that category.
        m_applet.setCurrentWebCategory(category);
        m_applet.getAllDirectoryEntries(0, category);
        return m_applet.getAllDirectoryLabels();
    }

    @Test
    void theFirstListingStartsTheUpdaterAndStopEndsIt() throws Exception
    {
        // The updater is found by its thread name ADDRBOOKUPDATER.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ADDRBOOKUPDATER")));

        m_applet.stop();

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ADDRBOOKUPDATER")) {
                // Waits up to five seconds for each updater thread to end after stop(). A thread
                // that is still alive fails the test.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        assertFalse(m_applet.isDataReady());
    }

    @Test
    void loadsTheAddressBookAndListsItByName()
    {
        assertEquals(ALL_LABELS, m_applet.getAllDirectoryLabels());
        // Three entries are local: Alice, Bob and Team Meeting, as the LOCAL filter shows. Gina
        // and Rene come from the global directory.
        assertEquals(3, m_applet.getNumberLocalEntries());
        // Team Meeting is the one multisite entry, and it is the one label missing from this list.
        assertEquals(ALICE + BOB + GINA + RENE, m_applet.getAllMultisiteLabels());
    }

    @Test
    void pagesThroughMoreThan200Entries(@TempDir Path dir) throws Exception
    {
        StringBuilder book = new StringBuilder();
        for (int k = 1; k <= 201; k++) {
            // Numbering the names from 1001 gives every name four digits, so name order matches
            // entry order. With "Name 2" and "Name 10", "Name 10" would sort first. The field
            // after the name pair is "~", and it shows up as the empty language in "1~~Name
            // 1001…".
            book.append("entry " + k + "|Name " + (1000 + k) + "|Name " + (1000 + k) + "|~|~|~|~|~|false|2|~|~|0|~|~|~|~|~|~|~|~|~|~|~|~\n");
        }
        Files.writeString(dir.resolve("book.txt"), book);
        // open() has already run for the default file, so that applet and device are shut down
        // before the new book is loaded.
        close();
        // The device answers addrbooklist.cgi one page at a time from FROMINDEX, and adds the end
        // marker only when the page reaches the last entry. So all 201 entries arrive only if the
        // applet keeps asking for further pages.
        open(dir.resolve("book.txt").toString());

        String labels = m_applet.getAllDirectoryLabels();
        assertEquals(201, m_applet.getNumberLocalEntries());
        // Splitting on the "^~" terminator gives one piece per entry, so 201 pieces means that
        // none was lost or repeated.
        assertEquals(201, labels.split("\\^~").length);
        assertTrue(labels.startsWith("1~~Name 1001~Name 1001^~") && labels.endsWith("201~~Name 1201~Name 1201^~"));
    }

    @Test
    void refreshReloadsTheAddressBookAtOnce() throws Exception
    {
        // another user deletes an entry on the device
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + m_device.getLocalPort() + "/updaddrbkentry.cgi").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Command 5 with EntryString 2 makes the device remove Bob. The applet is not told of
            // it.
            out.write("CommandType=5&EntryString=2".getBytes());
        }
        assertEquals(200, connection.getResponseCode());
        // The applet still lists Bob because its copy is only reloaded by the updater.
        assertEquals(ALL_LABELS, m_applet.getAllDirectoryLabels());

        // holding the applet keeps the updater from finishing the refresh before it is looked at
        synchronized (m_applet) {
            m_applet.refreshAddressBook();
            // Right after refreshAddressBook() the data reads as not ready, because the reload has
            // not finished yet.
            assertFalse(m_applet.isDataReady());
        }
        waitForData();
        // Bob is gone once the reload completes.
        assertEquals(ALICE + GINA + RENE + TEAM, m_applet.getAllDirectoryLabels());
    }

    @Test
    void filtersTheLabelsByCategory(@TempDir Path dir) throws Exception
    {
        // Each option reads "new Option(title,index,selected,selected)|KEY^!". ALL is selected
        // because open() set it.
        String options = m_applet.getCategoryList(0, true);
        assertTrue(options.contains(",true,true)|ALL^!"));
        // The LOCAL title is given as a script name rather than a quoted text.
        assertTrue(options.contains("new Option(ADDRBOOKCATEGORYFILTER_LOCAL,"));
        assertTrue(options.contains("new Option('Friends',") && options.contains(",false,false)|FRIENDS^!"));

        // LOCAL holds Alice, Bob and Team. GLOBAL holds Gina and Rene. FRIENDS mixes a local entry
        // (Alice) with a global one (Rene).
        assertEquals(ALICE + BOB + TEAM, filter("LOCAL"));
        assertEquals(GINA + RENE, filter("GLOBAL"));
        assertEquals(ALICE + RENE, filter("FRIENDS"));
        // The selected flags follow the filter last chosen, here FRIENDS.
        assertTrue(m_applet.getCategoryList(0, true).contains(",true,true)|FRIENDS^!"));
        assertEquals(ALL_LABELS, filter("ALL"));

        // A local entry gives its category's title ("Friends"), while the global entry gives
        // "GLOBAL".
        assertEquals("Friends", m_applet.getEntry_Category("3"));
        assertEquals("GLOBAL", m_applet.getEntry_Category("4"));
        m_applet.setCurrentEntryInfo("1");
        assertEquals("Sales Team", m_applet.getCurrentEntry_Category());

        // the page's script reads a title as text, whatever quotes and backslashes it holds
        Files.writeString(dir.resolve("book.txt"), "category TOMS|Tom's Caf\\u00e9 A\\B\n");
        close();
        open(dir.resolve("book.txt").toString());
        assertEquals("new Option('Tom\\'s Caf\\u00e9 A\\\\B',0,false,false)|TOMS^!", m_applet.getCategoryList(0, true));
    }

    @Test
    void anUnknownCategorySelectsAll()
    {
        filter("LOCAL");
        m_applet.setCurrentWebCategory("NOSUCH");
        // An unknown key leaves ALL selected, even though LOCAL was chosen before it.
        assertTrue(m_applet.getCategoryList(0, true).contains(",true,true)|ALL^!"));
    }

    @Test
    void readsEveryDetailOfTheCurrentEntry()
    {
        m_applet.setCurrentEntryInfo("3");
        Webaddrutil a = m_applet;
        // With false, the display name comes back in single quotes ('Alice Able'); the global
        // entry test passes true and gets it bare. The server address field is empty for this
        // local entry.
        assertEquals("3|2|en|'Alice Able'|Alice Able|Alice Able|online||0|alice.example.com|2001|768|1|212|5551000|5551001|256"
                     + "|1|212|5551100|1|917|5551200|alice@example.com|false",
                     String.join("|", a.getCurrentEntry_UniqueId(), a.getCurrentEntry_Type(), a.getCurrentEntry_LanguageId(),
                                 a.getCurrentEntry_DisplayName(false), a.getCurrentEntry_Name(), a.getCurrentEntry_OriginalName(),
                                 a.getCurrentEntry_Presence(), a.getCurrentEntry_ServerAddress(), a.getCurrentEntry_LineNumber(),
                                 a.getCurrentEntry_IPAddress(), a.getCurrentEntry_IPExtension(), a.getCurrentEntry_IPSpeed(),
                                 a.getCurrentEntry_ISDNCountryCode(), a.getCurrentEntry_ISDNAreaCode(), a.getCurrentEntry_ISDNNumber(),
                                 a.getCurrentEntry_ISDNNumberB(), a.getCurrentEntry_ISDNSpeed(), a.getCurrentEntry_PhoneCountryCode(),
                                 a.getCurrentEntry_PhoneAreaCode(), a.getCurrentEntry_PhoneNumber(), a.getCurrentEntry_MobileCountryCode(),
                                 a.getCurrentEntry_MobileAreaCode(), a.getCurrentEntry_MobileNumber(), a.getCurrentEntry_EmailAddress(),
                                 String.valueOf(a.getCurrentEntry_IsMuiltipoint())));
        // getCategoryFromUniqueId gives the category key (FRIENDS), where getEntry_Category gave
        // the title (Friends).
        assertEquals("FRIENDS", a.getCategoryFromUniqueId("3"));
        assertEquals("de", a.getLanguageIdFromUniqueId("2"));
    }

    @Test
    void readsAGlobalDirectoryEntryWholeFromTheDevice()
    {
        String id = "4";
        Webaddrutil a = m_applet;
        // Type 3 here, against 2 for Alice. The server address and line number are filled in for
        // this entry. The device answers getFullEntry.cgi from the data file's "full" line when
        // there is one, and otherwise from the listed entry string.
        assertEquals("4|3|en|Gina Global|Gina Global|Gina Global|online|gds.example.com|7|gina.example.com||1920|44|20|5554000"
                     + "|5554001|384|44|20|5554100|44|77|5554200|gina@example.com|false",
                     String.join("|", a.getEntry_UniqueId(id), a.getEntry_Type(id), a.getEntry_LanguageId(id),
                                 a.getEntry_DisplayName(id, true), a.getEntry_Name(id), a.getEntry_OriginalName(id),
                                 a.getEntry_Presence(id), a.getEntry_ServerAddress(id), a.getEntry_LineNumber(id),
                                 a.getEntry_IPAddress(id), a.getEntry_IPExtension(id), a.getEntry_IPSpeed(id),
                                 a.getEntry_ISDNCountryCode(id), a.getEntry_ISDNAreaCode(id), a.getEntry_ISDNNumber(id),
                                 a.getEntry_ISDNNumberB(id), a.getEntry_ISDNSpeed(id), a.getEntry_PhoneCountryCode(id),
                                 a.getEntry_PhoneAreaCode(id), a.getEntry_PhoneNumber(id), a.getEntry_MobileCountryCode(id),
                                 a.getEntry_MobileAreaCode(id), a.getEntry_MobileNumber(id), a.getEntry_EmailAddress(id),
                                 String.valueOf(a.getEntry_IsMuiltipoint(id))));
    }

    @Test
    void anUnknownIdReadsAsEmpty()
    {
        assertEquals("", m_applet.getEntry_Name("99"));
        // Id 99 matches no entry. Text fields read as empty and the category reads as LOCAL, not
        // as an error.
        assertEquals("LOCAL", m_applet.getCategoryFromUniqueId("99"));
        m_applet.setCurrentEntryInfo("99");
        assertEquals("", m_applet.getCurrentEntry_IPAddress());
    }

    @Test
    void readsAMultisiteEntryAndItsSites()
    {
        assertTrue(m_applet.getEntry_IsMuiltipoint("1"));
        assertEquals("Weekly Sales", m_applet.getEntry_MeetingName("1"));
        assertEquals("768", m_applet.getEntry_MeetingSpeed("1"));
        // Sites are indexed from 0. In the Team entry, site 0 is Bob by ISDN and site 1 is Alice
        // by IP.
        assertEquals("Bob Baker", m_applet.getEntry_SiteName("1", 0));
        assertEquals("IP", m_applet.getEntry_CallType("1", 1));
        assertEquals("Alice Able", m_applet.getEntry_SiteDisplayName("1", 1, true));
        assertEquals("de", m_applet.getEntry_SiteLanguageId("1", 0));
        // Index 2 is past the two sites and reads as empty.
        assertEquals("", m_applet.getEntry_SiteName("1", 2));

        m_applet.setCurrentEntryInfo("1");
        assertEquals("Weekly Sales|768|Alice Able|ISDN|Bob Baker|en",
                     String.join("|", m_applet.getCurrentEntry_MeetingName(), m_applet.getCurrentEntry_MeetingSpeed(),
                                 m_applet.getCurrentEntry_SiteName(1), m_applet.getCurrentEntry_CallType(0),
                                 m_applet.getCurrentEntry_SiteDisplayName(0, false), m_applet.getCurrentEntry_SiteLanguageId(1)));
        // No site option list is expected here. The label list gives each site with its call type
        // in brackets, and keeps the site order (Bob, then Alice).
        assertEquals("", m_applet.getSelectedMultisiteOptionList());
        assertEquals("2~de~Bob Baker [ ISDN ]~Bob Baker [ ISDN ]^~3~en~Alice Able [ IP ]~Alice Able [ IP ]^~",
                     m_applet.getSelectedMultisiteLabelList());
    }

    @Test
    void givesThePreferredNumber()
    {
        m_applet.setCurrentEntryInfo("3");
        // The type " IP " matches even with its spaces and gives the IP address. "ISDN" gives the
        // ISDN number, and "VOICE" is expected empty for this entry.
        assertEquals("alice.example.com", m_applet.getEntry_PreferredNumber(0, "", " IP "));
        assertEquals("5551000", m_applet.getEntry_PreferredNumber(0, "", "ISDN"));
        assertEquals("", m_applet.getEntry_PreferredNumber(0, "", "VOICE"));
        // With index -1 the number comes from the string passed in, cut before '['. That keeps the
        // space, so "5552000 [ISDN]" gives "5552000 ". A null type is accepted.
        assertEquals("5552000 ", m_applet.getEntry_PreferredNumber(-1, "5552000 [ISDN]", ""));
        assertEquals("5552000", m_applet.getEntry_PreferredNumber(-1, "5552000", null));
    }

    @Test
    void convertsStringsForThePage()
    {
        assertEquals("a-b-c", Webaddrutil.replaceString("a.b.c", ".", "-"));
        // An empty search string is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Webaddrutil.replaceString("abc", "", "-"));
        assertEquals("O\\'Neil", m_applet.EscapeString("O'Neil"));
        assertEquals("Ren&#x00e9; \\n", m_applet.ConvertUnicodeToHtml("Ren\\u00e9 \\n"));
        assertEquals("Ren\u00e9 \\n", m_applet.getNativeString("Ren\\u00e9 \\n"));
        assertEquals("Ren\\u00e9 \\u0101\\u4e2d", m_applet.getAsciiString("Ren\u00e9 \u0101\u4e2d"));
    }

    @Test
    void addsASingleSiteAndAMultisiteEntry()
    {
        // An empty entry string gives an empty answer.
        assertEquals("", m_applet.getUpdatedList(1, ""));

        // Command 1 adds a single site entry. The leading "~" stands where the id goes: the device
        // assigns one more than the highest id it holds, 5, giving "6". Once added, the entry
        // becomes the current entry.
        assertEquals("6", m_applet.getUpdatedList(1, "~|Carol Cole|Carol Cole|~|carol.example.com|~|~|FRIENDS" + SINGLE_FIELDS));
        assertEquals("Carol Cole", m_applet.getCurrentEntry_Name());
        String carol = "6~en~Carol Cole~Carol Cole^~";
        // Carol is placed by name, between Bob and Gina.
        assertEquals(ALICE + BOB + carol + GINA + RENE + TEAM, m_applet.getAllDirectoryLabels());

        // Command 3 adds a multisite entry and gets the next id, 7. Its sites are listed after the
        // speed as name, id, call type, display name and language.
        assertEquals("7", m_applet.getUpdatedList(3, "~|Pair Call|Pair Call|~|~|~|~|SALES|true|2|en|Pairs|384|Carol Cole|6|IP|Carol Cole|en"));
        assertTrue(m_applet.getCurrentEntry_IsMuiltipoint());
        assertEquals(ALICE + BOB + carol + GINA + "7~en~Pair Call~Pair Call^~" + RENE + TEAM, m_applet.getAllDirectoryLabels());
        // Three original local entries plus Carol and the pair make 5.
        assertEquals(5, m_applet.getNumberLocalEntries());
    }

    @Test
    void editsAnEntry()
    {
        // Command 2 replaces entry 2 in place and keeps its id. The changed name moves nowhere in
        // the list here, because "Bob Brown" still sorts after Alice.
        assertEquals("2", m_applet.getUpdatedList(2, "2|Bob Brown|Bob Brown|~|brown.example.com|~|~|SALES" + SINGLE_FIELDS));
        assertEquals("brown.example.com", m_applet.getEntry_IPAddress("2"));
        assertEquals(ALICE + "2~en~Bob Brown~Bob Brown^~" + GINA + RENE + TEAM, m_applet.getAllDirectoryLabels());

        // Command 4 replaces the multisite entry 1 with a single site, Bob Brown.
        assertEquals("1", m_applet.getUpdatedList(4, "1|Team Meeting|Team Meeting|~|~|~|~|SALES|true|2|en|Monthly|512|Bob Brown|2|IP|Bob Brown|en"));
        assertEquals("Monthly", m_applet.getEntry_MeetingName("1"));
        assertEquals("Bob Brown", m_applet.getCurrentEntry_SiteName(0));
    }

    @Test
    void deletesAnEntryTheDeviceHolds()
    {
        // Command 5 deletes by unique id.
        m_applet.getUpdatedList(5, "2");
        assertEquals(ALICE + GINA + RENE + TEAM, m_applet.getAllDirectoryLabels());
        assertEquals(2, m_applet.getNumberLocalEntries());

        // Deleting an id that the device does not hold leaves the list and the local count
        // unchanged.
        m_applet.getUpdatedList(5, "99");
        assertEquals(ALICE + GINA + RENE + TEAM, m_applet.getAllDirectoryLabels());
        assertEquals(2, m_applet.getNumberLocalEntries());
    }

    @Test
    void deletesACategorysEntriesAndShowsAllAgain()
    {
        filter("LOCAL");
        // Command 6 deletes the entries of the category SALES, which takes Bob and Team Meeting.
        // The list that follows shows every category again, including the global Gina and Rene,
        // even though LOCAL was the filter.
        m_applet.getUpdatedList(6, "SALES");
        assertEquals(ALICE + GINA + RENE, m_applet.getAllDirectoryLabels());
    }

    @Test
    void asksTheDeviceForTheMaximumMeetingSpeed()
    {
        // The device divides its bandwidth setting by the number of IP sites. Both answers agree
        // with a single setting, since 960 × 2 = 480 × 4 = 1920.
        assertEquals("960", m_applet.getMaxMeetingSpeed(3, 2));
        assertEquals("480", m_applet.getMaxMeetingSpeed(4, 4));
    }

    @Test
    void checksTheCMAServerAndPN()
    {
        // The device answers "CMA True" only when the address asked for equals its cma setting.
        // The applet returns just the word.
        assertEquals("True", m_applet.checkCMAServer("127.0.0.1"));
        assertEquals("False", m_applet.checkCMAServer("127.0.0.2"));
        assertEquals("True", m_applet.checkPN());
    }
}
