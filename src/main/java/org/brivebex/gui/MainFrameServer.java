/*
 * Builds the server window, whose single tab holds a MainPanelServer, and hosts the web service
 * that panel controls. The panel's start/stop button calls isPublished to choose between stop and
 * publish. publish creates one IAccessServerWS on first use, wraps it in a new JAX-WS Endpoint and
 * publishes it at the given address; stop halts the current endpoint. The endpoint field is the
 * state that isPublished reads, and the same server object is reused across restarts. Log output
 * reaches the panel's log area once main has called initLogger.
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
import javax.xml.ws.Endpoint;

import org.brivebex.accesscontrollayer.IAccessManager;
import org.brivebex.accesscontrollayer.IAccessServer;
import org.brivebex.utils.IAccessLogFormatter;
import org.brivebex.wslayer.IAccessServerWS;

/** 
 * Main Frame Server.
 * 
 */
public class MainFrameServer extends JFrame
{

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(MainFrameServer.class.getName());
  
  
  private JTabbedPane tabbedPane   = new JTabbedPane(); 
  /**
   * Created during field initialisation, before the constructor has stored iAccessManager; the
   * panel only keeps the frame reference for its button.
   */
  private MainPanelServer mainPanel  = new MainPanelServer(this);
  
  private IAccessManager iAccessManager = null;
  /**
   * Created once and then wrapped by each new endpoint that publish creates.
   */
  private IAccessServer iAccessServer = null;
  /**
   * Replaced on each publish; after stop the object remains but isPublished reports false.
   */
  private Endpoint endpoint = null;
  
  public MainFrameServer (IAccessManager iAccessManager)
  {
    super("iAccess Server");
    this.iAccessManager   = iAccessManager;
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
    if (   (mainPanel  != null)
           && (mainPanel.getTextAreaLog() != null))
    {
      TextAreaHandler handler = new TextAreaHandler(mainPanel.getTextAreaLog());
      handler.setFormatter(new IAccessLogFormatter());
      // Attached to the root logger, so records from this class's logger also reach the panel's
      // text area; each call adds one more handler.
      Logger.getLogger("").addHandler(handler);
    }
  }

  /** Starts iAccess Web Service */
  public void publish(String localEndpointAddress) 
  {
    logger.info("Starting IAccess Web Service ....");
    
    // creates IAccess Server
    if (iAccessServer == null)
    {
      try
      {
        iAccessServer = new IAccessServerWS(iAccessManager);
      }
      catch (Exception ex)
      {
        logger.log(Level.SEVERE, null, ex);
        // On failure no endpoint is created, so isPublished keeps its previous result.
        return;
      }
    }
    // Endpoint.create only builds the endpoint; publish then binds it to the address, and an
    // exception from publish is not caught here and reaches the caller.
    endpoint = Endpoint.create(iAccessServer);
    endpoint.publish(localEndpointAddress);
    logger.info("IAccess Web Service is open for business at " + localEndpointAddress + " !!");
  }

  /** Check if the Server is published */
  public boolean isPublished () 
  {
    // False before the first publish and after stop, true only while the current endpoint reports
    // itself published.
    return (   (endpoint != null) 
               && endpoint.isPublished ());
  }
  
  
  /** stops iAccess Web Service */
  public void stop() 
  {
    // Does nothing before the first publish; the stopped endpoint stays referenced.
    if (endpoint != null)
    {
      endpoint.stop();
      logger.info("IAccess Web Service stopped");
    }
  }

  /** Starts the server program for the root folder given as first argument. */
  public static void main(String[] args) throws Exception
  {
    // Without arguments the no-argument IAccessManager constructor is used.
    IAccessManager iAccessManager = (args.length > 0) ? new IAccessManager(args[0]) : new IAccessManager();
    new MainFrameServer(iAccessManager).initLogger();
  }
}
