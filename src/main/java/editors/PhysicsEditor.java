/*
 * Builds one shared Swing dialog that shows the entries of a Physics object as labelled text
 * fields on four tabbed pages, and writes edited values back when OK is pressed. Each field is a
 * PhysicsTextField that is registered in textFields as the panels are built. That list is walked
 * again in four cases: to reload values when Physics reports a change or the dialog is reopened,
 * to switch units from the View menu, and to write values back inside a transaction. Signed
 * entries can be shown as raw integers or as decimal pixels, where 256 raw units make one pixel,
 * depending on the shared PhysicsUnit property. The static open, close, destroy and saveState
 * methods manage the single instance. open must run before the dialog is built, because it stores
 * the Properties that construction and the unit menu read.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.ComponentWrapper;
import common.Properties;
import common.ScreenUtilities;

import data.Physics;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import transactions.TransactionManager;

import widgets.IntegerTextField;

/**
 * At most one instance is live at a time, held in the static editor field. The constructor is
 * private, so instances come only from open.
 */
public class PhysicsEditor extends JDialog {
    
    /**
     * Formats pixel values for the decimal unit mode. Locale.US fixes '.' as the decimal
     * separator, which matches the only separator the decimal document lets through and the one
     * Float.parseFloat expects.
     */
    private static final NumberFormat FORMAT_FIXED_POINT = NumberFormat.getNumberInstance(Locale.US);
    static {
        // At least one fraction digit keeps whole values readable as decimals, so raw 512 shows as
        // 2.0 rather than 2. Eight digits is exactly enough for the smallest step, 1/256 =
        // 0.00390625, so every multiple of 1/256 in the short range formats without rounding.
        // Magnitudes stay at 128 or below, so no grouping separator ever appears.
        FORMAT_FIXED_POINT.setMinimumFractionDigits(1);
        FORMAT_FIXED_POINT.setMaximumFractionDigits(8);
    }
    
    /**
     * Reloads every field from physics whenever the Physics object reports a change, so the dialog
     * follows edits made elsewhere. The anonymous class reads textFields only when it is invoked.
     * That is why it does not matter that the list field is initialised after this one.
     */
    private final ChangeListener changeListener = new ChangeListener() {
        
        @Override
        public void changeOccurred(Change change) {
            
            for (Iterator iterator = textFields.iterator(); iterator.hasNext(); ) {
                PhysicsTextField textField = (PhysicsTextField) iterator.next();
                
                textField.reloadValue();
            }
        }
    };
    
    /**
     * The single dialog instance. It is null before the first open and after destroy.
     */
    private static PhysicsEditor editor;
    /**
     * Settings shared by every instance. open assigns it before constructing, and makeMenuUnits
     * and updateDocument read PhysicsUnit from it during construction. It must therefore be set
     * before the constructor runs.
     */
    private static Properties properties;
    
    /**
     * Model being edited. The fields read and write it through getValue, setValue and isValid,
     * using their own entry as the key.
     */
    private Physics physics;
    /**
     * Every text field created by the panel builders, in build order. It is filled only during
     * construction through newPhysicsTextField, and then drives reload, unit switching and
     * write-back.
     */
    private final List<PhysicsTextField> textFields = new ArrayList<>();
    
    /**
     * Builds the UI in a fixed order: first the tabs, which fill textFields, then the button row,
     * then the View menu. The menu is built last, and it reads the static properties, so those
     * must already be set.
     */
    private PhysicsEditor(Physics physics) {
        
        setTitle(TextProvider.get("TitlePhysics"));
        
        this.physics = physics;
        // Attached before any field exists. A change reported during construction would only walk
        // the partly filled list.
        physics.addChangeListener(changeListener);
        
        setLayout(new BorderLayout());
        
        // Each tab builder appends its fields to textFields as a side effect. createPhysicsTab
        // then wraps the page in a pane that scrolls only vertically.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add(TextProvider.get("AlexKidd"), createPhysicsTab(makePanelAlexKidd(textFields)));
        tabbedPane.add(TextProvider.get("Vehicles"), createPhysicsTab(makePanelVehicles(textFields)));
        tabbedPane.add(TextProvider.get("Enemies"), createPhysicsTab(makePanelEnemies(textFields)));
        tabbedPane.add(TextProvider.get("Missiles"), createPhysicsTab(makePanelMissiles(textFields)));
        add(tabbedPane, BorderLayout.CENTER);
        
        // Three equal columns. The empty label on the left balances the unit note on the right, so
        // the buttons sit in the centre column.
        JPanel bottomPanel = new JPanel(new GridLayout(1, 3));
        JPanel buttonPanel = new JPanel();
        bottomPanel.add(new JLabel());
        bottomPanel.add(buttonPanel);
        // Reminds the user of the scale used by the decimal unit mode: a raw value of 256 is shown
        // as 1.0.
        bottomPanel.add(new JLabel("256 spx = 1 px"));
        JButton okButton = new JButton(TextProvider.get("ButtonOK"));
        // OK writes every field inside an inner transaction. That inner transaction is nested in
        // an outer one that also hides the dialog. writeValue skips entries that Physics reports
        // as not valid.
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TransactionManager.getInstance().runTransaction(new Runnable() {
                    @Override
                    public void run() {
                        TransactionManager.getInstance().runTransaction(new Runnable() {
                            @Override
                            public void run() {
                                
                                // Walks textFields in build order, so entries are written tab by
                                // tab, top to bottom.
                                for (Iterator iterator = textFields.iterator(); iterator.hasNext(); ) {
                                    PhysicsTextField textField = (PhysicsTextField) iterator.next();
                                    
                                    textField.writeValue();
                                }
                            }
                        });
                        
                        setVisible(false);
                    }
                });
            }
        });
        // Cancel only hides the dialog. Typed values stay in the fields until the next reload from
        // physics, which happens on the next open or on a change event.
        JButton cancelButton = new JButton(TextProvider.get("ButtonCancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(bottomPanel, BorderLayout.SOUTH);
        // Pressing Enter in the dialog triggers OK, and so writes all values.
        getRootPane().setDefaultButton(okButton);
        
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        menuBar.add(makeMenuView());
    }
    
    /**
     * View menu, which holds only the units submenu.
     */
    private JMenu makeMenuView() {
        
        JMenu menu = new JMenu(TextProvider.get("MenuView"));
        menu.setMnemonic('v');
        menu.add(makeMenuUnits());
        return menu;
    }
    
    /**
     * Builds the two unit choices: PhysicsUnit 0 shows raw subpixels per frame and 1 shows pixels
     * per frame. The items are independent check boxes, not a button group, so the menu listener
     * below resets both checks from the property each time the submenu opens.
     */
    private JMenu makeMenuUnits() {
        
        JMenu subMenuUnits = new JMenu(TextProvider.get("MenuUnits"));
        subMenuUnits.setMnemonic('u');
        // The initial check state comes from PhysicsUnit. Any stored value other than 0 or 1
        // leaves both items unchecked, while updateDocument treats every non-zero value as the
        // decimal mode.
        JCheckBoxMenuItem menuItemSubPixelsPerFrame = new JCheckBoxMenuItem(TextProvider.get("MenuSubpixelsPerFrame") + " (spx)", properties.getInt("PhysicsUnit") == 0);
        menuItemSubPixelsPerFrame.setMnemonic('s');
        subMenuUnits.add(menuItemSubPixelsPerFrame);
        menuItemSubPixelsPerFrame.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
                // Stores the choice first, because updateDocument reads it back from properties,
                // then re-renders every field in the new unit.
                properties.setProperty("PhysicsUnit", "0");
                updateDocuments();
            }
        });
        JCheckBoxMenuItem menuItemPixelsPerFrame = new JCheckBoxMenuItem(TextProvider.get("MenuPixelsPerFrame") + " (px)", properties.getInt("PhysicsUnit") == 1);
        menuItemPixelsPerFrame.setMnemonic('p');
        subMenuUnits.add(menuItemPixelsPerFrame);
        menuItemPixelsPerFrame.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
                properties.setProperty("PhysicsUnit", "1");
                updateDocuments();
            }
        });
        subMenuUnits.addMenuListener(new MenuListener() {
            
            @Override
            public void menuSelected(MenuEvent e) {
                
                // Clicking an item toggles only that item, so after two clicks both could show
                // checked. Re-reading PhysicsUnit whenever the submenu opens restores a single
                // check that matches the stored unit.
                menuItemSubPixelsPerFrame.setSelected(properties.getInt("PhysicsUnit") == 0);
                menuItemPixelsPerFrame.setSelected(properties.getInt("PhysicsUnit") == 1);
            }
            
            @Override
            public void menuDeselected(MenuEvent e) {
                
            }
            
            @Override
            public void menuCanceled(MenuEvent e) {
                
            }
        });
        return subMenuUnits;
    }
    
    /**
     * Switches each field to the document for the current unit. Fields without a decimal document
     * stay in integer form.
     */
    private void updateDocuments() {
        
        for (PhysicsTextField textField : textFields) {
            textField.updateDocument();
        }
    }
    
    /**
     * Stacks the Walking, Squatting, Airborne and Swimming groups from top to bottom. Walking goes
     * in NORTH of the root, and each addPanel call nests the next group below the previous one.
     */
    private JPanel makePanelAlexKidd(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        JPanel result = panel;
        panel.add(ComponentWrapper.wrapComponent(makePanelAlexKiddWalking(textFields)), BorderLayout.NORTH);
        // The innermost call runs first and places Squatting directly under Walking. Each outer
        // call adds below the container returned by the call inside it.
        addPanel(addPanel(addPanel(result, makePanelAlexKiddSquatting(textFields)), makePanelAlexKiddAirborne(textFields)), makePanelAlexKiddSwimming(textFields));
        return ComponentWrapper.wrapComponent(panel);
    }
    
    /**
     * Left and right walking values side by side, in WEST and EAST of a BorderLayout, with four
     * entries per direction.
     */
    private JPanel makePanelAlexKiddWalking(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Walking")));
        {
            // One column with one row per entry and 4 px gaps, so the rows line up with the
            // right-hand column.
            JPanel subPanel = new JPanel(new GridLayout(4, 1, 4, 4));
            panel.add(subPanel, BorderLayout.WEST);
            subPanel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Walking") + " " + TextProvider.get("Left")));
            subPanel.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.WALKING_LEFT_ACCELERATION, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.WALKING_LEFT_MAX_VELOCITY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.WALKING_LEFT_DECELERATION, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("OppositeAcceleration") + ":", Physics.AlexPhysics.WALKING_LEFT_OPPOSITE_ACCELERATION, textFields));
        }
        {
            JPanel subPanel = new JPanel(new GridLayout(4, 1, 4, 4));
            panel.add(subPanel, BorderLayout.EAST);
            subPanel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Walking") + " " + TextProvider.get("Right")));
            subPanel.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.WALKING_RIGHT_ACCELERATION, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.WALKING_RIGHT_MAX_VELOCITY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.WALKING_RIGHT_DECELERATION, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("OppositeAcceleration") + ":", Physics.AlexPhysics.WALKING_RIGHT_OPPOSITE_ACCELERATION, textFields));
        }
        return panel;
    }
    
    /**
     * Horizontal airborne values per direction sit on top. Jump duration and gravity, which have
     * no direction, sit in a two-column row below.
     */
    private JPanel makePanelAlexKiddAirborne(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Airborne")));
        {
            JPanel subPanel = new JPanel(new BorderLayout());
            panel.add(ComponentWrapper.wrapComponent(subPanel), BorderLayout.NORTH);
            {
                JPanel subSubPanel = new JPanel(new GridLayout(3, 1, 4, 4));
                subPanel.add(subSubPanel, BorderLayout.WEST);
                subSubPanel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Airborne") + " " + TextProvider.get("Left")));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.AIRBORNE_LEFT_ACCELERATION, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.AIRBORNE_LEFT_MAX_VELOCITY, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.AIRBORNE_LEFT_DECELERATION, textFields));
            }
            {
                JPanel subSubPanel = new JPanel(new GridLayout(3, 1, 4, 4));
                subPanel.add(subSubPanel, BorderLayout.EAST);
                subSubPanel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Airborne") + " " + TextProvider.get("Right")));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.AIRBORNE_RIGHT_ACCELERATION, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.AIRBORNE_RIGHT_MAX_VELOCITY, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.AIRBORNE_RIGHT_DECELERATION, textFields));
            }
        }
        {
            JPanel subPanel = new JPanel(new GridLayout(1, 2, 4, 4));
            panel.add(ComponentWrapper.wrapComponent(subPanel), BorderLayout.SOUTH);
            subPanel.add(createPhysicsPanel(TextProvider.get("Jump") + " " + TextProvider.get("Duration") + ":", Physics.AlexPhysics.JUMP_DURATION, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("Gravity") + ":", Physics.AlexPhysics.GRAVITY, textFields));
        }
        return panel;
    }
    
    /**
     * Squatting has only a maximum velocity and a deceleration per direction, so each side uses a
     * two-row grid.
     */
    private JPanel makePanelAlexKiddSquatting(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Squatting")));
        {
            JPanel subPanel = new JPanel(new GridLayout(2, 1, 4, 4));
            panel.add(subPanel, BorderLayout.WEST);
            subPanel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Squatting") + " " + TextProvider.get("Left")));
            subPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SQUAT_LEFT_MAX_VELOCITY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.SQUAT_LEFT_DECELERATION, textFields));
        }
        {
            JPanel subPanel = new JPanel(new GridLayout(2, 1, 4, 4));
            panel.add(subPanel, BorderLayout.EAST);
            subPanel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Squatting") + " " + TextProvider.get("Right")));
            subPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SQUAT_RIGHT_MAX_VELOCITY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.SQUAT_RIGHT_DECELERATION, textFields));
        }
        return panel;
    }
    
    /**
     * Per-direction swimming values on top, then the vertical, buoyancy and water-surface entries
     * in a grid below.
     */
    private JPanel makePanelAlexKiddSwimming(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Swimming")));
        {
            JPanel subPanel = new JPanel(new BorderLayout());
            panel.add(ComponentWrapper.wrapComponent(subPanel), BorderLayout.NORTH);
            {
                JPanel subSubPanel = new JPanel(new GridLayout(6, 1, 4, 4));
                subPanel.add(subSubPanel, BorderLayout.WEST);
                subSubPanel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Swimming") + " " + TextProvider.get("Left")));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.SWIMMING_LEFT_ACCELERATION, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SWIMMING_LEFT_MAX_VELOCITY, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("OppositeAcceleration") + ":", Physics.AlexPhysics.SWIMMING_LEFT_OPPOSITE_ACCELERATION, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Fast") + " " + TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.SWIMMING_LEFT_FAST_ACCELERATION, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Fast") + " " + TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SWIMMING_LEFT_FAST_MAX_VELOCITY, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Fast") + " " + TextProvider.get("OppositeAcceleration") + ":", Physics.AlexPhysics.SWIMMING_LEFT_FAST_OPPOSITE_ACCELERATION, textFields));
            }
            {
                JPanel subSubPanel = new JPanel(new GridLayout(6, 1, 4, 4));
                subPanel.add(subSubPanel, BorderLayout.EAST);
                subSubPanel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Swimming") + " " + TextProvider.get("Right")));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.SWIMMING_RIGHT_ACCELERATION, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SWIMMING_RIGHT_MAX_VELOCITY, textFields));
                // The right column has no opposite-acceleration entries. Empty labels fill its
                // third and sixth slots of the six-row grid, so the remaining rows stay level with
                // the matching rows on the left.
                subSubPanel.add(new JLabel());
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Fast") + " " + TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.SWIMMING_RIGHT_FAST_ACCELERATION, textFields));
                subSubPanel.add(createPhysicsPanel(TextProvider.get("Fast") + " " + TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SWIMMING_RIGHT_FAST_MAX_VELOCITY, textFields));
                subSubPanel.add(new JLabel());
            }
        }
        {
            // Eight entries in four rows of two. The up and down pairs fill the first two rows,
            // and buoyancy and surface deceleration fill the last two.
            JPanel subPanel = new JPanel(new GridLayout(4, 2, 4, 4));
            panel.add(ComponentWrapper.wrapComponent(subPanel), BorderLayout.CENTER);
            subPanel.add(createPhysicsPanel(TextProvider.get("Acceleration") + " " + TextProvider.get("Up") + ":", Physics.AlexPhysics.SWIMMING_UP_ACCELERATION, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + " " + TextProvider.get("Up") + ":", Physics.AlexPhysics.SWIMMING_UP_MAX_VELOCITY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("Acceleration") + " " + TextProvider.get("Down") + ":", Physics.AlexPhysics.SWIMMING_DOWN_ACCELERATION, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + " " + TextProvider.get("Down") + ":", Physics.AlexPhysics.SWIMMING_DOWN_MAX_VELOCITY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("Buoyancy") + ":", Physics.AlexPhysics.SWIMMING_BUOYANCY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("Buoyancy") + " " + TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SWIMMING_BUOYANCY_MAX_VELOCITY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("WaterSurfaceDeceleration") + ":", Physics.AlexPhysics.WATER_SURFACE_DECELERATION, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("WaterSurfaceDeceleration") + " " + TextProvider.get("Fast") + ":", Physics.AlexPhysics.WATER_SURFACE_DECELERATION_FAST, textFields));
        }
        return panel;
    }
    
    /**
     * Vehicles tab: Motorcycle on top, then Peticopter, then Boat, stacked through addPanel in the
     * same way as the Alex Kidd tab.
     */
    private JPanel makePanelVehicles(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        JPanel result = panel;
        panel.add(ComponentWrapper.wrapComponent(makePanelAlexKiddMotorcycle(textFields)), BorderLayout.NORTH);
        addPanel(addPanel(result, makePanelAlexKiddPeticopter(textFields)), makePanelAlexKiddBoat(textFields));
        return ComponentWrapper.wrapComponent(panel);
    }
    
    private JPanel makePanelAlexKiddMotorcycle(List<PhysicsTextField> textFields) {
        
        // Two by two grid, with acceleration and maximum velocity in the first row and
        // deceleration and minimum velocity in the second.
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Motorcycle")));
        panel.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.MOTORCYCLE_ACCELERATION, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.MOTORCYCLE_MAX_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.MOTORCYCLE_DECELERATION, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("MinVelocity") + ":", Physics.AlexPhysics.MOTORCYCLE_MIN_VELOCITY, textFields));
        return panel;
    }
    
    private JPanel makePanelAlexKiddPeticopter(List<PhysicsTextField> textFields) {
        
        // Because rows is non-zero, GridLayout derives the column count from the component count.
        // Four entries over 2 rows gives 2 columns, so this lays out as 2 by 2 despite the column
        // argument of 1.
        JPanel panel = new JPanel(new GridLayout(2, 1, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Peticopter")));
        panel.add(createPhysicsPanel(TextProvider.get("Peticopter") + " " + TextProvider.get("Up") + ":", Physics.AlexPhysics.PETICOPTER_UP, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Peticopter") + " " + TextProvider.get("Down") + ":", Physics.AlexPhysics.PETICOPTER_DOWN, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Peticopter") + " " + TextProvider.get("Left") + ":", Physics.AlexPhysics.PETICOPTER_LEFT, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Peticopter") + " " + TextProvider.get("Right") + ":", Physics.AlexPhysics.PETICOPTER_RIGHT, textFields));
        return panel;
    }
    
    private JPanel makePanelAlexKiddBoat(List<PhysicsTextField> textFields) {
        
        // Same layout and order of entries as the motorcycle, but bound to the boat entries.
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Boat")));
        panel.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.BOAT_ACCELERATION, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.BOAT_MAX_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.BOAT_DECELERATION, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("MinVelocity") + ":", Physics.AlexPhysics.BOAT_MIN_VELOCITY, textFields));
        return panel;
    }
    
    /**
     * Enemies tab: MonsterBird sits in NORTH of the root, and fifteen more groups are stacked
     * under it.
     */
    private JPanel makePanelEnemies(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        JPanel result = panel;
        panel.add(ComponentWrapper.wrapComponent(makePanelMonsterBird(textFields)), BorderLayout.NORTH);
        // Reading from the innermost call outward gives the top-to-bottom order below MonsterBird:
        // SmallPoisonousFish first and Ox last. To insert a group, wrap one more addPanel at the
        // nesting depth that matches its position.
        addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(addPanel(result, makePanelSmallPoisonousFish(textFields)), makePanelMerman(textFields)), makePanelKillerFish(textFields)), makePanelScorpionAndFlame(textFields)), makePanelMonsterFrog(textFields)), makePanelSeahorse(textFields)), makePanelVine(textFields)), makePanelFlyingFish(textFields)), makePanelHopper(textFields)), makePanelRollingRock(textFields)), makePanelBat(textFields)), makePanelCirclingFlame(textFields)), makePanelMonkey(textFields)), makePanelLightningCloud(textFields)), makePanelOx(textFields));
        return ComponentWrapper.wrapComponent(panel);
    }
    
    private JPanel makePanelHopper(List<PhysicsTextField> textFields) {
        
        // Four hopper entries in a two by two grid: the two jump velocities on top, then
        // horizontal velocity and gravity.
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Hopper")));
        panel.add(createPhysicsPanel(TextProvider.get("InitialJumpVelocity") + ":", Physics.HopperPhysics.INITIAL_JUMP_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("JumpVelocity") + ":", Physics.HopperPhysics.JUMP_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("HorizontalVelocity") + ":", Physics.HopperPhysics.HORIZONTAL_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Gravity") + ":", Physics.HopperPhysics.GRAVITY, textFields));
        return panel;
    }
    
    private JPanel makePanelFlyingFish(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("FlyingFish")));
        panel.add(createPhysicsPanel(TextProvider.get("JumpVelocity") + ":", Physics.FlyingFishPhysics.JUMP_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("HorizontalVelocity") + ":", Physics.FlyingFishPhysics.HORIZONTAL_VELOCITY, textFields));
        // The two gravity entries are told apart only by the 1 and 2 suffixes in their labels.
        panel.add(createPhysicsPanel(TextProvider.get("Gravity") + " 1:", Physics.FlyingFishPhysics.GRAVITY1, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Gravity") + " 2:", Physics.FlyingFishPhysics.GRAVITY2, textFields));
        return panel;
    }
    
    private JPanel makePanelVine(List<PhysicsTextField> textFields) {
        
        // Two entries in one row.
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Vine")));
        panel.add(createPhysicsPanel(TextProvider.get("VerticalVelocity") + ":", Physics.VinePhysics.VERTICAL_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Duration") + ":", Physics.VinePhysics.DURATION, textFields));
        return panel;
    }
    
    private JPanel makePanelMonsterFrog(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("MonsterFrog")));
        panel.add(createPhysicsPanel(TextProvider.get("JumpVelocity") + ":", Physics.MonsterFrogPhysics.JUMP_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Gravity") + ":", Physics.MonsterFrogPhysics.GRAVITY, textFields));
        return panel;
    }
    
    /**
     * Left and right velocities share a two-column row in NORTH. Gravity sits alone in a one-cell
     * row in SOUTH.
     */
    private JPanel makePanelRollingRock(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("RollingRock")));
        {
            JPanel subPanel = new JPanel(new GridLayout(1, 2, 4, 4));
            panel.add(ComponentWrapper.wrapComponent(subPanel), BorderLayout.NORTH);
            subPanel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.RollingRockPhysics.LEFT_VELOCITY, textFields));
            subPanel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.RollingRockPhysics.RIGHT_VELOCITY, textFields));
        }
        {
            JPanel subPanel = new JPanel(new GridLayout(1, 1, 4, 4));
            panel.add(ComponentWrapper.wrapComponent(subPanel), BorderLayout.SOUTH);
            subPanel.add(createPhysicsPanel(TextProvider.get("Gravity") + ":", Physics.RollingRockPhysics.GRAVITY, textFields));
        }
        return panel;
    }
    
    private JPanel makePanelMonsterBird(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("MonsterBird")));
        panel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.MonsterBirdPhysics.LEFT_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.MonsterBirdPhysics.RIGHT_VELOCITY, textFields));
        return panel;
    }
    
    /**
     * A single group of entries is labelled for both the scorpion and the flame.
     */
    private JPanel makePanelScorpionAndFlame(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Scorpion") + " / " + TextProvider.get("Flame")));
        panel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.ScorpionAndFlamePhysics.LEFT_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.ScorpionAndFlamePhysics.RIGHT_VELOCITY, textFields));
        return panel;
    }
    
    private JPanel makePanelSmallPoisonousFish(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("SmallPoisonousFish")));
        panel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.SmallPoisonousFishPhysics.LEFT_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.SmallPoisonousFishPhysics.RIGHT_VELOCITY, textFields));
        return panel;
    }
    
    private JPanel makePanelKillerFish(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("KillerFish")));
        panel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.KillerFishPhysics.LEFT_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.KillerFishPhysics.RIGHT_VELOCITY, textFields));
        return panel;
    }
    
    /**
     * One row holding the bat's left and right velocity.
     */
    private JPanel makePanelBat(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Bat")));
        panel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.BatPhysics.LEFT_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.BatPhysics.RIGHT_VELOCITY, textFields));
        return panel;
    }
    
    private JPanel makePanelCirclingFlame(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("CirclingFlame")));
        // Radius and velocity are edited like any other entry; only signed entries get the decimal
        // pixel form.
        panel.add(createPhysicsPanel(TextProvider.get("Radius") + ":", Physics.CirclingFlamePhysics.RADIUS, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Velocity") + ":", Physics.CirclingFlamePhysics.VELOCITY, textFields));
        return panel;
    }
    
    private JPanel makePanelSeahorse(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("SeaHorse")));
        panel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.SeahorsePhysics.LEFT_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.SeahorsePhysics.RIGHT_VELOCITY, textFields));
        return panel;
    }
    
    private JPanel makePanelMerman(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Merman")));
        // Merman uses the same two-entry layout as Vine: vertical velocity, then duration.
        panel.add(createPhysicsPanel(TextProvider.get("VerticalVelocity") + ":", Physics.MermanPhysics.VERTICAL_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("Duration") + ":", Physics.MermanPhysics.DURATION, textFields));
        return panel;
    }
    
    private JPanel makePanelMonkey(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 1, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Monkey")));
        // Labelled Duration, but bound to THROW_DURATION.
        panel.add(createPhysicsPanel(TextProvider.get("Duration") + ":", Physics.MonkeyPhysics.THROW_DURATION, textFields));
        return panel;
    }
    
    private JPanel makePanelLightningCloud(List<PhysicsTextField> textFields) {
        
        // Single-entry groups use a one-cell grid, so their field still sits in a titled border
        // like the others.
        JPanel panel = new JPanel(new GridLayout(1, 1, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("LightningCloud")));
        panel.add(createPhysicsPanel(TextProvider.get("HorizontalVelocity") + ":", Physics.LightningCloudPhysics.HORIZONTAL_VELOCITY, textFields));
        return panel;
    }
    
    private JPanel makePanelOx(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 1, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Ox")));
        panel.add(createPhysicsPanel(TextProvider.get("HorizontalVelocity") + ":", Physics.OxPhysics.HORIZONTAL_VELOCITY, textFields));
        return panel;
    }
    
    /**
     * Missiles tab: the shock-wave group on top and the vehicle missile group stacked below it.
     */
    private JPanel makePanelMissiles(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout());
        JPanel result = panel;
        panel.add(ComponentWrapper.wrapComponent(makePanelShockingWavesOfDestruction(textFields)), BorderLayout.NORTH);
        addPanel(result, makePanelVehicleMissile(textFields));
        return ComponentWrapper.wrapComponent(panel);
    }
    
    private JPanel makePanelShockingWavesOfDestruction(List<PhysicsTextField> textFields) {
        
        // One row for the left and right velocities of the shock waves.
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("ShockingWavesOfDestruction")));
        panel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.ShockingWavesOfDestructionPhysics.LEFT_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.ShockingWavesOfDestructionPhysics.RIGHT_VELOCITY, textFields));
        return panel;
    }
    
    private JPanel makePanelVehicleMissile(List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new GridLayout(1, 2, 4, 4));
        panel.setBorder(BorderFactory.createTitledBorder(TextProvider.get("VehicleMissile")));
        panel.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":", Physics.VehicleMissilePhysics.LEFT_VELOCITY, textFields));
        panel.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":", Physics.VehicleMissilePhysics.RIGHT_VELOCITY, textFields));
        return panel;
    }
    
    /**
     * Builds one labelled row, with the text in WEST and the field in EAST, so fields line up at
     * the right edge of their cell. Building the row also registers its field in textFields.
     */
    private JPanel createPhysicsPanel(String label, Physics.CharacterPhysics characterPhysics, List<PhysicsTextField> textFields) {
        
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.add(new JLabel(label), BorderLayout.WEST);
        panel.add(newPhysicsTextField(characterPhysics, textFields), BorderLayout.EAST);
        return panel;
    }
    
    /**
     * Wraps a tab page in a scroll pane that scrolls vertically only and moves 16 px per unit
     * step.
     */
    private static JScrollPane createPhysicsTab(JPanel panel) {
        
        JScrollPane scrollPane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public Dimension getPreferredSize() {
                Dimension result = super.getPreferredSize();
                int sliderWidth = getVerticalScrollBar().getWidth();
                // Adds the vertical bar's current width so the content is not squeezed once the
                // bar appears, since horizontal scrolling is off. Height is capped at 800 so tall
                // pages scroll instead of growing the dialog. For example, a 500 by 900 page with
                // a 15 px bar asks for 515 by 800.
                return new Dimension((int) result.getWidth() + sliderWidth, Math.min(800, (int) result.getHeight()));
            }
        };
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        return scrollPane;
    }
    
    /**
     * Every field must be created through here. A field that is not in textFields is never
     * reloaded, switched or written back.
     */
    private PhysicsTextField newPhysicsTextField(Physics.CharacterPhysics characterPhysics, List<PhysicsTextField> textFields) {
        
        PhysicsTextField textField = new PhysicsTextField(characterPhysics);
        textFields.add(textField);
        return textField;
    }
    
    /**
     * An IntegerTextField for one Physics entry that can swap between the integer document it was
     * built with and a decimal document, which only signed entries get. Value reads and writes
     * check which document is installed and convert between the raw value and pixels, with 256 raw
     * units per pixel.
     */
    private class PhysicsTextField extends IntegerTextField {
        
        /**
         * The document created by the superclass, kept so that updateDocument can switch back to
         * it.
         */
        private final Document integerDocument;
        /**
         * The decimal-pixel document. It is null for unsigned entries, which therefore always stay
         * in integer form.
         */
        private final Document decimalDocument;
        
        private final Physics.CharacterPhysics characterPhysics;
        
        public PhysicsTextField(Physics.CharacterPhysics characterPhysics) {
            
            // Initialises the integer field from the entry's size, signedness and current value in
            // physics. physics is the outer dialog's field, and it is already set because the
            // dialog constructor assigns it before building the tabs.
            super(characterPhysics.getSize(), physics.getValue(characterPhysics), characterPhysics.isSigned());
            
            // Captured before any setDocument call, so it refers to the superclass's own document.
            this.integerDocument = getDocument();
            
            if (characterPhysics.isSigned()) {
                this.decimalDocument = new PlainDocument() {
                    @Override
                    public void insertString(int offset, String string, AttributeSet attributeSet) throws BadLocationException {
                        // Rejects any insert once the text already holds getMaxLength characters.
                        if (getLength() >= getMaxLength()) {
                            return;
                        }
                        // A leading minus is kept only for signed fields and only at offset 0.
                        // Every other character that is not a digit or '.' is dropped. For
                        // example, pasting "-1,5x" at offset 0 inserts "-15".
                        if (isSigned() && offset == 0 && string.length() > 0 && string.charAt(0) == '-') {
                            super.insertString(offset, "-" + string.substring(1).replaceAll("[^0-9.]", ""), attributeSet);
                        } else {
                            super.insertString(offset, string.replaceAll("[^0-9.]", ""), attributeSet);
                        }
                        // Calls the field's actionPerformed after each insert that leaves some
                        // text. An insert that leaves the document empty, such as one whose
                        // characters were all filtered out, does not call it.
                        if (getLength() > 0) {
                            actionPerformed();
                        }
                    }
                    
                    @Override
                    public void remove(int offset, int length) throws BadLocationException {
                        // Deleting all the text does not call actionPerformed. Partial deletions
                        // do.
                        super.remove(offset, length);
                        if (getLength() > 0) {
                            actionPerformed();
                        }
                    }
                };
                setColumns(8);
            } else {
                this.decimalDocument = null;
            }
            
            // Installs the document for the current unit and converts the initial value into it.
            // This runs before characterPhysics is assigned, which works because updateDocument
            // does not use that field.
            updateDocument();
            
            this.characterPhysics = characterPhysics;
            // Entries that are not valid in this physics start blank and disabled.
            if (!physics.isValid(characterPhysics)) {
                reloadValue();
            }
        }
        
        @Override
        protected int getMaxLength() {
            // Length limit that the decimal document checks before each insert.
            return 12;
        }
        
        @Override
        public int getValue() {
            // In decimal mode the text is in pixels: multiply by 256, round, and keep the low 16
            // bits, so negative values wrap to their 16-bit form. For example, "1.5" gives 384,
            // and "-1.5" gives -384 & 0xFFFF = 65152.
            if (getDocument() == decimalDocument) {
                try {
                    return Math.round(Float.parseFloat(getText()) * 256f) & 0xFFFF;
                } catch (NumberFormatException exception) {
                    // Text that does not parse, such as empty text or a lone "-", reads as 0.
                    return 0;
                }
            } else {
                return super.getValue();
            }
        }
        
        @Override
        protected String getValueString() {
            if (getDocument() == decimalDocument) {
                // The cast to short restores the sign before dividing. For example, 65152 becomes
                // -384, which formats as -1.5.
                return FORMAT_FIXED_POINT.format((short) getValue() / 256f);
            } else {
                return super.getValueString();
            }
        }
        
        @Override
        public void setValue(int value) {
            if (getDocument() == decimalDocument) {
                // Goes through setText, so the enabled check in setText applies here too.
                setText(FORMAT_FIXED_POINT.format((short) value / 256f));
            } else {
                super.setValue(value);
            }
        }
        
        @Override
        public void setText(String text) {
            // A disabled field accepts only clearing. A field blanked by reloadValue therefore
            // keeps its empty text when a value is later pushed through this method.
            if (isEnabled() || text == null || text.isEmpty()) {
                super.setText(text);
            }
        }
        
        public void updateDocument() {
            // Reads the value in the current unit before swapping documents, then rewrites it in
            // the new unit. For example, integer 384 becomes "1.5" after switching to pixels. Any
            // non-zero PhysicsUnit selects decimal, but only when a decimal document exists.
            int value = getValue();
            if (decimalDocument != null && properties.getInt("PhysicsUnit") != 0) {
                setDocument(decimalDocument);
            } else {
                setDocument(integerDocument);
            }
            setValue(value);
        }
        
        public void reloadValue() {
            // Invalid entries are blanked and disabled. Valid entries show the model value in the
            // current unit.
            if (!physics.isValid(characterPhysics)) {
                setText("");
                setEnabled(false);
            } else {
                setValue(physics.getValue(characterPhysics));
            }
        }
        
        /**
         * Only valid entries are written. The value is the raw integer from getValue, which in
         * decimal mode is already masked to 16 bits.
         */
        public void writeValue() {
            if (physics.isValid(characterPhysics)) {
                physics.setValue(characterPhysics, getValue());
            }
        }
    }
    
    /**
     * Places newPanel in NORTH of a fresh container, puts that container in SOUTH of panel, and
     * returns it so the next call adds below it. Each call adds one level of nesting.
     */
    private static JPanel addPanel(JPanel panel, JPanel newPanel) {
        
        JPanel result = new JPanel(new BorderLayout());
        panel.add(result, BorderLayout.SOUTH);
        result.add(ComponentWrapper.wrapComponent(newPanel), BorderLayout.NORTH);
        return result;
    }
    
    /**
     * Stores the given properties, then either reuses the existing dialog by reloading every
     * field, or builds a new dialog and restores its bounds from the Window keys written by
     * saveState. Both paths end by showing the dialog.
     */
    public static void open(JFrame root, Physics physics, Properties properties) {
        
        PhysicsEditor.properties = properties;
        if (editor != null) {
            for (PhysicsTextField textField : editor.textFields) {
                textField.reloadValue();
            }
        } else {
            editor = new PhysicsEditor(physics);
            try {
                // Keys are "Window" plus the simple class name, for example WindowPhysicsEditorX.
                // When getInt throws NumberFormatException, the dialog is centred on root instead.
                editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
            } catch (NumberFormatException exception) {
                editor.setLocationRelativeTo(root);
            }
            try {
                editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
            } catch (NumberFormatException exception) {
                editor.pack();
            }
            // pack runs on both paths, so a newly built dialog ends at its preferred size, in
            // which createPhysicsTab caps the tab height at 800.
            editor.pack();
        }
        // Checked for a reused dialog as well, so either one is re-centred on root whenever
        // getScreen returns null for it.
        if (ScreenUtilities.getScreen(editor) == null) {
            editor.setLocationRelativeTo(root);
        }
        editor.setVisible(true);
    }
    
    /**
     * Hides the dialog without disposing it, so the instance and its fields are kept for the next
     * open.
     */
    public static void close() {
        if (editor != null) {
            editor.setVisible(false);
        }
    }
    
    /**
     * Disposes and drops the instance, so the next open builds a fresh dialog and reads its window
     * bounds again.
     */
    public static void destroy() {
        if (editor != null) {
            editor.dispose();
        }
        editor = null;
    }
    
    /**
     * Writes visibility and position under the same keys that open reads. Width and height are
     * written only when the dialog is resizable. Does nothing if no dialog exists.
     */
    public static void saveState(Properties properties) {
        if (editor != null) {
            // The Open flag is written here but is not read by open itself.
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", Boolean.toString(editor.isVisible()));
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", Integer.toString(editor.getX()));
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", Integer.toString(editor.getY()));
            if (editor.isResizable()) {
                properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", Integer.toString(editor.getWidth()));
                properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", Integer.toString(editor.getHeight()));
            }
        }
    }
}
