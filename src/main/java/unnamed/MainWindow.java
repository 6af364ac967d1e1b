package unnamed;

import static unnamed.Messages.translate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

import com.telsatix.evrc.PcscLibraryLocator;

/**
 * Main window showing the data read from the card.
 */
public class MainWindow implements ActionListener {

    /**
     * The main application window.
     */
    private JFrame frame;

    /**
     * Status line at the bottom of the window, showing progress and error messages.
     */
    private StatusLabel statusLabel;

    /**
     * Source of the card data shown in the views.
     */
    private DocumentVerifier cardData;

    /**
     * Toolbar button exporting the data; enabled after the data has been read.
     */
    private JButton exportButton;

    /**
     * Toolbar button printing the data; enabled after the data has been read.
     */
    private JButton printButton;

    /**
     * The method {@link #refreshData()} places icons according to the validity of the card data.
     */
    private final JLabel statusIcon = new JLabel("");

    /**
     * The method {@link #refreshData()} sets the label state.
     */
    private JLabel nameLabel;

    /**
     * The method {@link #refreshData()} sets the label state.
     */
    private JLabel documentNumberLabel;

    /**
     * The method {@link #refreshData()} sets the label state.
     */
    private JLabel carNumberLabel;

    /**
     * The method {@link #refreshData()} sets the label state.
     */
    private JLabel authorityLabel;

    /**
     * Text of license.txt, shown in the about dialog.
     */
    private String licenseText = "";

    /**
     * Conveys alphabetically sorted entries found on the card to the table.
     */
    private ResultTablePanel alphabeticView;

    /**
     * Conveys section-sorted entries found on the card to the table.
     */
    private DataTable sectionTable;

    /**
     * Holds the two views in tabs.
     */
    private JTabbedPane tabs;

    /**
     * Starts the program: sets the PC/SC library path and shows the main window.
     *
     * @param args not used
     */
    public static void main(final String[] args) {
        PcscLibraryLocator.configure();
        new MainWindow().buildWindow();
    }

    /**
     * Builds and shows the main window.
     */
    public final void buildWindow() {
        try {
            if (System.getProperty("os.name").contains("Windows")) {
                // Both branches are inside the try block, so if a look and feel cannot be loaded,
                // the error is printed and the default one stays active.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        frame = new JFrame();
        frame.setResizable(true);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        Dimension dim = new Dimension(800, 600);
        frame.setSize(dim);
        frame.setTitle(translate("app.title"));
        // loadIcon throws IllegalStateException when an image resource is missing, so a missing
        // icon stops the window from being built.
        frame.setIconImage(loadIcon("README_zula").getImage());
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        // The size is clamped to the screen only after setSize, so it affects the centring offset
        // and not the frame size; on a 1024x768 screen the offset is (112, 84).
        if (dim.height > screenSize.height) {
            dim.height = screenSize.height;
        }
        if (dim.width > screenSize.width) {
            dim.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - dim.width) / 2, (screenSize.height - dim.height) / 2);
        final Container content = frame.getContentPane();
        content.setLayout(new BorderLayout(5, 10));
        cardData = new DocumentVerifier();
        alphabeticView = new ResultTablePanel(cardData);
        // The "sections" text is parsed as "name:TAG,TAG;name:TAG", so a missing key passes the
        // literal key to DataTable, and DataTable cannot parse it.
        sectionTable = new DataTable(cardData, translate("sections"));
        JPanel topPanel = new JPanel(new BorderLayout());
        JToolBar toolBar = new JToolBar("Still draggable");
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.setBorderPainted(false);
        JButton readButton = createToolButton("readme_p", "read", "Liest die Daten");
        // With no readers listed, the read button is disabled and the status shows error E001.
        if (cardData.getReaderNames().size() == 0) {
            readButton.setEnabled(false);
        }
        toolBar.add(readButton);
        exportButton = createToolButton("save_p", "export", "Export");
        exportButton.setEnabled(false);
        toolBar.add(exportButton);
        printButton = createToolButton("print", "print", "Drucken");
        printButton.setEnabled(false);
        toolBar.add(printButton);
        JButton changeTerminalButton = createToolButton("card_p", "terminal", "Zeigt die Auswahl der Kartenleser");
        // Choosing a terminal is only enabled when there are at least two readers to pick from.
        if (cardData.getReaderNames().size() < 2) {
            changeTerminalButton.setEnabled(false);
        }
        toolBar.add(changeTerminalButton);
        toolBar.add(createToolButton("info_p", "about", "Zeigt About-Dialog"));
        topPanel.add(toolBar, BorderLayout.CENTER);
        topPanel.add(new JLabel(loadIcon("oesd_logo.png")), BorderLayout.EAST);
        content.add(topPanel, BorderLayout.PAGE_START);
        topPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        tabs = new JTabbedPane(JTabbedPane.TOP);
        tabs.setFont(tabs.getFont().deriveFont(Font.BOLD, 12));
        tabs.add(translate("sectionView"), sectionTable.getView());
        tabs.add(translate("alphabView"), alphabeticView.createScrollPane());
        JPanel centerPanel = new JPanel(new BorderLayout());
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel dataPanel = new JPanel(layout);
        nameLabel = new JLabel("");
        documentNumberLabel = new JLabel("");
        carNumberLabel = new JLabel("");
        authorityLabel = new JLabel("");
        authorityLabel.setFont(nameLabel.getFont());
        JLabel nameCaptionLabel = new JLabel(" " + translate("name") + " ");
        JLabel documentNumberCaptionLabel = new JLabel(" " + translate("document.nr") + " ");
        JLabel carNumberCaptionLabel = new JLabel(" " + translate("car.nr") + " ");
        JLabel authorityCaptionLabel = new JLabel(" " + translate("car.authority") + " ");
        final JLabel statusCaptionLabel = new JLabel(translate("data.valid") + " ");
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        statusIcon.setHorizontalAlignment(SwingConstants.LEFT);
        statusCaptionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        authorityCaptionLabel.setPreferredSize(new Dimension(170, 20));
        constraints.gridx = 0;
        constraints.gridy = 0;
        layout.setConstraints(nameCaptionLabel, constraints);
        dataPanel.add(nameCaptionLabel);
        constraints.gridx = 1;
        layout.setConstraints(nameLabel, constraints);
        dataPanel.add(nameLabel);
        constraints.gridx = 0;
        constraints.gridy = 1;
        layout.setConstraints(carNumberCaptionLabel, constraints);
        dataPanel.add(carNumberCaptionLabel);
        constraints.gridx = 1;
        layout.setConstraints(carNumberLabel, constraints);
        dataPanel.add(carNumberLabel);
        constraints.gridx = 0;
        constraints.gridy = 2;
        layout.setConstraints(documentNumberCaptionLabel, constraints);
        dataPanel.add(documentNumberCaptionLabel);
        constraints.gridx = 1;
        layout.setConstraints(documentNumberLabel, constraints);
        dataPanel.add(documentNumberLabel);
        constraints.gridx = 0;
        constraints.gridy = 3;
        layout.setConstraints(authorityCaptionLabel, constraints);
        dataPanel.add(authorityCaptionLabel);
        constraints.gridx = 1;
        // The authority label spans two rows so that a long authority name has room for a second
        // line.
        constraints.gridheight = 2;
        layout.setConstraints(authorityLabel, constraints);
        dataPanel.add(authorityLabel);
        // The validity panel gets a fresh layout and constraints, so the fill, weight and
        // gridheight values set above do not carry over into it.
        constraints = new GridBagConstraints();
        layout = new GridBagLayout();
        constraints.anchor = GridBagConstraints.WEST;
        JPanel validityPanel = new JPanel(layout);
        constraints.gridx = 0;
        constraints.gridy = 0;
        layout.setConstraints(statusCaptionLabel, constraints);
        validityPanel.add(statusCaptionLabel);
        constraints.gridx = 1;
        statusIcon.setPreferredSize(new Dimension(50, 28));
        layout.setConstraints(statusIcon, constraints);
        validityPanel.add(statusIcon);
        JPanel dataControlPanel = new JPanel(new BorderLayout(10, 10));
        dataControlPanel.add(dataPanel, BorderLayout.WEST);
        dataControlPanel.add(validityPanel, BorderLayout.EAST);
        dataControlPanel.setBorder(BorderFactory.createTitledBorder(translate("data.control")));
        dataControlPanel.setPreferredSize(new Dimension(800, 130));
        centerPanel.add(dataControlPanel, BorderLayout.NORTH);
        centerPanel.add(tabs, BorderLayout.CENTER);
        content.add(centerPanel, BorderLayout.CENTER);
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createTitledBorder("Status"));
        String text = translate("insert.card");
        if (cardData.getReaderNames().size() == 0) {
            text = new CardAccessException("E001").getMessage();
        }
        statusLabel = new StatusLabel(text);
        statusLabel.setForeground(Color.red);
        statusLabel.setBlinking(true);
        panel.add(statusLabel);
        panel.setPreferredSize(new Dimension(100, 75));
        content.add(panel, BorderLayout.SOUTH);
        // The license text is read before the window is shown; if the read fails, the about dialog
        // shows an empty text.
        loadLicense();
        frame.setVisible(true);
    }

    /**
     * Reads the text file <code>license.txt</code> from the "META-INF" directory as UTF-8 data into
     * {@link #licenseText}; read errors are ignored.
     */
    private void loadLicense() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(MainWindow.class
                    .getResourceAsStream("/META-INF/license.txt"), Charset.forName("UTF8")));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    // Line endings are normalised to '\n', and the text gets a trailing newline.
                    sb.append(line).append('\n');
                }
                licenseText = sb.toString();
            } finally {
                in.close();
            }
        } catch (IOException ex) { // NO OP
        }
    }

    /**
     * Creates a button consistently initialized with a given label and the remaining parameter values.
     *
     * @param iconName   the name of the icon shown on the button
     * @param command    the command of the button, also the key of its translated label
     * @param tooltip    the hint to appear when the mouse cursor is hanging over the button
     * @return the new object
     */
    private JButton createToolButton(String iconName, String command, String tooltip) {
        JButton button = new JButton(translate(command));
        button.setActionCommand(command);
        button.setToolTipText(tooltip);
        button.addActionListener(this);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setIcon(loadIcon(iconName));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        return button;
    }

    /**
     * Returns the icon found under "/META-INF/images/" in the classpath; a name without extension gets ".gif" appended.
     *
     * @param name     the name of the icon
     * @return the created object
     */
    private ImageIcon loadIcon(String name) {
        final StringBuilder icon = new StringBuilder(name);
        // A name containing a dot is taken as already having an extension; "oesd_logo.png" stays
        // as it is, while "print" becomes "print.gif".
        if (icon.indexOf(".") == -1) {
            icon.append(".gif");
        }
        icon.insert(0, "/META-INF/images/");
        final URL url = getClass().getResource(icon.toString());
        if (url != null) {
            return new ImageIcon(url);
        } else {
            throw new IllegalStateException("Icon " + name + " not found");
        }
    }

    /**
     * Shows the message of the exception in red in the status line.
     *
     * @param ex the error to show
     */
    private void showError(final CardAccessException ex) {
        statusLabel.setForeground(Color.RED);
        statusLabel.setText(ex.getMessage());
    }

    /**
     * Shows a status text in black in the status line; null clears it.
     *
     * @param status the text to show
     */
    private void showStatus(String status) {
        if (status == null) {
            status = "";
        }
        statusLabel.setForeground(Color.BLACK);
        statusLabel.setText(status);
    }

    /**
     * Dispatches the commands of the toolbar buttons.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        String cmd = e.getActionCommand();
        try {
            if ("read".equals(cmd)) {
                // The busy indicator is turned off before reading starts.
                statusLabel.setBlinking(false);
                try {
                    // All views are cleared before reading, so a failed read leaves no data from
                    // the previous card on screen.
                    nameLabel.setText(null);
                    documentNumberLabel.setText(null);
                    carNumberLabel.setText(null);
                    authorityLabel.setText(null);
                    alphabeticView.clear();
                    sectionTable.clear();
                    statusIcon.setIcon(null);
                    exportButton.setEnabled(false);
                    exportButton.setToolTipText(null);
                    printButton.setEnabled(false);
                    printButton.setToolTipText(null);
                    refreshData();
                } catch (CardAccessException ex) {
                    // On E014 the user picks a reader and reading is retried once; if the retry
                    // also fails, the outer handler shows the error.
                    if ("E014".equals(ex.getErrorCode())) {
                        showStatus(null);
                        chooseReader();
                        refreshData();
                        return;
                    }
                    showError(ex);
                }
            } else if ("export".equals(cmd)) {
                alphabeticView.exportTo(frame);
            } else if ("terminal".equals(cmd)) {
                chooseReader();
            } else if ("print".equals(cmd)) {
                alphabeticView.print();
            } else if ("about".equals(cmd)) {
                String message = translate("aboutTitle");
                ImageIcon icon = loadIcon("ZulaReaderIcon");
                AboutDialog dialog = new AboutDialog(frame, message, licenseText, icon);
                dialog.setVisible(true);
            }
        } catch (IOException ioEx) {
            showError(new CardAccessException("E021", ioEx));
            return;
        } catch (CardAccessException ex) {
            showError(ex);
            return;
        }
    }

    /**
     * Offers a list of all card reader terminals and sends the selected one back to DocumentVerifier.
     */
    private void chooseReader() {
        // The reader list doubles as the terminal list and must hold Strings, otherwise the array
        // cast fails.
        List readers = cardData.getReaderNames();
        String[] terminals = (String[]) readers.toArray(new String[readers.size()]);
        String msg = translate("choose.reader");
        String title = translate("choose.reader.title");
        ImageIcon icon = loadIcon("card_p");
        String initial = cardData.getReaderName();
        String reader = (String) JOptionPane.showInputDialog(frame, msg, title, JOptionPane.PLAIN_MESSAGE, icon,
                terminals, initial);
        // A cancelled dialog returns null and an empty choice is ignored, so the current reader
        // stays selected.
        if (reader != null && reader.length() > 0) {
            cardData.setReaderName(reader);
        }
    }

    /**
     * The sequence of setter method invocations will result in data possibly displayed in several independent widgets of
     * this GUI.
     * @throws CardAccessException if reading the data fails
     */
    private void refreshData() throws CardAccessException {
        showStatus(translate("data.being.read"));
        // The data is loaded before any view is refreshed; if load throws, the views stay in the
        // cleared state set by the caller.
        cardData.load();
        alphabeticView.reload();
        sectionTable.populate();
        // If only one part of the name is present, trim removes the leftover space between the
        // parts.
        String name = cardData.lookup(DataTag.C12) + " " + cardData.lookup(DataTag.C11);
        nameLabel.setText(name.trim());
        carNumberLabel.setText(cardData.lookup(DataTag.A));
        documentNumberLabel.setText(cardData.lookup(DataTag.UNIQUE_SERIAL_NUMBER));
        authorityLabel.setText(cardData.lookup(DataTag.PROPER_AUTHORITY_NAME));
        ImageIcon icon = loadIcon("status_green");
        // Validity of the data takes priority: stored-data status is only reported when the data
        // is valid.
        if (!cardData.isValid()) {
            showStatus(translate("data.not.valid"));
            icon = loadIcon("status_red");
        } else if (!cardData.isAuthenticated()) {
            showStatus(translate("card.not.valid"));
            icon = loadIcon("status_red");
        } else {
            showStatus(translate("data.read"));
        }
        statusIcon.setIcon(icon);
        // Export and print are enabled even when the data is invalid, as long as the read itself
        // did not throw.
        exportButton.setEnabled(true);
        exportButton.setToolTipText("Export");
        printButton.setEnabled(true);
        printButton.setToolTipText("Drucken");
    }
}
