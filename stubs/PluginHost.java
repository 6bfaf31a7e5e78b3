/*
 * STAND-IN for the browser's Java Plug-in and the page's JavaScript, not part
 * of the applet. It creates Webaddrutil with an AppletStub whose code base is
 * its first argument (a URL on this machine) and whose parameters are its
 * other arguments (LOG=true), calls init() and start(), then for each line
 * typed on standard input, "method arg arg...", calls that public method and
 * prints what it returns; at the end of input it calls stop() and destroy().
 *
 *     java -Djava.awt.headless=false -cp target/classes stubs/PluginHost.java http://127.0.0.1:8080/ LOG=true
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import rallavex.webaddrutil.Webaddrutil;

public class PluginHost implements AppletStub {

    private URL m_codeBase = null;
    private Hashtable m_params = new Hashtable();

    /**
     * Creates, initializes and starts the applet, as the Plug-in does.
     */
    public static Webaddrutil open(String codeBase, String[] params) throws Exception
    {
        PluginHost host = new PluginHost();
        host.m_codeBase = new URL(codeBase);

        for (int k = 0; k < params.length; k++) {
            int index = params[k].indexOf('=');
            host.m_params.put(params[k].substring(0, index), params[k].substring(index + 1));
        }

        Webaddrutil applet = new Webaddrutil();
        applet.setStub(host);
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception
    {
        String[] params = new String[args.length - 1];
        System.arraycopy(args, 1, params, 0, params.length);
        Webaddrutil applet = open(args[0], params);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;

        while ((line = in.readLine()) != null) {
            try {
                if (line.trim().length() > 0) {
                    call(applet, line);
                }
            }
            catch (java.lang.reflect.InvocationTargetException e) {
                System.out.println("PluginHost: " + e.getCause());
            }
        }

        applet.stop();
        applet.destroy();
    }

    /**
     * Calls the public method that the line names with the line's arguments
     * (int, boolean or String; the last one takes the rest of the line) and
     * prints what it returns.
     */
    private static void call(Webaddrutil applet, String line) throws Exception
    {
        int index = line.indexOf(' ');
        String name = index < 0 ? line : line.substring(0, index);
        String rest = index < 0 ? "" : line.substring(index + 1);
        Method[] methods = Webaddrutil.class.getMethods();

        // try the forms of the method with the most parameters first
        for (int n = 4; n >= 0; n--) {
            String[] words = rest.split("\\s+", n);

            for (int k = 0; k < methods.length; k++) {
                Class[] types = methods[k].getParameterTypes();

                if (!methods[k].getName().equals(name) || types.length != n || (n > 0 && words.length != n)
                        || (n == 0 && rest.trim().length() > 0)) {
                    continue;
                }

                Object[] values = new Object[n];

                try {
                    for (int i = 0; i < n; i++) {
                        values[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i])
                                  : types[i] == boolean.class ? (Object) Boolean.valueOf(words[i]) : words[i];
                    }
                }
                catch (NumberFormatException e) {
                    continue;
                }

                Object result = methods[k].invoke(applet, values);

                if (methods[k].getReturnType() != void.class) {
                    System.out.println(result);
                }
                return;
            }
        }

        System.out.println("PluginHost: no public method " + line);
    }

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return m_codeBase;
    }

    public URL getCodeBase()
    {
        return m_codeBase;
    }

    public String getParameter(String name)
    {
        return (String) m_params.get(name);
    }

    public AppletContext getAppletContext()
    {
        return null;
    }

    public void appletResize(int width, int height)
    {
    }
}
