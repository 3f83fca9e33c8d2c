/*
 * Builds the client window, whose single "Principal" tab holds a MainPanelClient, and sends
 * authorization requests for that panel. main makes an IAccessManager from an optional first
 * argument, shows the frame and routes root-logger output into the panel's log area. The panel's
 * submit button calls getAuthorization. That method creates one IAccessClientWS on first use and
 * keeps it for later requests, connects it to the given endpoint and sends the service name and
 * action as a quoted pair. Failures are logged at SEVERE, so they appear in the log area once
 * initLogger has run.
 */
package org.brivebex.gui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.brivebex.accesscontrollayer.IAccessClient;
import org.brivebex.accesscontrollayer.IAccessManager;
import org.brivebex.utils.IAccessLogFormatter;
import org.brivebex.wslayer.IAccessClientWS;

/** 
 * Main Frame Client.
 * 
 */
public class MainFrameClient extends JFrame
{

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(MainFrameClient.class.getName());
  
  
  private JTabbedPane tabbedPane   = new JTabbedPane(); 
  /**
   * Field initialisers run before the constructor body, so the panel is given this frame while
   * iAccessManager is still null; the panel only keeps the reference for later clicks.
   */
  private MainPanelClient mainPanel  = new MainPanelClient(this);
  
  private IAccessManager iAccessManager = null;
  /**
   * Created on the first request and reused afterwards; if creation fails it stays null, so the
   * next request tries again.
   */
  private IAccessClient iAccessClient = null;

  
  public MainFrameClient(IAccessManager iAccessManager)
  {
    super("iAccess Client");
    this.iAccessManager = iAccessManager;
    try
    { 
      init();
    }
    catch (Exception ex)
    {
      // If init throws, the frame is never sized or shown, and the exception is dropped.
      return;
    }
    setSize(800,600);
    // A null argument centres the window on the screen.
    setLocationRelativeTo(null);
    setVisible(true);
  }

  
  /** Methods creates components. */
  private void init() throws Exception
  {
    
    // Closing this window ends the whole program.
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    // Tabs
    tabbedPane.add("Principal", mainPanel);
    // Empty margin of 10 px top and bottom and 20 px left and right around the tabs.
    tabbedPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

    //Content Pane
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(tabbedPane);
    panel.add(Box.createVerticalStrut(15));

    setContentPane(panel);
  }
  
  
  /**
   * Initialize logger with the calling Main Panel JTextArea log
   */
  public void initLogger () 
  {
    // The handler goes on the root logger, so every logger that passes records up to the root,
    // including this class's, writes into the panel's text area; each call adds one more handler.
    if (   (mainPanel  != null)
           && (mainPanel.getTextAreaLog() != null))
    {
      TextAreaHandler handler = new TextAreaHandler(mainPanel.getTextAreaLog());
      handler.setFormatter(new IAccessLogFormatter());
      Logger.getLogger("").addHandler(handler);
    }
  }

  
  /**
   * Get Authorization request.
   * 
   * @param  serverLocalEndPointAddress  local endpoint address of the IAccess server
   * @param serviceName                  Service Name
   * @param serviceAction Service  Action
   */
  void getAuthorization (String serverLocalEndPointAddress, String serviceName, String serviceAction)
  {
    // uses IAccess default client
    if (iAccessClient == null)
    {
      try
      {
        // On failure nothing is connected and the request is abandoned after logging.
        iAccessClient = new IAccessClientWS (iAccessManager);
      }
      catch (Exception ex)
      {
        logger.log(Level.SEVERE, null, ex);
        return;
      }
    }
    try
    {
      // connect runs on every request, even with a reused client, so the address may change
      // between requests.
      iAccessClient.connect(serverLocalEndPointAddress);
      // For name updateEntity and action invoke this builds the text "updateEntity","invoke", with
      // the double quotes included.
      String iAccessInstance = "\"" + serviceName + "\",\"" + serviceAction + "\"";
      iAccessClient.getAuthorization(iAccessInstance);
    }
    catch (Exception ex)
    {
      // Connect and request failures go only to the log, not to a dialog.
      logger.log(Level.SEVERE, null, ex);
    }
  }

  /** Starts the client program for the root folder given as first argument. */
  public static void main(String[] args) throws Exception
  {
    // Without arguments the no-argument IAccessManager constructor is used.
    IAccessManager iAccessManager = (args.length > 0) ? new IAccessManager(args[0]) : new IAccessManager();
    // initLogger runs after the constructor has already shown the frame, so records logged before
    // this call do not reach the text area.
    new MainFrameClient(iAccessManager).initLogger();
  }
}
