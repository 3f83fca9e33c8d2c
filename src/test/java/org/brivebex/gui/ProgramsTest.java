/*
 * Starts the server and client programs through their main methods, with the data root as
 * argument. Each window is found by its title, and its fields and buttons are reached by walking
 * the component tree. The tests click on the event thread and read results from the log monitor or
 * from the option pane a click opens. The server test toggles publication at the default endpoint
 * and checks it with a WSDL fetch, and the client test submits requests to the test server.
 */
package org.brivebex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.brivebex.TestRoots;
import org.junit.Test;

/** Both programs started by their main, as README starts them, and used through their windows. */
public class ProgramsTest {

    /**
     * Both windows start with this address filled in, and the server test publishes there, so the
     * port must be free while it runs.
     */
    private static final String DEFAULT_ENDPOINT = "http://localhost:9090/iAccessLiteServer/IAccessServerWSService";

    private static Frame frame(String title) {
        for (Frame frame : Frame.getFrames()) {
            // Frame.getFrames also returns frames already disposed, so requiring isDisplayable
            // keeps a window closed by an earlier test from matching by title alone.
            if (frame.getTitle().equals(title) && frame.isDisplayable()) {
                return frame;
            }
        }
        throw new AssertionError("No window " + title);
    }

    /**
     * The search is depth first in the containers' own order, so get(0) and the field indexes used
     * by the tests follow the order in which the windows add their components.
     */
    private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                find((Container) component, type, found);
            }
        }
        return found;
    }

    private static <T> List<T> find(Frame frame, Class<T> type) {
        return find(frame, type, new ArrayList<T>());
    }

    /** The text of the window's log monitor, once the records on their way have reached it */
    private static String log(Frame frame) throws Exception {
        // An empty task run with invokeAndWait returns only after every task queued before it on
        // the event thread, such as appending a log record, has run.
        SwingUtilities.invokeAndWait(() -> { });
        return find(frame, JTextArea.class).get(0).getText();
    }

    /** Presses the button and gives the message of the dialog it opens */
    private static String dialog(JButton button) throws Exception {
        // invokeLater is used because a modal dialog keeps the click from returning until it
        // closes, so waiting for the click would hang.
        SwingUtilities.invokeLater(button::doClick);
        // The dialog is polled for up to 100 rounds of 100 ms, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = find((Container) ((JDialog) window).getContentPane(), JOptionPane.class,
                            new ArrayList<JOptionPane>()).get(0);
                    // Disposing the dialog lets the blocked click return and leaves no showing
                    // dialog for the next call to find.
                    window.dispose();
                    return pane.getMessage().toString();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog");
    }

    private static boolean served(String endpoint) {
        try {
            // The endpoint counts as served when its WSDL can be opened, and any IOException
            // counts as not served.
            new URL(endpoint + "?wsdl").openStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void theServerWindowPublishesAndStopsTheService() throws Exception {
        MainFrameServer.main(new String[] {"server"});
        Frame frame = frame("iAccess Server");
        // A record on an arbitrary logger reaches the monitor with its level and logger name, so
        // the monitor listens beyond the program's own loggers.
        Logger.getLogger("any.logger").info("a record for the monitor");
        assertTrue(log(frame).contains("INFO any.logger: a record for the monitor"));
        JTextField endpoint = find(frame, JTextField.class).get(0);
        JButton button = find(frame, JButton.class).get(0);
        assertEquals(DEFAULT_ENDPOINT, endpoint.getText());

        // Each click toggles publication and relabels the button, and invokeAndWait lets the
        // checks run only after the click has finished.
        SwingUtilities.invokeAndWait(button::doClick);
        assertTrue(served(DEFAULT_ENDPOINT));
        assertEquals("Stop Service", button.getText());
        SwingUtilities.invokeAndWait(button::doClick);
        assertFalse(served(DEFAULT_ENDPOINT));
        assertEquals("Start Service", button.getText());

        // A single space is rejected like an empty address.
        endpoint.setText(" ");
        assertEquals("You must specify the Server's Endpoint Address", dialog(button));
        frame.dispose();
    }

    @Test
    public void theClientWindowAsksForAuthorization() throws Exception {
        String server = TestRoots.server();
        MainFrameClient.main(new String[] {"client"});
        Frame frame = frame("iAccess Client");
        List<JTextField> fields = find(frame, JTextField.class);
        JButton submit = find(frame, JButton.class).get(0);
        assertEquals(DEFAULT_ENDPOINT, fields.get(0).getText());
        assertEquals("updateEntity", fields.get(1).getText());
        assertEquals("invoke", fields.get(2).getText());

        fields.get(0).setText(server);
        SwingUtilities.invokeAndWait(submit::doClick);
        assertTrue(log(frame).contains("--> Result: Service granted"));
        fields.get(1).setText("deleteEntity");
        SwingUtilities.invokeAndWait(submit::doClick);
        String log = log(frame);
        // Only the log after the last mention of deleteEntity is searched, so the earlier grant
        // cannot satisfy the check.
        assertTrue(log.substring(log.lastIndexOf("deleteEntity")).contains("--> Result: Denied"));

        String[] messages = {"You must specify the Server's Endpoint Address", "You must specify the Service Name",
                "You must specify the Service Action"};
        // The fields are emptied from last to first, so each time the newly emptied field is the
        // first empty one in the order endpoint, name, action, and its message is the one shown.
        for (int i = 2; i >= 0; i--) {
            fields.get(i).setText("");
            assertEquals(messages[i], dialog(submit));
        }
        frame.dispose();
    }
}
