/*
 * Dialog for editing a janken match: for each of four opponents it shows the opponent's sprite, a
 * grid of decision panels and a combo box choosing a message. Edits go to local copies of the
 * decisions until OK writes decisions and messages back in one transaction. One instance lives in
 * a static field; open either builds it or reloads it for the given match, and close, destroy and
 * saveState act on that same instance. Change listeners on the match and the text data keep the
 * shown decisions and message names in step with outside edits, while arrow keys and the mouse
 * wheel move the selection and cycle the selected decision.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.Properties;
import common.ScreenUtilities;

import data.JankenMatch;
import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import panels.EntityPanel;

import transactions.TransactionManager;

public class JankenMatchEditor extends JDialog {
    /**
     * Shared instance, created by open and cleared by destroy.
     */
    private static JankenMatchEditor editor;
    
    /**
     * Decision panels in flat order opponent * decisionsPerOpponent + decisionIndex; 128 slots fit
     * four opponents of 32 decisions each, the layout that the / 32 and & 31 arithmetic below
     * relies on.
     */
    private final EntityPanel[] entityPanels = new EntityPanel[128];
    private final EntityPanel[] opponentEntityPanels = new EntityPanel[4];
    /**
     * Flat index into entityPanels of the decision that the arrow keys and the wheel edit; exactly
     * one panel is highlighted at a time.
     */
    private int selectedDecision;
    /**
     * Working copies of each opponent's decisions, replaced when the match reports a change or
     * open reloads it, and written back only by OK.
     */
    private final int[][] decisions = new int[4][];
    private final JComboBox<?>[] messageSelection = new JComboBox[4];
    private JankenMatch jankenMatch;
    private TextData textData;
    private Vector<TextData.TextHandle> textHandles;
    
    /**
     * When the text data changes, the selected handle of each box refreshes its name and the box
     * repaints, so renamed messages show without reopening.
     */
    private final ChangeListener textDataChangeListener = new ChangeListener() {
        public void changeOccurred(Change change)
        {
            for (int i = 0; i < messageSelection.length; i++)
            {
                ((TextData.TextHandle)messageSelection[i].getSelectedItem()).updateName();
                messageSelection[i].repaint();
            }
        }
    };
    private final ChangeListener jankenMatchChangeListener = new ChangeListener() {
        public void changeOccurred(Change change)
        {
            // getData gives a non-negative opponent index when decisions changed and -(opponent +
            // 1) when a message changed; for example, -3 selects messageSelection[2].
            int i = change.getData(jankenMatch);
            if (i >= 0)
            {
                // Replacing the working copy drops any unsaved edits for that opponent before the
                // panels are redrawn from the new values.
                decisions[i] = jankenMatch.getDecisions(i);
                for (int j = 0; j < decisions[i].length; j++)
                    entityPanels[i * decisions[i].length + j].setEntityJankenMatchDecision(decisions[i][j]);
            }
            else
                messageSelection[-i - 1].setSelectedItem(textData.getTextHandle(jankenMatch.getMessage(-i - 1)));
        }
    };
    
    private JankenMatchEditor(JankenMatch jankenMatch, Tiles[] tiles, Palette palette, TextData textData, int addressUpdateEntities)
    {
        final int[][] decisions = this.decisions;
        final EntityPanel[] entityPanels = this.entityPanels;
        final JComboBox<?>[] messageSelection = this.messageSelection;
        
        setTitle(TextProvider.get("TitleJankenMatch"));
        
        this.jankenMatch = jankenMatch;
        jankenMatch.addChangeListener(jankenMatchChangeListener);
        this.textData = textData;
        textData.addChangeListener(textDataChangeListener);
        
        Tileset tileset = new Tileset(tiles[0]);
        
        // Only handles with message ID below 256 are offered in the message boxes.
        textHandles = new Vector<TextData.TextHandle>();
        for (TextData.TextHandle textHandle : textData.getTextHandles())
            if (textHandle.getMessageID() < 256)
                textHandles.add(textHandle);
        
        setLayout(new BorderLayout());
        
        // One row per opponent, with an 8-pixel gap between rows.
        JPanel opponentsPanel = new JPanel(new GridLayout(decisions.length, 1, 0, 8));
        add(opponentsPanel, BorderLayout.CENTER);
        for (int opponent = 0; opponent < decisions.length; opponent++)
        {
            decisions[opponent] = jankenMatch.getDecisions(opponent);
            
            JPanel opponentPanel = new JPanel(new BorderLayout());
            opponentsPanel.add(opponentPanel);
            
            // Opponent sprites use tiles[1 + opponent], and tiles[0] is the shared tileset for the
            // decision icons, so tiles needs at least five entries.
            opponentEntityPanels[opponent] = new EntityPanel(24, opponent, 5, new Tileset(tiles[1 + opponent]), palette, addressUpdateEntities);
            opponentEntityPanels[opponent].setEntitySpriteDescriptor(jankenMatch.getSpriteDescriptor(opponent));
            opponentPanel.add(opponentEntityPanels[opponent], BorderLayout.WEST);
            
            // Two rows holding half the decisions each; with 32 decisions this gives 2 rows of 16.
            JPanel decisionsPanel = new JPanel(new GridLayout(2, decisions[opponent].length / 2));
            JPanel opponentTextPanel = new JPanel(new BorderLayout());
            opponentTextPanel.add(decisionsPanel, BorderLayout.CENTER);
            messageSelection[opponent] = new JComboBox<TextData.TextHandle>(textHandles);
            // Kept out of focus so the box does not take the arrow keys bound on the opponents
            // panel.
            messageSelection[opponent].setFocusable(false);
            opponentTextPanel.add(messageSelection[opponent], BorderLayout.SOUTH);
            messageSelection[opponent].setSelectedItem(textData.getTextHandle(jankenMatch.getMessage(opponent)));
            opponentPanel.add(opponentTextPanel, BorderLayout.CENTER);
            
            for (int decisionIndex = 0; decisionIndex < decisions[opponent].length; decisionIndex++)
            {
                // Flat index; for opponent 2 with 32 decisions, decision 5 lands at 2 * 32 + 5 =
                // 69.
                final int index = opponent * decisions[opponent].length + decisionIndex;
                
                JPanel decisionPanel = new JPanel(new BorderLayout());
                
                EntityPanel entityPanel = new EntityPanel(11, 0, 6, tileset, palette, addressUpdateEntities);
                entityPanel.setEntityJankenMatchDecision(decisions[opponent][decisionIndex]);
                entityPanels[index] = entityPanel;
                // Clicking a decision moves the highlight to it, so the keys and the wheel then
                // edit that decision.
                entityPanel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event)
                    {
                        entityPanels[selectedDecision].setSelected(false);
                        selectedDecision = index;
                        entityPanels[selectedDecision].setSelected(true);
                    }
                });
                decisionPanel.add(entityPanel, BorderLayout.CENTER);
                decisionPanel.setBorder(BorderFactory.createEtchedBorder());
                
                decisionsPanel.add(decisionPanel);
            }
        }
        // The first decision starts highlighted; each listener unhighlights the old index before
        // setting the new one.
        selectedDecision = 0;
        entityPanels[selectedDecision].setSelected(true);
        
        // selectedDecision maps to opponent (/ 32) and decision within that opponent (& 31)
        opponentsPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                // Up adds 1 mod 3, cycling 0 → 1 → 2 → 0; selectedDecision 69 edits
                // decisions[2][5].
                decisions[selectedDecision / 32][selectedDecision & 31] = (decisions[selectedDecision / 32][selectedDecision & 31] + 1) % 3;
                entityPanels[selectedDecision].setEntityJankenMatchDecision(decisions[selectedDecision / 32][selectedDecision & 31]);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        opponentsPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                // Down adds 2 instead of subtracting 1, which steps backwards without a negative
                // remainder: 0 becomes 2, not -1.
                decisions[selectedDecision / 32][selectedDecision & 31] = (decisions[selectedDecision / 32][selectedDecision & 31] + 2) % 3;
                entityPanels[selectedDecision].setEntityJankenMatchDecision(decisions[selectedDecision / 32][selectedDecision & 31]);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        opponentsPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                // Left stops at 0 and Right at 127, so the selection runs across opponent
                // boundaries, e.g. from 31 to 32.
                if (selectedDecision > 0)
                {
                    entityPanels[selectedDecision].setSelected(false);
                    selectedDecision--;
                    entityPanels[selectedDecision].setSelected(true);
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        opponentsPanel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                if (selectedDecision < entityPanels.length - 1)
                {
                    entityPanels[selectedDecision].setSelected(false);
                    selectedDecision++;
                    entityPanels[selectedDecision].setSelected(true);
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent event)
            {
                // Scrolling up (negative units) acts like Up and scrolling down like Down; zero
                // units changes nothing, and the event is consumed either way.
                if (event.getUnitsToScroll() < 0)
                {
                    decisions[selectedDecision / 32][selectedDecision & 31] = (decisions[selectedDecision / 32][selectedDecision & 31] + 1) % 3;
                    entityPanels[selectedDecision].setEntityJankenMatchDecision(decisions[selectedDecision / 32][selectedDecision & 31]);
                }
                else if (event.getUnitsToScroll() > 0)
                {
                    decisions[selectedDecision / 32][selectedDecision & 31] = (decisions[selectedDecision / 32][selectedDecision & 31] + 2) % 3;
                    entityPanels[selectedDecision].setEntityJankenMatchDecision(decisions[selectedDecision / 32][selectedDecision & 31]);
                }
                event.consume();
            }
        });
        
        JPanel okCancelPanel = new JPanel(new FlowLayout());
        JButton okButton = new JButton(TextProvider.get("ButtonOK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                // All four opponents' decisions and messages are written inside one transaction.
                TransactionManager.getInstance().runTransaction(new Runnable() {
                    public void run()
                    {
                        for (int i = 0; i < decisions.length; i++)
                            JankenMatchEditor.this.jankenMatch.setDecisions(i, decisions[i]);
                        for (int i = 0; i < messageSelection.length; i++)
                        {
                            TextData.TextHandle textHandle = (TextData.TextHandle)messageSelection[i].getSelectedItem();
                            JankenMatchEditor.this.jankenMatch.setMessage(i, textHandle.getMessageID());
                        }
                    }
                });
                // The dialog is only hidden, so open can reuse it.
                setVisible(false);
            }
        });
        JButton cancelButton = new JButton(TextProvider.get("ButtonCancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                // Cancel hides without writing; unsaved edits stay in the working copies until the
                // next open or a match change reloads them.
                setVisible(false);
            }
        });
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        add(okCancelPanel, BorderLayout.SOUTH);
        
        setResizable(false);
    }
    
    /**
     * With an existing dialog, listeners move from the old match and text data to the new ones,
     * the message list is refilled in place, and decisions, messages, tilesets and sprites are
     * reloaded. A new dialog takes its position and size from properties, centring on parent or
     * packing when getInt throws NumberFormatException.
     */
    public static void open(JFrame parent, JankenMatch jankenMatch, Tiles[] tiles, Palette palette, TextData textData, int addressUpdateEntities, Properties properties)
    {
        if (editor != null)
        {
            // Detaches from the previous match so its changes stop reaching this dialog.
            if (editor.jankenMatch != null && editor.jankenMatch != jankenMatch)
                editor.jankenMatch.removeChangeListener(editor.jankenMatchChangeListener);
            editor.jankenMatch = jankenMatch;
            jankenMatch.addChangeListener(editor.jankenMatchChangeListener);
            if (editor.textData != null && editor.textData != textData)
                editor.textData.removeChangeListener(editor.textDataChangeListener);
            editor.textData = textData;
            textData.addChangeListener(editor.textDataChangeListener);
            
            // Cleared and refilled rather than replaced, because each combo box was built over
            // this same Vector.
            editor.textHandles.clear();
            for (TextData.TextHandle textHandle : textData.getTextHandles())
                if (textHandle.getMessageID() < 256)
                    editor.textHandles.add(textHandle);
            
            for (int opponent = 0; opponent < 4; opponent++)
            {
                editor.decisions[opponent] = jankenMatch.getDecisions(opponent);
                for (int decisionIndex = 0; decisionIndex < editor.decisions[opponent].length; decisionIndex++)
                    editor.entityPanels[opponent * editor.decisions[opponent].length + decisionIndex].setEntityJankenMatchDecision(editor.decisions[opponent][decisionIndex]);
                
                editor.messageSelection[opponent].setSelectedItem(textData.getTextHandle(jankenMatch.getMessage(opponent)));
                
                editor.opponentEntityPanels[opponent].setTileset(new Tileset(tiles[1 + opponent]));
                editor.opponentEntityPanels[opponent].setEntitySpriteDescriptor(jankenMatch.getSpriteDescriptor(opponent));
            }
        }
        else
        {
            editor = new JankenMatchEditor(jankenMatch, tiles, palette, textData, addressUpdateEntities);
            
            try
            {
                editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
            }
            catch (NumberFormatException exception)
            {
                editor.setLocationRelativeTo(parent);
            }
            try
            {
                editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
            }
            catch (NumberFormatException exception)
            {
                editor.pack();
            }
        }
        // When getScreen finds no screen for the dialog, for example a stored position now off
        // every monitor, it is recentred on the parent.
        if (ScreenUtilities.getScreen(editor) == null)
            editor.setLocationRelativeTo(parent);
        
        editor.setVisible(true);
    }
    
    public static void close()
    {
        if (editor != null)
            editor.setVisible(false);
    }
    
    /**
     * Disposes the dialog and clears the instance, so the next open builds a new one.
     */
    public static void destroy()
    {
        if (editor != null)
            editor.dispose();
        editor = null;
    }
    
    /**
     * Writes visibility and position under keys built from "Window" plus the class's simple name,
     * e.g. WindowJankenMatchEditorX; width and height are written only when resizable, and the
     * constructor turns resizing off.
     */
    public static void saveState(Properties properties)
    {
        if (editor != null)
        {
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
            if (editor.isResizable())
            {
                properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", "" + editor.getWidth());
                properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", "" + editor.getHeight());
            }
        }
    }
}
