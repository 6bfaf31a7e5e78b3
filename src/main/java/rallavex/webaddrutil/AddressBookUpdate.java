package rallavex.webaddrutil;

/**
 * The applet's "address book updater": reloads the address book from the
 * device, then again every WAIT_TIME. Webaddrutil.refreshAddressBook()
 * interrupts the wait, and the address book is reloaded at once.
 */
public class AddressBookUpdate implements Runnable {

    private Webaddrutil m_applet = null;

    public AddressBookUpdate(Webaddrutil applet)
    {
        m_applet = applet;
    }

    public void run()
    {
        while (true) {
            m_applet.refreshData();

            try {
                Thread.sleep(Webaddrutil.WAIT_TIME);
            }
            catch (InterruptedException e) {
                m_applet.log("AddressBookUpdate: refresh asked for");
            }
        }
    }
}
