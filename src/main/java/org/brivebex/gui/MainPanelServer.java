/*
 * Lays out the server tab: an endpoint field and a start/stop button in one titled group, above a
 * read-only log area. The button toggles the service through the owning frame. It asks isPublished
 * and then either stops the service or publishes it at the trimmed address. Before publishing it
 * rejects a blank address with an error dialog. After either action it relabels itself to match.
 * getTextAreaLog hands the log area to the frame so its logging handler can write into it.
 */
package org.brivebex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Main Panel.
 * 
 */
class MainPanelServer extends JPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Vertical titled group holding the endpoint row above the button row.
   */
  private Box boxServerWS            = Box.createVerticalBox();
  private Box boxEndpoint = Box.createHorizontalBox();
  private JLabel labelEndpoint       = new JLabel("Endpoint address: ");
  private JTextField textFieldEndpoint = new JTextField();
  
  private Box boxButtonRequest = Box.createHorizontalBox();
  private JButton buttonStartStop   = new JButton("Start Service");
    
  private Box boxLog = Box.createVerticalBox();
  private JTextArea textAreaLog = new JTextArea();
  private JScrollPane scrollPaneLog = new JScrollPane(textAreaLog);
  
  /**
   * Owning frame, used as dialog parent and for publish, stop and isPublished.
   */
  private MainFrameServer  mainFrame    = null;


  /**
   * Constructor
   */
  public MainPanelServer(MainFrameServer mainFrame)
  {
    this.mainFrame = mainFrame;
    // The default address is set only if init succeeds; a failure is printed to standard error.
    try
    {
      init();
      // Same default address the client panel uses for its requests.
      textFieldEndpoint.setText("http://localhost:9090/iAccessLiteServer/IAccessServerWSService");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  /**
   * Initialization
   * 
   * @throws Exception 
   */
  private void init() throws Exception
  {
    boxServerWS.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("iAccess Server Web Service"),
            BorderFactory.createEmptyBorder(0, 10, 5, 10)));
    boxServerWS.add(boxEndpoint);
    boxServerWS.add(boxButtonRequest);
    // Only the endpoint row is capped at 40 px height, so the vertical layout gives it no spare
    // height.
    boxEndpoint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

    boxEndpoint.add(labelEndpoint);
    boxEndpoint.add(textFieldEndpoint);
    
    boxButtonRequest.add(Box.createHorizontalGlue());
    boxButtonRequest.add(buttonStartStop);
    boxButtonRequest.add(Box.createHorizontalGlue());
    buttonStartStop.addActionListener(new ActionListener()
    {
      // The choice comes from the frame's isPublished, not from the button label; the label
      // changes only after stop or publish returns, and not at all on a blank address or if
      // publish throws.
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Checks if Server is already running
        if (mainFrame.isPublished())
        {
          // stops the Web Service
          mainFrame.stop();
          // update button
          buttonStartStop.setText("Start Service");
        }
        else
        {
          // Trimmed, so an address of only spaces is treated as blank.
          String serverEndpointAddress = textFieldEndpoint.getText().trim();
          if (serverEndpointAddress.equals(""))
          {
            JOptionPane.showMessageDialog(mainFrame, "You must specify the Server's Endpoint Address",
                    "Error", JOptionPane.ERROR_MESSAGE);
            // Returns without calling the frame or changing the label.
            return;
          }
          // starts the Web Service
          mainFrame.publish(serverEndpointAddress);
          // update button
          buttonStartStop.setText("Stop Service");
        }
      }
    });

    
    textAreaLog.setEditable(false);
    textAreaLog.setFont(new Font("Dialog", Font.PLAIN, 12));
    textAreaLog.setForeground(new Color(0x0033CC));
    // The log scrolls inside this pane instead of growing the panel.
    scrollPaneLog.setAutoscrolls(true);
    
    boxLog.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("iAccess Monitor"),
            BorderFactory.createEmptyBorder(5, 10, 10, 10)));
    
    boxLog.add(scrollPaneLog);
    
    // Stacks the server group and the log group with 10 px gaps and a 15 px margin all round.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    add(boxServerWS);
    add(Box.createVerticalStrut(10));
    add(boxLog);
    add(Box.createVerticalStrut(10));
  }

  /**
   * Getter
   * 
   * @return the current String Log JTextArea
   */
  public JTextArea getTextAreaLog()
  {
    // Returns the same instance every time; the frame's initLogger attaches its handler to it.
    return textAreaLog;
  }
  
  
}
