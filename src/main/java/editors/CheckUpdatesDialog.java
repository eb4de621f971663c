/*
 * Asks the user how updates should be handled and lets them check for an update now. The
 * constructor builds a modal dialog and then shows it, so it returns only after OK hides it or
 * Cancel, Escape or the close button disposes it; getResult then gives the chosen code. Only OK
 * changes the result, so any other way out leaves the value passed in, which is -1 with the
 * two-argument constructor. The check and the installation themselves are done by the
 * UpdatableApplication.
 */
package editors;

import common.UpdatableApplication;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class CheckUpdatesDialog extends JDialog
{
  /**
   * Result codes returned by getResult and accepted as the default choice.
   */
  public static final int UPDATE_NEVERCHECK = 0;
  public static final int UPDATE_AUTOCHECK = 1;
  public static final int UPDATE_AUTOINSTALL = 2;

  private final JRadioButton autoInstall = new JRadioButton(TextProvider.get("UpdateAuto"));
  private final JRadioButton autoCheck = new JRadioButton(TextProvider.get("UpdateManual"));
  private final JRadioButton neverCheck = new JRadioButton(TextProvider.get("UpdateNever"));
  private final JLabel updateStatus = new JLabel(TextProvider.get("UpdateStatus") + ": " + TextProvider.get("Unknown"));
  private final JButton checkForUpdates = new JButton(TextProvider.get("UpdateCheck"));
  private final JButton updateNow = new JButton(TextProvider.get("UpdateNow"));
  private final JPanel northNorth = new JPanel();
  /**
   * Starts as the caller's default and is overwritten only by OK.
   */
  private int result;

  public CheckUpdatesDialog(final UpdatableApplication appTitle, final JFrame parent)
  {
    // -1 matches no code, so automatic install is preselected, while getResult still returns -1
    // unless OK is pressed.
    this(appTitle, parent, -1);
  }

  public CheckUpdatesDialog(final UpdatableApplication updatableApplication, final JFrame parent,
      final int defaultValue)
  {
    // Modal, so setVisible(true) at the end blocks until the dialog closes.
    super(parent, updatableApplication.getApplicationTitle() + " - " + TextProvider.get("UpdateBehaviour"), true);
    final JPanel topPnl = new JPanel(new BorderLayout());
    topPnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(topPnl, BorderLayout.NORTH);
    topPnl.add(northNorth, BorderLayout.NORTH);
    northNorth.add(checkForUpdates);
    northNorth.add(updateNow);
    // Hidden until a check finds an update; the check button is then hidden in its place.
    updateNow.setVisible(false);
    topPnl.add(updateStatus, BorderLayout.CENTER);

    checkForUpdates.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Any exception from the check is shown in the status label instead of leaving the event
        // handler.
        try
        {
          if (updatableApplication.isUpdateAvailable())
          {
            updateStatus.setText("Update Status: An update is available");
            checkForUpdates.setVisible(false);
            updateNow.setVisible(true);
          }
          else
          {
            updateStatus.setText(TextProvider.get("UpdateStatus") + ": " + updatableApplication.getApplicationTitle()
                + " " + TextProvider.get("UpdateUpToDate") + ".");
          }
        }
        catch (final Exception exc)
        {
          updateStatus.setText(TextProvider.get("UpdateCouldntCheck") + ":\n" + exc.getMessage());
        }
        // Repacks because the status text and the visible buttons may have changed size.
        pack();
      }
    });

    updateNow.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        updatableApplication.checkUpdates(true, false);
      }
    });

    final JButton okButton = new JButton(TextProvider.get("ButtonOK"));
    final JButton cancelButton = new JButton(new AbstractAction(TextProvider.get("ButtonCancel"))
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        dispose();
      }
    });

    // Escape runs the Cancel button's action, which disposes the dialog and leaves the result
    // unchanged.
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
    getRootPane().getActionMap().put("Cancel", cancelButton.getAction());

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    final JPanel middlePnl = new JPanel(new GridLayout(3, 1));
    middlePnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    final ButtonGroup updateSettings = new ButtonGroup();
    updateSettings.add(autoInstall);
    updateSettings.add(autoCheck);
    updateSettings.add(neverCheck);
    middlePnl.add(autoInstall);
    middlePnl.add(autoCheck);
    middlePnl.add(neverCheck);
    add(middlePnl, BorderLayout.CENTER);

    final JPanel btnPanel = new JPanel();
    btnPanel.add(okButton);
    btnPanel.add(cancelButton);
    add(btnPanel, BorderLayout.SOUTH);

    okButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Anything but the first two selections maps to UPDATE_NEVERCHECK, so OK stores exactly
        // one of the three codes.
        if (autoInstall.isSelected())
        {
          result = UPDATE_AUTOINSTALL;
        }
        else if (autoCheck.isSelected())
        {
          result = UPDATE_AUTOCHECK;
        }
        else
        {
          result = UPDATE_NEVERCHECK;
        }
        // Hiding ends the modal wait, so the constructor returns and the caller can read
        // getResult.
        setVisible(false);
      }
    });

    getRootPane().setDefaultButton(okButton);

    // Set before the radio buttons, so Cancel returns the default even when an unknown default
    // preselects automatic install.
    result = defaultValue;
    autoInstall.setSelected(false);
    autoCheck.setSelected(false);
    neverCheck.setSelected(false);

    // Any value other than the three codes falls to automatic install.
    switch (defaultValue)
    {
      case UPDATE_NEVERCHECK:
        neverCheck.setSelected(true);
        break;

      case UPDATE_AUTOCHECK:
        autoCheck.setSelected(true);
        break;

      case UPDATE_AUTOINSTALL:
        autoInstall.setSelected(true);
        break;

      default:
        autoInstall.setSelected(true);
        break;
    }

    pack();
    setLocationRelativeTo(parent);
    setVisible(true);
  }

  public int getResult()
  {
    return result;
  }
}
