/*
 * Lays out the client tab: a server endpoint field, a row for service name and action with a
 * submit button, and a read-only log area. When clicked, the submit button trims the three fields
 * and checks them in order. It shows an error dialog for the first empty field and stops there; if
 * none is empty, it passes all three to the owning frame's getAuthorization. getTextAreaLog
 * exposes the log area so the frame can attach its logging handler. Default field values are
 * filled in after the layout is built.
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
class MainPanelClient extends JPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Titled group holding the endpoint label and text field side by side.
   */
  private Box boxServerWS            = Box.createHorizontalBox();
  private JLabel labelServerWS       = new JLabel("Endpoint address: ");
  private JTextField textFieldServerWS = new JTextField();
  
  /**
   * Titled group stacking the name/action row above the centred button row.
   */
  private Box boxAuthRequest = Box.createVerticalBox();
  private Box boxServiceNameAction  = Box.createHorizontalBox();
  private JLabel labelServiceName   = new JLabel("Service Name: ");
  private JTextField textFieldServiceName = new JTextField();
  private JLabel labelServiceAction   = new JLabel("Service Action: ");
  private JTextField textFieldServiceAction = new JTextField();
  
  private Box boxButtonRequest = Box.createHorizontalBox();
  private JButton buttonRequest = new JButton("Submit Authorization Request");
    
  private Box boxLog = Box.createVerticalBox();
  private JTextArea textAreaLog = new JTextArea();
  private JScrollPane scrollPaneLog = new JScrollPane(textAreaLog);
  
  /**
   * Owning frame, used as the parent of error dialogs and as the target of requests.
   */
  private MainFrameClient mainFrame = null;

  public MainPanelClient(MainFrameClient mainFrame)
  {
    this.mainFrame = mainFrame;
    // The default texts follow init inside the same try, so they are only set if init succeeds; a
    // failure is printed to standard error.
    try
    {
      init();
       // Same default address the server panel starts with, so both programs match when run on one
       // machine unchanged.
       textFieldServerWS.setText("http://localhost:9090/iAccessLiteServer/IAccessServerWSService");
      textFieldServiceName.setText("updateEntity");
      textFieldServiceAction.setText("invoke");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void init() throws Exception
  {
    boxServerWS.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("iAccess Server Web Service"),
            BorderFactory.createEmptyBorder(0, 10, 5, 10)));
    // A maximum height of 40 px lets the box widen freely but keeps the vertical BoxLayout from
    // giving it spare height.
    boxServerWS.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
    boxServerWS.add(labelServerWS);
    boxServerWS.add(textFieldServerWS);
    
    boxAuthRequest.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Authorization Request"),
            BorderFactory.createEmptyBorder(0, 10, 5, 10)));
    // The same 40 px cap applies to this group, although it holds two rows and a 7 px strut.
    boxAuthRequest.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
    boxAuthRequest.add(boxServiceNameAction);
    boxAuthRequest.add(Box.createVerticalStrut(7));
    boxAuthRequest.add(boxButtonRequest);
    boxServiceNameAction.add(labelServiceName);
    boxServiceNameAction.add(textFieldServiceName);
    boxServiceNameAction.add(Box.createHorizontalStrut(15));
    boxServiceNameAction.add(labelServiceAction);
    boxServiceNameAction.add(textFieldServiceAction);
    buttonRequest.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Gets Server EndPointAddress
        String serverURL     = textFieldServerWS.getText().trim();
        // get Service Name and Service Action
        String serviceName   = textFieldServiceName.getText().trim();
        // All three values are trimmed, so a field holding only spaces counts as empty in the
        // checks below.
        String serviceAction = textFieldServiceAction.getText().trim();
 
        // Checks the remaining data
        if (   serverURL.equals(""))
        {
          // Checks run endpoint, then name, then action; only the first empty field is reported,
          // and no request is sent.
          JOptionPane.showMessageDialog(mainFrame, "You must specify the Server's Endpoint Address",
                  "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
        
        if (   serviceName.equals(""))
        {
          JOptionPane.showMessageDialog(mainFrame, "You must specify the Service Name",
                  "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (   serviceAction.equals(""))
        {
          JOptionPane.showMessageDialog(mainFrame, "You must specify the Service Action",
                  "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
        
       
        // sends request to local server
        mainFrame.getAuthorization(serverURL,serviceName, serviceAction);
      }
    });
    // Glue on both sides of the button centres it in the row.
    boxButtonRequest.add(Box.createHorizontalGlue());
    boxButtonRequest.add(buttonRequest);
    boxButtonRequest.add(Box.createHorizontalGlue());
    
    // Read-only: text arrives only through the logging handler the frame attaches.
    textAreaLog.setEditable(false);
    textAreaLog.setFont(new Font("Dialog", Font.PLAIN, 12));
    // Log text is drawn in blue (RGB 0, 51, 204).
    textAreaLog.setForeground(new Color(0x0033CC));
    scrollPaneLog.setAutoscrolls(true);
    
    boxLog.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("iAccess Monitor"),
            BorderFactory.createEmptyBorder(5, 10, 10, 10)));
    
    boxLog.add(scrollPaneLog);
    
    // Stacks the three groups top to bottom with 10 px gaps and a 15 px margin all round.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    add(boxServerWS);
    add(Box.createVerticalStrut(10));
    add(boxAuthRequest);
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
