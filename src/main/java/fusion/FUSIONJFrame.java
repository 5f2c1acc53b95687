/*
 * Runs a Swing window that collects a multispectral (MX) GeoTIFF, a single-band panchromatic (PAN)
 * GeoTIFF and an output path, checks them with GDAL, and starts a background fusion job. Each
 * Select button opens a file chooser that starts in the last-used directory. The result goes into
 * one of three FileDetails holders, where a null file object means "nothing valid chosen". Inputs
 * are checked for format, band count and sample type when picked. When Generate is pressed they
 * are checked again for matching projection, overlapping extent and equal data type. Only if every
 * check passes is a GenerateFusedDataset worker built, recorded in SwingWorkerArrayList and
 * executed with the progress bar and the controls.
 */
package fusion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.gdal.osr.SpatialReference;

/**
 * Main window. It holds the three file selections, the last-used directory and the chosen
 * technique, all shared by the event handlers below.
 */
public class FUSIONJFrame extends javax.swing.JFrame {

    /**
     * MX selection. A null file object marks "not chosen or rejected", and the Generate handler
     * refuses to start in that case.
     */
    FileDetails MXDatasetFile;
    FileDetails PANDatasetFile;
    FileDetails FusedDatasetFile;
    /**
     * Technique name taken from the combo box text. It is null until the combo fires an event or
     * Generate runs, and Generate always reads it afresh before use.
     */
    String FusionTechnique;
    /**
     * Directory of the last chosen file, used as the start folder of the next chooser. While it is
     * null the chooser opens in the process's current directory.
     */
    File WorkingDir;
    /**
     * Scratch slot for the last chooser result. Each Select handler overwrites it, so it never
     * keeps a value between picks.
     */
    File InputFileObject;
    /**
     * Font for the Generate button, applied in the constructor after the generated layout has
     * created the button.
     */
    Font fontGenerateButton = new Font("Ariel", Font.BOLD | Font.ITALIC, 12);
    Font fontProgessBar = new Font("Ariel", Font.BOLD | Font.ITALIC, 10);
    /**
     * Image produced by the logo helper, used as the window icon.
     */
    BufferedImage logoImage;
    /**
     * Workers started from this window. The list is cleared at each Generate press and then holds
     * only the newest worker, and the list itself is handed to that worker.
     */
    ArrayList<SwingWorker> SwingWorkerArrayList;
    /**
     * Gates every diagnostic print to standard output. The GDAL error messages sent to standard
     * error are printed regardless.
     */
    boolean debug_flag = false;

    /**
     * The constructor depends on initComponents running first, because every Swing field it styles
     * is created there and would still be null otherwise.
     */
    public FUSIONJFrame() {
        initComponents();
        // The three holders start empty, so Generate refuses to run until all three Select
        // handlers have succeeded.
        SwingWorkerArrayList = new ArrayList<>();
        MXDatasetFile = new FileDetails();
        PANDatasetFile = new FileDetails();
        FusedDatasetFile = new FileDetails();
        WorkingDir = null;
        InputFileObject = null;
        // The progress bar draws its percentage string in blue on white.
        ProgressBar.setFont(fontProgessBar);
        ProgressBar.setForeground(Color.BLUE);
        ProgressBar.setBackground(Color.WHITE);
        ProgressBar.setStringPainted(true);
        GenerateFusedDatasetButton.setFont(fontGenerateButton);
        GenerateFusedDatasetButton.setForeground(Color.BLUE);
        // The path fields are read-only, so a path can only come from the chooser and the checks
        // that follow it.
        MXDatasetFileTextField.setEditable(false);
        PANDatasetFileTextField.setEditable(false);
        FusedDatasetFileTextField.setEditable(false);
        // The generated logo becomes the icon shown in the title bar and task switcher.
        logo logo1 = new logo();
        logoImage = logo1.generateLogo();
        setIconImage(logoImage);
    }
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds four titled panels (fusion type, input, output, progress), plus a row with two
        // link labels and a help button, and a version label below them.
        InputSelectionPanel = new javax.swing.JPanel();
        MXDatasetLabel = new javax.swing.JLabel();
        MXDatasetFileTextField = new javax.swing.JTextField();
        MXDatasetButton = new javax.swing.JButton();
        PANDatasetLabel = new javax.swing.JLabel();
        PANDatasetFileTextField = new javax.swing.JTextField();
        PANDatasetButton = new javax.swing.JButton();
        OutputSelectionPanel = new javax.swing.JPanel();
        OutputDatasetLabel = new javax.swing.JLabel();
        FusedDatasetFileTextField = new javax.swing.JTextField();
        FUSIONDatasetButton = new javax.swing.JButton();
        GenerateFusedDatasetButton = new javax.swing.JButton();
        ProgresPanel = new javax.swing.JPanel();
        ProgressBar = new javax.swing.JProgressBar();
        url_NRSCLabel = new javax.swing.JLabel();
        HelpNDisclaimerButton = new javax.swing.JButton();
        url_BHUVANLabel = new javax.swing.JLabel();
        VersionLabel = new javax.swing.JLabel();
        FusionTypePanel = new javax.swing.JPanel();
        FusionTypeComboBox = new javax.swing.JComboBox<>();
        FusionTechniqueLabel = new javax.swing.JLabel();

        // Closing the window ends the JVM, so a fusion job still running on its worker thread
        // stops with it.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Image Fusion Tool");

        InputSelectionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Input Selection", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11), new java.awt.Color(0, 102, 204))); // NOI18N

        MXDatasetLabel.setText("MX Dataset");

        MXDatasetFileTextField.setMaximumSize(new java.awt.Dimension(6, 20));

        MXDatasetButton.setText("Select");
        // Each listener only forwards the event to a named handler method further down.
        MXDatasetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MXDatasetButtonActionPerformed(evt);
            }
        });

        PANDatasetLabel.setText("PAN Dataset");

        PANDatasetFileTextField.setMaximumSize(new java.awt.Dimension(6, 20));

        PANDatasetButton.setText("Select");
        PANDatasetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PANDatasetButtonActionPerformed(evt);
            }
        });

        // The input panel uses GroupLayout: each row is a label, then a 237 px field, then a 93 px
        // button, with a stretchable gap after the label.
        javax.swing.GroupLayout InputSelectionPanelLayout = new javax.swing.GroupLayout(InputSelectionPanel);
        InputSelectionPanel.setLayout(InputSelectionPanelLayout);
        InputSelectionPanelLayout.setHorizontalGroup(
            InputSelectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(InputSelectionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(InputSelectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(InputSelectionPanelLayout.createSequentialGroup()
                        .addComponent(MXDatasetLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 24, Short.MAX_VALUE)
                        .addComponent(MXDatasetFileTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 237, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(MXDatasetButton, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(InputSelectionPanelLayout.createSequentialGroup()
                        .addComponent(PANDatasetLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(PANDatasetFileTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 237, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(PANDatasetButton, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // In the vertical group the PAN row sits above the MX row, although the horizontal group
        // lists MX first.
        InputSelectionPanelLayout.setVerticalGroup(
            InputSelectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, InputSelectionPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(InputSelectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(PANDatasetLabel)
                    .addComponent(PANDatasetFileTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(PANDatasetButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(InputSelectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(MXDatasetLabel)
                    .addComponent(MXDatasetFileTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(MXDatasetButton))
                .addContainerGap())
        );

        // The output panel has the output path row, with the Generate button on its own row 142 px
        // in from the left.
        OutputSelectionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Output Selection", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11), new java.awt.Color(0, 102, 204))); // NOI18N

        OutputDatasetLabel.setText("Output File");
        OutputDatasetLabel.setToolTipText("");

        FusedDatasetFileTextField.setMaximumSize(new java.awt.Dimension(6, 20));

        FUSIONDatasetButton.setText("Select");
        FUSIONDatasetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FUSIONDatasetButtonActionPerformed(evt);
            }
        });

        // This button starts validation and the fusion job, and its font and colour are changed in
        // the constructor.
        GenerateFusedDatasetButton.setText("Generate Fused Dataset");
        GenerateFusedDatasetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                GenerateFusedDatasetButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout OutputSelectionPanelLayout = new javax.swing.GroupLayout(OutputSelectionPanel);
        OutputSelectionPanel.setLayout(OutputSelectionPanelLayout);
        OutputSelectionPanelLayout.setHorizontalGroup(
            OutputSelectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(OutputSelectionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(OutputDatasetLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(FusedDatasetFileTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 235, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(FUSIONDatasetButton, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addGroup(OutputSelectionPanelLayout.createSequentialGroup()
                .addGap(142, 142, 142)
                .addComponent(GenerateFusedDatasetButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        OutputSelectionPanelLayout.setVerticalGroup(
            OutputSelectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(OutputSelectionPanelLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(OutputSelectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(OutputDatasetLabel)
                    .addComponent(FusedDatasetFileTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(FUSIONDatasetButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(GenerateFusedDatasetButton)
                .addGap(0, 11, Short.MAX_VALUE))
        );

        // The progress bar stretches to the panel width and keeps its preferred height.
        ProgresPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Progress", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11), new java.awt.Color(0, 102, 204))); // NOI18N

        javax.swing.GroupLayout ProgresPanelLayout = new javax.swing.GroupLayout(ProgresPanel);
        ProgresPanel.setLayout(ProgresPanelLayout);
        ProgresPanelLayout.setHorizontalGroup(
            ProgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, ProgresPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(ProgressBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        ProgresPanelLayout.setVerticalGroup(
            ProgresPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(ProgresPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(ProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The click handler builds its URI from this label's text, so editing this text changes
        // where the browser goes.
        url_NRSCLabel.setText("www.nrsc.gov.in");
        url_NRSCLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                url_NRSCLabelMouseClicked(evt);
            }
        });

        HelpNDisclaimerButton.setText("Help & Disclaimer");
        HelpNDisclaimerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                HelpNDisclaimerButtonActionPerformed(evt);
            }
        });

        // The click handler for this label uses a fixed URI, not this text.
        url_BHUVANLabel.setText("bhuvan.nrsc.gov.in");
        url_BHUVANLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                url_BHUVANLabelMouseClicked(evt);
            }
        });

        // The version notice is bold blue and sits on the last row of the window.
        VersionLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        VersionLabel.setForeground(new java.awt.Color(0, 0, 255));
        VersionLabel.setText("This is Beta version for user evaluation and feedback");

        FusionTypePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Fusion Type Selection", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11), new java.awt.Color(0, 102, 204))); // NOI18N

        // The selected item's text becomes the technique string given to GenerateFusedDataset. The
        // first entry, HPF, is selected by default.
        FusionTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "HPF", "SVR", "Brovey", "IHS", "YIQ" }));
        FusionTypeComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FusionTypeComboBoxActionPerformed(evt);
            }
        });

        FusionTechniqueLabel.setText("Fusion Technique");
        FusionTechniqueLabel.setToolTipText("");

        // The label is fixed at 101 px and the combo keeps its preferred width, with 120 px of
        // space kept to its right.
        javax.swing.GroupLayout FusionTypePanelLayout = new javax.swing.GroupLayout(FusionTypePanel);
        FusionTypePanel.setLayout(FusionTypePanelLayout);
        FusionTypePanelLayout.setHorizontalGroup(
            FusionTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, FusionTypePanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(FusionTechniqueLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 101, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(FusionTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(120, 120, 120))
        );
        FusionTypePanelLayout.setVerticalGroup(
            FusionTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(FusionTypePanelLayout.createSequentialGroup()
                .addGroup(FusionTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(FusionTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(FusionTechniqueLabel))
                .addGap(0, 13, Short.MAX_VALUE))
        );

        // Top to bottom the order is: fusion type, input, output, progress, the links and help
        // row, then the version label. All panels stretch horizontally.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(InputSelectionPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(OutputSelectionPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(ProgresPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(54, 54, 54)
                                .addComponent(VersionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 307, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(url_NRSCLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 99, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(46, 46, 46)
                                .addComponent(HelpNDisclaimerButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(url_BHUVANLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 111, javax.swing.GroupLayout.PREFERRED_SIZE))))
                    .addComponent(FusionTypePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(FusionTypePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(InputSelectionPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(OutputSelectionPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ProgresPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(url_NRSCLabel)
                    .addComponent(HelpNDisclaimerButton)
                    .addComponent(url_BHUVANLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(VersionLabel)
                .addContainerGap())
        );

        // pack sizes the frame to the preferred sizes computed by the layouts above.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * Clears the old MX choice before opening the chooser, so a cancel or a rejected file leaves
     * nothing stale. MX needs at least three bands.
     */
    private void MXDatasetButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_MXDatasetButtonActionPerformed
        boolean status = false;
        MXDatasetFile.setFileObject(null);
        MXDatasetFileTextField.setText("");
        InputFileObject = getSelectedFileFromJFileChooserDialogue("MX Dataset File", "tif");
        if (InputFileObject != null) {
            MXDatasetFile.setFileName(InputFileObject.getAbsolutePath());
            // testDatasetFile nulls the file object itself on rejection, so only a passing file
            // gets its path shown.
            status = testDatasetFile(MXDatasetFile, 3);
            if (status == true) {
                MXDatasetFileTextField.setText(MXDatasetFile.getAbsoluteFileName());
            }
        }
    }//GEN-LAST:event_MXDatasetButtonActionPerformed

    /**
     * Same flow as the MX handler, but PAN must have exactly one band.
     */
    private void PANDatasetButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_PANDatasetButtonActionPerformed
        boolean status = false;
        PANDatasetFile.setFileObject(null);
        PANDatasetFileTextField.setText("");
        InputFileObject = getSelectedFileFromJFileChooserDialogue("PAN Dataset File", "tif");
        if (InputFileObject != null) {
            PANDatasetFile.setFileName(InputFileObject.getAbsolutePath());
            // With 1 as the required count, testDatasetFile demands exactly one band rather than a
            // minimum.
            status = testDatasetFile(PANDatasetFile, 1);
            if (status == true) {
                PANDatasetFileTextField.setText(PANDatasetFile.getAbsoluteFileName());
            }
        }
    }//GEN-LAST:event_PANDatasetButtonActionPerformed

    /**
     * Resets only the displayed paths. The FileDetails holders keep their files unless
     * SetAllFileObjectsToNULL is also called.
     */
    public void ClearAllTextFields() {
        MXDatasetFileTextField.setText("");
        PANDatasetFileTextField.setText("");
        FusedDatasetFileTextField.setText("");
    }

    /**
     * Marks all three selections as not chosen, which makes Generate refuse until each is picked
     * again.
     */
    public void SetAllFileObjectsToNULL() {
        MXDatasetFile.setFileObject(null);
        PANDatasetFile.setFileObject(null);
        FusedDatasetFile.setFileObject(null);
    }

    /**
     * Shows a modal open dialog limited to files and returns the chosen File. It returns null on
     * cancel, or when the dialog is closed or fails, since SelectedFile starts as null.
     */
    public File getSelectedFileFromJFileChooserDialogue(String title, String extension) {
        JFileChooser fc;
        File SelectedFile = null;
        if (WorkingDir != null) {
            fc = new JFileChooser(WorkingDir);
        } else {
            // "." resolves against the process's working directory.
            fc = new JFileChooser(".");
        }
        fc.setDialogTitle("Select " + title);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Removing the "All files" filter leaves only the extension filter in the type list.
        fc.setAcceptAllFileFilterUsed(false);
        // FileNameExtensionFilter matches the extension case-insensitively, so "a.TIF" is listed
        // but "a.tiff" is not. A name typed by hand is returned as typed, whatever its extension.
        fc.setFileFilter(new FileNameExtensionFilter(extension, extension));
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {            //user has selected the file                          
            SelectedFile = fc.getSelectedFile();
            if(debug_flag)
            {
            System.out.println("Selected File : " + SelectedFile.getAbsolutePath());
            }
            // The parent of the chosen file becomes the next start folder, but only if that
            // directory exists. A name typed into a missing folder keeps the old WorkingDir.
            File directory = fc.getSelectedFile().getParentFile();
            if (directory.exists()) {
                WorkingDir = directory;
            }
        } else if (returnVal == JFileChooser.CANCEL_OPTION) {
            SelectedFile = null;
        }

        return SelectedFile;
    }

    /**
     * Checks that the file opens as a GeoTIFF, has the band count asked for and stores Int16 or
     * UInt16 samples in band 1. A count of 1 means exactly one band; any other count is a minimum,
     * so the MX call with 3 accepts 3, 4 or more bands. Each rejection shows an error dialog and
     * returns false; a file that GDAL cannot open is refused without one. A refused file is
     * cleared from SourceFile.
     */
    public boolean testDatasetFile(FileDetails SourceFile, int requiredBands) {
        try {
            // Drivers are registered in every GDAL-using method, so each works whatever order they
            // are called in.
            gdal.AllRegister();
            // gdal.Open returns null for a file it cannot read. The next line then throws, and
            // control lands in the catch below.
            Dataset sourceDataset = gdal.Open(SourceFile.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
            Driver sourceDriver = sourceDataset.GetDriver();
            if(debug_flag)
            {
            System.out.println("Driver: " + sourceDriver.getShortName() + "/" + sourceDriver.getLongName());
            }
            // The geotransform is read here only for the debug print of the pixel size.
            double sourceGeoTransform[] = new double[6];
            sourceDataset.GetGeoTransform(sourceGeoTransform);
            if(debug_flag)
            {
            System.out.println("Pixel Size = (" + sourceGeoTransform[1] + "," + sourceGeoTransform[5] + ")");
            }
            // The check matches on the driver short name, so only the GeoTIFF driver passes and
            // any other readable raster is refused.
            if (!sourceDriver.getShortName().contains("GTiff")) {
                String message = new String("File : " + SourceFile + " is not a valid GeoTiff File");
                JOptionPane.showMessageDialog(null, message, "Not GeoTiff File", JOptionPane.ERROR_MESSAGE);
                // Every refusal path clears the selection and releases the native dataset before
                // returning.
                SourceFile.setFileObject(null);
                sourceDataset.delete();
                return false;
            }
            if (requiredBands == 1) {
                if (sourceDataset.GetRasterCount() != requiredBands) {
                    String message = new String("Selected File : " + SourceFile
                            + " is having : " + sourceDataset.GetRasterCount() + " Bands"
                            + "\n Required Bands = " + requiredBands);
                    JOptionPane.showMessageDialog(null, message, "Source Dataset is Multi Band", JOptionPane.ERROR_MESSAGE);
                    SourceFile.setFileObject(null);
                    sourceDataset.delete();
                    return false;
                }
            }
            // For the MX call with 3, a file with 4 bands passes and one with 2 is refused. For
            // PAN the exact check above has already run.
            if (sourceDataset.GetRasterCount() < requiredBands) {
                String message = new String("Selected File : " + SourceFile
                        + " is having : " + sourceDataset.GetRasterCount() + " Bands"
                        + "\n Required Bands = " + requiredBands);
                JOptionPane.showMessageDialog(null, message, "Less No Bands in Source File", JOptionPane.ERROR_MESSAGE);
                SourceFile.setFileObject(null);
                sourceDataset.delete();
                return false;
            }

            // Only band 1 is checked. A substring test on the GDAL type name lets both "Int16" and
            // "UInt16" pass (and "CInt16"), and refuses Byte or Float32.
            if (!gdal.GetDataTypeName(sourceDataset.GetRasterBand(1).GetRasterDataType()).contains("Int16")) {
                String message = new String("Tiff Files with Short DataType is only supported."
                        + "\nSelected File : " + SourceFile + " DataType = "
                        + gdal.GetDataTypeName(sourceDataset.GetRasterBand(1).GetRasterDataType()));

                JOptionPane.showMessageDialog(null, message, "Unsupported Data Type", JOptionPane.ERROR_MESSAGE);
                SourceFile.setFileObject(null);
                sourceDataset.delete();
                return false;
            }
            // A file that passes is closed right away, and later checks reopen it by path.
            sourceDataset.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        SourceFile.setFileObject(null);
        return false;
    }

    private void url_NRSCLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_url_NRSCLabelMouseClicked
        try {
            // the label shows the host only, so a scheme is needed for an absolute URI
            Desktop.getDesktop().browse(URI.create("http://" + url_NRSCLabel.getText()));
        } catch (Exception e) {
        }
    }//GEN-LAST:event_url_NRSCLabelMouseClicked

    /**
     * Builds a read-only, word-wrapped text area of 50 columns inside a 500 by 200 scroll pane and
     * shows it in a modal information dialog.
     */
    private void HelpNDisclaimerButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_HelpNDisclaimerButtonActionPerformed
        JPanel helpPanel = new JPanel();
        helpPanel.setSize(512, 512);
        helpPanel.setBounds(0, 0, 512, 512);
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setColumns(50);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JScrollPane areaScrollPane = new JScrollPane(textArea);
        // The vertical scroll bar is always shown because the text is far longer than the 200 px
        // view.
        areaScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        areaScrollPane.setPreferredSize(new Dimension(500, 200));
        helpPanel.setLayout(new FlowLayout());
        helpPanel.add(areaScrollPane);
        // Help, requirements, input rules and disclaimer text. The rules it states (one PAN band,
        // GeoTIFF inputs) are the ones testDatasetFile enforces.
        String message = new String("Help"
                + "\nThis utility is for creating Fused output product using PAN  and Multispectral data sets. \n\n" +
"Hardware and software requirements\n" +
"Computer System with minimum 4 GB RAM and any Operating System with preinstalled JavaRuntime Environment (JRE)Build 1.8.0_65 or higher.  \n" + 
"Installed GDAL libraries (Version 2.0 or higher) \n\n" + 
"Update Environment Variable Settings\n" + 
"Add Java installation directory at the end of \u2018path\u2019 variable inside Environment Variable Settings of your system.\n" + 
"Add GDAL Home directory, GDAL data and GDAL Plug-ins directory in path. \n\n" + 
"Invoking Fusion Program\n" + 
"Run fusion.bat batch file to execute the JAR file in windows system\n" + 
"(Or)\n" +
"Type the following command in thecommand / terminal window of your operating system.\n" + 
"java -Xms4096m \u2013jar fusion.jar\t\n\t\n" + 
"(Give full path of java command & full path of FUSION.jar incase if above command doesn\u2019t work)\n\n" +  
"If your system is having more memory try allocating more memory to JVM using \u2013Xmx option in command mode. (Example: To allocate 8GB of memory: java \u2013Xmx8192m \u2013jar FUSION.jar)\n\n" +
"Download JRE and GDAL Libraries\n" + 
"Java SE can be downloaded and installed from Oracle website (www.oracle.com).\n" + 
"GDAL libraries can be downloaded and installed from GDAL website (www.gisinternals.com).\n\n" + 
"Input and Output requirement:\n"+
"Input files should be in GeoTiff format and pan file should have single band with multispectral file having more than 3 bands.  Out file format will always be in GeoTiff file with same projection parameter as that of input. " +
"Input files should contain InfraRed, Red and Green. These individual PAN and multispectral file should be co registered.\n\n" +
"Select appropriate fusion method, before proceeding to Fusion.  It will also support any multispectral data. " +
"InfraRed band is Band 4, Red is Band 3 and Green is Band 2 in Indian remote Sensing (IRS) satellites. " +
"The following methods are provided as a part of the Fusion Toolbox. \n" +
"HPF : High pass Filtering, SVR : Synthetic Variable Ratio, Brovey, IHS: Intensity, Hue and Saturation, " +
"YIQ : Y representing Luminance, I and Q representing chrominance Information. \n\n" + 
"This software utility may also work with any other sensor data provided they meet the above requirement. " +
"However its functionality is tested only with Cartosat-1 PAN and Resourcesat-2 L4Mx  data.\n\n" +
"Disclaimer\n" + 
"1.\tThis software product is provided by NRSC \"as is\" and conveys no license or title under any patent, copyright, or mask work right to the product. " +
"NRSC reserves the right to make changes in the software without notification. " + 
"NRSC also make no representation or warranty that such application will be suitable for the specified use without further testing or modification. " +
"There are inherent dangers in the use of any software, and you are solely responsible for determining whether this software product is compatible with your computer and other software " +
"installed on your computer. " +
"You are also solely responsible for the protection of your system and backup of your data, and NRSC will not be liable for any damages you may suffer in connection with using, " +
"modifying, or distributing this software.\n" +
"2.\tThis software utility is one of the modules implemented based upon the standard algorithms available in the literature. "+
"Apart from this, many other techniques are also available in the literature. User on its sole discretion may adopt this utility for creating fused product.\n"+
"3.\tThis software generates PAN sharpened product, which is not a replacement of originally acquired Multi-spectral image acquired at that spatial resolution. " +
"\n\n" +
"\n" +
"About\n" + 
"This software utility is developed for user to PAN sharpened product at their end. Following are the relevant information regarding this:\n" + 
"\n"+
"1.\tIt is written in JAVA and require any GDAL  library (Version 2.0 or higher).\n" +
"2.\tThis is a Beta version and for user evaluation and feedback.");
        
        textArea.setText(message);
        // Moving the caret to 0 keeps the view at the start of the text rather than scrolled to
        // its end.
        textArea.setCaretPosition(0);
        // With a null parent the dialog is centred on the screen rather than on this window.
        JOptionPane.showMessageDialog(null, helpPanel, "Help & Disclaimer", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_HelpNDisclaimerButtonActionPerformed

    /**
     * Opens a fixed address in the default browser. Any failure, such as no desktop support, is
     * ignored silently.
     */
    private void url_BHUVANLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_url_BHUVANLabelMouseClicked
        try {
            Desktop.getDesktop().browse(URI.create("http://www.bhuvan.nrsc.gov.in"));
        } catch (Exception e) {
        }
    }//GEN-LAST:event_url_BHUVANLabelMouseClicked

    /**
     * Resets the progress bar, checks the inputs in a fixed order, and starts the fusion worker
     * only when every check passes. The first failure shows its own dialog and returns.
     */
    private void GenerateFusedDatasetButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_GenerateFusedDatasetButtonActionPerformed
        ProgressBar.setMinimum(0);
        ProgressBar.setMaximum(100);
        ProgressBar.setValue(0);
        // The list is cleared before the checks run, so even a refused attempt leaves it empty.
        SwingWorkerArrayList.clear();
        if (MXDatasetFile.getFileObject() == null) {
            JOptionPane.showMessageDialog(null, "Properly Select input MX Dataset File", "MX Dataset File is null", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (PANDatasetFile.getFileObject() == null) {
            JOptionPane.showMessageDialog(null, "Properly Select input PAN DatasetFile File", "PAN Dataset File is null", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (FusedDatasetFile.getFileObject() == null) {
            JOptionPane.showMessageDialog(null, "Properly Select output Fusion Dataset File", "Output Fusion Dataset Filename is null", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Refuses to fuse a file with itself, using whatever equality FileDetails defines.
        if (MXDatasetFile.equals(PANDatasetFile)) {
            String message = new String("MX & PAN Dataset File names are same");
            message = message.concat("\n MX Dataset Filename : " + MXDatasetFile.getAbsoluteFileName());
            message = message.concat("\n PAN Dataset Filename : " + PANDatasetFile.getAbsoluteFileName());
            JOptionPane.showMessageDialog(null, message, "MX & PAN Dataset File names are same", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The projection, extent and data type checks each reopen both files with GDAL. A file
        // that can no longer be opened fails the first of them.
        if (DoesDatasetsBelongsToSameProjection(MXDatasetFile, PANDatasetFile) == false) {
            String message = new String("MX & PAN Dataset Projections are Differenet");
            message = message.concat("\n MX Dataset Filename : " + MXDatasetFile.getAbsoluteFileName());
            message = message.concat("\n PAN Dataset Filename : " + PANDatasetFile.getAbsoluteFileName());

            JOptionPane.showMessageDialog(null, message, "MX & PAN Dataset Map Projections are Different", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The extent check allows four PAN pixels of overhang at each edge, as worked in
        // DoesDatasetsBelongsToSameArea.
        if (DoesDatasetsBelongsToSameArea(MXDatasetFile, PANDatasetFile) == false) {
            String message = new String("MX & PAN Datasets Extents are not Matching");
            message += new String("\n MX Dataset Filename : " + MXDatasetFile);
            message += new String("\n PAN DatasetFile Filename : " + PANDatasetFile);
            JOptionPane.showMessageDialog(null, message, "PAN Datasets Doesn't fall inside MX Dataset", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // This separates Int16 from UInt16, since the earlier per-file check let both through.
        if (DoesDatasetsBelongsToSameDataType(MXDatasetFile, PANDatasetFile) == false) {
            String message = new String("Select MX & PAN Datasets of same Data Type (Byte/Short/Float)");
            message += new String("\n MX Dataset Filename : " + MXDatasetFile);
            message += new String("\n PAN DatasetFile Filename : " + PANDatasetFile);
            JOptionPane.showMessageDialog(null, message, "MX & PAN Datasets Data Types are not Matching", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Reads the combo again so the technique matches what is shown, even if no change event
        // has fired since startup.
        FusionTechnique = new String(FusionTypeComboBox.getSelectedItem().toString());
        Component[] ButtonsArray;
        // The controls and path fields are handed to the worker together with the progress bar.
        ButtonsArray = new Component[]{MXDatasetButton, PANDatasetButton, FUSIONDatasetButton, GenerateFusedDatasetButton, FusionTypeComboBox};
        JTextField[] TextFieldsArray = new JTextField[]{MXDatasetFileTextField, PANDatasetFileTextField, FusedDatasetFileTextField};

        // Arguments go in the order output, PAN, MX, then the technique, the progress bar, the
        // controls, the fields and the worker list.
        SwingWorker generateFusedDataset = new GenerateFusedDataset(FusedDatasetFile, PANDatasetFile, MXDatasetFile, FusionTechnique, ProgressBar, ButtonsArray, TextFieldsArray, SwingWorkerArrayList);

        // The worker is recorded before execute. execute schedules the work on a background thread
        // and returns at once, so this handler ends while fusion runs.
        SwingWorkerArrayList.add(generateFusedDataset);
        generateFusedDataset.execute();


    }//GEN-LAST:event_GenerateFusedDatasetButtonActionPerformed

    /**
     * Picks the output path, forces a .tif ending, asks before replacing an existing file, and
     * probes that the folder is writable. The field shows the path only if it survived all of
     * that.
     */
    private void FUSIONDatasetButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_FUSIONDatasetButtonActionPerformed

        // The previous output choice is dropped first, so a cancel leaves the output unset.
        FusedDatasetFile.setFileObject(null);
        FusedDatasetFileTextField.setText("");
        InputFileObject = getSelectedFileFromJFileChooserDialogue("Output Fused File", "tif");
        if (InputFileObject == null) {
            FusedDatasetFile.setFileObject(null);
        } else {
            if (InputFileObject != null) {
                // Worked cases: "/d/out" becomes "/d/out.tif". "/d/out.TIF" is kept. "/d/out.tiff"
                // becomes "/d/out.tiff.tif". In "/d/v1.2/out" the last dot lies in a folder name,
                // so ".tif" is appended, giving "/d/v1.2/out.tif".
                if (InputFileObject.getAbsolutePath().lastIndexOf(".") == -1) {
                    FusedDatasetFile.setFileName(new String(InputFileObject.getAbsolutePath() + ".tif"));
                } else {
                    String fileExtension = InputFileObject.getAbsolutePath().substring(InputFileObject.getAbsolutePath().lastIndexOf("."));
                    if (fileExtension.equalsIgnoreCase(".tif")) {
                        FusedDatasetFile.setFileName(new String(InputFileObject.getAbsolutePath()));
                    } else {
                        FusedDatasetFile.setFileName(new String(InputFileObject.getAbsolutePath() + ".tif"));
                    }
                }
                // This depends on setFileName having set a file object for the new path.
                if (FusedDatasetFile.getFileObject().exists()) {
                    int dialogButton = JOptionPane.YES_NO_OPTION;
                    // Answering No, or closing the dialog, clears the choice and returns at once.
                    int dialogResult = JOptionPane.showConfirmDialog(this, FusedDatasetFile + "  : File Already Exists.\nDo you want to replace it?", "Confirm Save As", dialogButton);
                    if (dialogResult == JOptionPane.YES_OPTION) {
                        // Even after a Yes, the folder must still pass the write probe.
                        if (checkWhetherOutputDirectoryIsSuitableForFileCreation() == false) {
                            FusedDatasetFile.setFileObject(null);
                            FusedDatasetFileTextField.setText("");
                        }
                    } else {
                        FusedDatasetFile.setFileObject(null);
                        FusedDatasetFileTextField.setText("");
                        return;
                    }
                } else {
                    // For a new file the folder must pass the same write probe.
                    if (!FusedDatasetFile.getFileObject().exists()) {
                        if (checkWhetherOutputDirectoryIsSuitableForFileCreation() == false) {
                            FusedDatasetFile.setFileObject(null);
                            FusedDatasetFileTextField.setText("");
                        }
                    }
                }
            }
        }
        // The field always reflects the final state: the chosen path, or empty when any step
        // cleared it.
        if (FusedDatasetFile.getFileObject() != null) {
            FusedDatasetFileTextField.setText(FusedDatasetFile.getAbsoluteFileName());
        } else {
            FusedDatasetFileTextField.setText("");
        }

    }//GEN-LAST:event_FUSIONDatasetButtonActionPerformed

    /**
     * Keeps FusionTechnique in step with the combo each time the selection changes.
     */
    private void FusionTypeComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_FusionTypeComboBoxActionPerformed
        FusionTechnique = new String(FusionTypeComboBox.getSelectedItem().toString());
    }//GEN-LAST:event_FusionTypeComboBoxActionPerformed

    /**
     * Compares only the name held in the PROJECTION node of each spatial reference. Parameters
     * such as zone, central meridian or datum are not compared, so two Transverse Mercator grids
     * in different zones count as the same projection. Geographic (latitude/longitude) systems
     * have no PROJECTION node: two of them count as the same, and one against a projected one not.
     */
    public boolean DoesDatasetsBelongsToSameProjection(FileDetails FirstFileDetailsObject, FileDetails SecondFileDetailsObject) {
        // Both files are reopened by path. If either cannot be opened the error is printed and the
        // answer is false, and the first dataset is released when only the second fails.
        gdal.AllRegister();
        Dataset mDataset = gdal.Open(FirstFileDetailsObject.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        if (mDataset == null) {
            if(debug_flag){System.out.println("GDALOpen failed - " + gdal.GetLastErrorNo());}
            System.err.println(gdal.GetLastErrorMsg());
            return false;
        }
        Dataset pDataset = gdal.Open(SecondFileDetailsObject.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        if (pDataset == null) {
            if(debug_flag){System.out.println("GDALOpen failed - " + gdal.GetLastErrorNo());}
            System.err.println(gdal.GetLastErrorMsg());
            mDataset.delete();
            return false;
        }
        // The WKT strings are read into SpatialReference objects before the datasets are released,
        // so the comparison needs no open dataset.
        SpatialReference mSRS = new SpatialReference(mDataset.GetProjection());
        SpatialReference pSRS = new SpatialReference(pDataset.GetProjection());
        mDataset.delete();
        pDataset.delete();
        if (debug_flag) {
            System.out.println(FirstFileDetailsObject.getFileObject().getName() + " => Projection => " + mSRS.GetAttrValue("PROJECTION"));
        }
        if (debug_flag) {
            System.out.println(SecondFileDetailsObject.getFileObject().getName() + " => Projection => " + pSRS.GetAttrValue("PROJECTION"));
        }
        // Objects.equals treats two missing PROJECTION names as equal and a null against a name as
        // different.
        if (Objects.equals(mSRS.GetAttrValue("PROJECTION"), pSRS.GetAttrValue("PROJECTION"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests whether the PAN footprint lies inside the MX footprint, allowing a tolerance of
     * offset_pixels PAN pixels at every edge. Either file failing to open gives false.
     */
    public boolean DoesDatasetsBelongsToSameArea(FileDetails MxFileDetailsObject, FileDetails PanFileDetailsObject) {
        // The tolerance is counted in PAN pixels and turned into map units below.
        int offset_pixels = 4;
        gdal.AllRegister();
        Dataset mDataset = gdal.Open(MxFileDetailsObject.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        if (mDataset == null) {
            if(debug_flag){System.out.println("GDALOpen failed - " + gdal.GetLastErrorNo());}
            System.err.println(gdal.GetLastErrorMsg());
            return false;
        }
        Driver mDriver = mDataset.GetDriver();
        if (debug_flag)
        {
        System.out.println("Driver: " + mDriver.getShortName() + "/" + mDriver.getLongName());
        }
        Dataset pDataset = gdal.Open(PanFileDetailsObject.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        if (pDataset == null) {
            if(debug_flag){System.out.println("GDALOpen failed - " + gdal.GetLastErrorNo());}
            System.err.println(gdal.GetLastErrorMsg());
            mDataset.delete();
            return false;
        }
        Driver pDriver = pDataset.GetDriver();
        if (debug_flag)
        {
        System.out.println("Driver: " + pDriver.getShortName() + "/" + pDriver.getLongName());
        }
        double[] adfGeoTransform = new double[6];
        // Only the PAN geotransform sets the tolerance, so it scales with the finer pixel size.
        pDataset.GetGeoTransform(adfGeoTransform);
        double[] ul_Mlatlong = new double[2];
        double[] ul_Platlong = new double[2];
        double[] lr_Mlatlong = new double[2];
        double[] lr_Platlong = new double[2];
        // For a north-up PAN with 2.5-unit pixels, the transform entries are 2.5 and -2.5, so
        // long_offset is 10 and lat_offset is -10.
        double long_offset = offset_pixels * adfGeoTransform[1];
        double lat_offset = offset_pixels * adfGeoTransform[5];
        if(debug_flag){System.out.println("Longitude Offset = " + long_offset);}
        if(debug_flag){System.out.println("Latitude Offset = " + lat_offset);}
        // Pixel (0,0) maps to the outer upper-left corner. Index 1 holds X (easting or longitude)
        // and index 0 holds Y.
        ul_Mlatlong = GetCornerWithGDALDataset(mDataset, 0, 0);
        ul_Platlong = GetCornerWithGDALDataset(pDataset, 0, 0);
        if(debug_flag){System.out.println("Upper Left Corner LatLongs L3FileDetailsObject: " + Arrays.toString(ul_Mlatlong));}
        if(debug_flag){System.out.println("Upper Left Corner LatLongs L4FileDetailsObject: " + Arrays.toString(ul_Platlong));}
        // Using (XSize, YSize) rather than size minus one gives the outer lower-right corner of
        // the last pixel, not its centre.
        lr_Mlatlong = GetCornerWithGDALDataset(mDataset, mDataset.GetRasterXSize(), mDataset.GetRasterYSize());
        lr_Platlong = GetCornerWithGDALDataset(pDataset, pDataset.GetRasterXSize(), pDataset.GetRasterYSize());
        if(debug_flag){System.out.println("Lower Right Corner LatLongs L3FileDetailsObject: " + Arrays.toString(lr_Mlatlong));}
        if(debug_flag){System.out.println("Lower Right Corner LatLongs L4FileDetailsObject: " + Arrays.toString(lr_Platlong));}
        // Both datasets are closed once the corners are known; the checks below use only those.
        mDataset.delete();
        pDataset.delete();
        // In effect each test allows the PAN edge to pass the MX edge by up to the offset.
        // Example: MX left X 500000, PAN left X 499992, and 499992 + 10 is at least 500000, so it
        // passes. A PAN left X of 499985 gives 499995 and fails.
        if ((ul_Platlong[1] >= ul_Mlatlong[1]) || (ul_Platlong[1] + long_offset >= ul_Mlatlong[1])) {
            // With lat_offset at -10, the top test reduces to PAN top Y being at most MX top Y
            // plus 10.
            if ((ul_Platlong[0] <= ul_Mlatlong[0]) || (ul_Platlong[0] + lat_offset <= ul_Mlatlong[0])) {
                // The right edge may reach up to 10 units past the MX right edge.
                if ((lr_Platlong[1] <= lr_Mlatlong[1]) || (lr_Platlong[1] - long_offset <= lr_Mlatlong[1])) {
                    // With lat_offset negative, subtracting it adds 10, so the PAN bottom may sit
                    // up to 10 units below the MX bottom.
                    if ((lr_Platlong[0] >= lr_Mlatlong[0]) || (lr_Platlong[0] - lat_offset >= lr_Mlatlong[0])) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Applies the dataset's affine geotransform to pixel position (x, y) and returns {Y, X}.
     * Example: a transform of {500000, 2.5, 0, 2000000, 0, -2.5} at x=100, y=40 gives X = 500250
     * and Y = 1999900.
     */
    static double[] GetCornerWithGDALDataset(Dataset hDataset, double x, double y) {
        double[] latlong = new double[2];

        double[] adfGeoTransform = new double[6];

        // The transform is read fresh on each call, so the dataset must still be open when this
        // runs.
        hDataset.GetGeoTransform(adfGeoTransform);
        latlong[1] = adfGeoTransform[0] + adfGeoTransform[1] * x + adfGeoTransform[2] * y;
        latlong[0] = adfGeoTransform[3] + adfGeoTransform[4] * x + adfGeoTransform[5] * y;

        return latlong;
    }

    /**
     * Compares the sample type of band 1 in each file and returns false if either file cannot be
     * opened.
     */
    public boolean DoesDatasetsBelongsToSameDataType(FileDetails FirstFileDetailsObject, FileDetails SecondFileDetailsObject) {
        gdal.AllRegister();
        Dataset mDataset = gdal.Open(FirstFileDetailsObject.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        if (mDataset == null) {
            if(debug_flag){System.out.println("GDALOpen failed - " + gdal.GetLastErrorNo());}
            System.err.println(gdal.GetLastErrorMsg());
            return false;
        }
        Dataset pDataset = gdal.Open(SecondFileDetailsObject.getAbsoluteFileName(), gdalconstConstants.GA_ReadOnly);
        if (pDataset == null) {
            if(debug_flag){System.out.println("GDALOpen failed - " + gdal.GetLastErrorNo());}
            System.err.println(gdal.GetLastErrorMsg());
            mDataset.delete();
            return false;
        }
        // Only band 1 is examined, so other MX bands may differ in type without being noticed
        // here.
        int MxDataType = mDataset.GetRasterBand(1).getDataType();
        int PanDataType = pDataset.GetRasterBand(1).getDataType();

        mDataset.delete();
        pDataset.delete();
        if (debug_flag) {
            System.out.println(FirstFileDetailsObject.getFileObject().getName() + " => DataType => "
                    + MxDataType + " -> " + gdal.GetDataTypeName(MxDataType));
        }
        if (debug_flag) {
            System.out.println(SecondFileDetailsObject.getFileObject().getName() + " => DataType => "
                    + PanDataType + " -> " + gdal.GetDataTypeName(PanDataType));
        }

        // Equal type codes always give equal names, so comparing names here matches comparing the
        // codes.
        if (gdal.GetDataTypeName(MxDataType).equals(gdal.GetDataTypeName(PanDataType))) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Checks that the output's folder accepts new files by creating a fixed-name probe there,
     * writing three bytes and deleting it. FusedDatasetFile must already hold a file object, since
     * its parent names the folder.
     */
    public boolean checkWhetherOutputDirectoryIsSuitableForFileCreation() {
        File tempfileObject = new File(new String(FusedDatasetFile.getFileObject().getParent() + File.separator + "D@W.txt"));
        // Registering deleteOnExit before creating the probe means the JVM still removes it at
        // exit if a later step fails.
        tempfileObject.deleteOnExit();
        RandomAccessFile tempfile = null;
        try {
            // Mode "rw" creates the file if it is missing. A folder without write permission
            // throws here and takes the refusal path.
            tempfile = new RandomAccessFile(tempfileObject, "rw");
            // The bytes are written so that a folder that allows creation but rejects writes is
            // also refused.
            tempfile.write(1);
            tempfile.write(2);
            tempfile.write(3);
            tempfile.close();
        } catch (IOException e) {
            // A failed write still closes the probe, so it can be removed at exit.
            try { if (tempfile != null) tempfile.close(); } catch (IOException closeFailure) { }
            JOptionPane.showMessageDialog(null, "Given Output Directory : " + FusedDatasetFile.getFileObject().getParent()
                    + "\nis not Suitable for File Creation", "Output Directory is not Suitable for File Creation", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // On success the probe is removed at once. A failed delete is left to the exit-time
        // cleanup.
        tempfileObject.delete();
        return true;
    }

    /**
     * Reads an image from a fixed local path and prints each pixel's packed ARGB int, one image
     * row per output line with comma separators. Any failure is printed as a stack trace.
     */
    public void dumpIConImageFile() {
        try {
            File file1 = new File("C:\\Users\\jdoe\\Desktop\\nrsclogo.jpg");
            BufferedImage bimage = ImageIO.read(file1);
            if(debug_flag){System.out.println("logo width, height = " + bimage.getWidth() + " , " + bimage.getHeight());}
            // With the scan size equal to the width, pixel (row i, column j) is at index i*width +
            // j. In a 2x2 image, row 1 is at indices 2 and 3.
            int[] dataBuffInt = bimage.getRGB(0, 0, bimage.getWidth(), bimage.getHeight(), null, 0, bimage.getWidth());
            for (int i = 0; i < bimage.getHeight(); i++) {
                int k = i * bimage.getWidth();
                int l = k + bimage.getWidth();
                for (int j = k; j < l; j++) {
                    System.out.print(dataBuffInt[j]);
                    System.out.print(", ");
                }
                System.out.println("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Switches to Nimbus if it is installed, and otherwise keeps the default look and feel.
        // Any failure is logged at SEVERE and startup goes on.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(FUSIONJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(FUSIONJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(FUSIONJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(FUSIONJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The frame is built and shown on the event dispatch thread, where all the
                // handlers above also run.
                new FUSIONJFrame().setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton FUSIONDatasetButton;
    private javax.swing.JTextField FusedDatasetFileTextField;
    private javax.swing.JLabel FusionTechniqueLabel;
    /**
     * The item text is read back as the technique name both on each change and at Generate.
     */
    private javax.swing.JComboBox<String> FusionTypeComboBox;
    private javax.swing.JPanel FusionTypePanel;
    private javax.swing.JButton GenerateFusedDatasetButton;
    private javax.swing.JButton HelpNDisclaimerButton;
    private javax.swing.JPanel InputSelectionPanel;
    private javax.swing.JButton MXDatasetButton;
    private javax.swing.JTextField MXDatasetFileTextField;
    private javax.swing.JLabel MXDatasetLabel;
    private javax.swing.JLabel OutputDatasetLabel;
    private javax.swing.JPanel OutputSelectionPanel;
    private javax.swing.JButton PANDatasetButton;
    private javax.swing.JTextField PANDatasetFileTextField;
    private javax.swing.JLabel PANDatasetLabel;
    private javax.swing.JPanel ProgresPanel;
    /**
     * Reset to 0..100 at each Generate press and passed to the worker, which is the only thing
     * that moves it afterwards.
     */
    private javax.swing.JProgressBar ProgressBar;
    private javax.swing.JLabel VersionLabel;
    private javax.swing.JLabel url_BHUVANLabel;
    private javax.swing.JLabel url_NRSCLabel;
    // End of variables declaration//GEN-END:variables
}
