/*
 * Drives the main window end to end: each test builds a frame on the event dispatch thread and
 * reaches its private components by field name through SwingDialogs.component. It clicks buttons
 * without waiting, so that the modal dialogs they open don't block the test thread, then finds
 * those dialogs by title and answers them from the test thread. Rasters come from TestRasters in a
 * per-test temporary directory. The frame field is shared with closeFrame, which disposes
 * whichever frame a test created or found.
 */
package fusion;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window, driven through its buttons and the dialogs that they open. */
class FUSIONJFrameTest {

    /**
     * JUnit gives each test a fresh empty directory, so names like fused.tif never collide between
     * tests and dir.list() sees only this test's files.
     */
    @TempDir
    File dir;

    /**
     * Set by newFrame or by the search in startShowsTheMainWindow; it stays null if a test fails
     * before that, which closeFrame allows for.
     */
    FUSIONJFrame frame;

    @AfterEach
    void closeFrame() throws Exception {
        if (frame != null) {
            // Disposing on the dispatch thread and waiting keeps this window out of
            // Frame.getFrames and Window.getWindows in the next test.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    private FUSIONJFrame newFrame() throws Exception {
        // The frame is built on the dispatch thread; invokeAndWait returns nothing, so the holder
        // carries the instance out of the lambda.
        AtomicReference<FUSIONJFrame> created = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> created.set(new FUSIONJFrame()));
        frame = created.get();
        return frame;
    }

    private <T> T component(String name, Class<T> type) throws Exception {
        // A renamed or missing field makes the reflective lookup throw, which fails the test
        // rather than returning null.
        return SwingDialogs.component(frame, name, type);
    }

    /** Clicks later on the event dispatch thread, since the click opens a modal dialog. */
    private void click(String button) throws Exception {
        JButton target = component(button, JButton.class);
        // invokeAndWait would not return until the modal dialog closed, and only the test thread
        // closes it, so the click is queued; callers then wait for the dialog with
        // SwingDialogs.waitFor.
        SwingUtilities.invokeLater(target::doClick);
    }

    /** Picks the file in the file dialog with this title. */
    private static void choose(String title, File file) throws Exception {
        // Setting and approving the chooser on the dispatch thread closes it as if the user had
        // picked the file and pressed the approve button.
        JDialog dialog = SwingDialogs.waitFor(title, 30);
        JFileChooser chooser = SwingDialogs.find(dialog, JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private String text(String field) throws Exception {
        JTextField target = component(field, JTextField.class);
        AtomicReference<String> text = new AtomicReference<>();
        // Reading on the dispatch thread sees the text after any handler queued before this call
        // has run.
        SwingUtilities.invokeAndWait(() -> text.set(target.getText()));
        return text.get();
    }

    @Test
    void startShowsTheMainWindow() throws Exception {
        // main shows its window asynchronously, so the loop polls every 100 ms for up to 30 s for
        // a showing FUSIONJFrame.
        FUSION.main(new String[0]);
        long end = System.currentTimeMillis() + 30000;
        while (frame == null && System.currentTimeMillis() < end) {
            for (Frame shown : Frame.getFrames()) {
                if (shown instanceof FUSIONJFrame && shown.isShowing()) {
                    // Assigning the field also hands the found window to closeFrame.
                    frame = (FUSIONJFrame) shown;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(frame);
        assertEquals("Image Fusion Tool", frame.getTitle());
        assertNotNull(frame.getIconImage());
        JComboBox<?> techniques = component("FusionTypeComboBox", JComboBox.class);
        String[] items = new String[techniques.getItemCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(techniques.getItemAt(i));
        }
        // The comparison is by position and by text, through String.valueOf, so both order and
        // labels of the five techniques are fixed.
        assertArrayEquals(new String[] {"HPF", "SVR", "Brovey", "IHS", "YIQ"}, items);
        for (String field : new String[] {"PANDatasetFileTextField", "MXDatasetFileTextField", "FusedDatasetFileTextField"}) {
            // All three path fields start empty and read-only, so paths can only enter through the
            // choosers.
            assertEquals("", text(field));
            assertFalse(component(field, JTextField.class).isEditable());
        }
        assertEquals(0, component("ProgressBar", JProgressBar.class).getValue());
    }

    @Test
    void helpAndDisclaimerShowsTheHelpText() throws Exception {
        newFrame();
        click("HelpNDisclaimerButton");
        JDialog help = SwingDialogs.waitFor("Help & Disclaimer", 30);
        String text = SwingDialogs.find(help, JTextArea.class).getText();
        // The text is split by plain newline characters, with "Disclaimer" on a line of its own.
        assertTrue(text.startsWith("Help\nThis utility is for creating Fused output product"));
        assertTrue(text.contains("\nDisclaimer\n"));
        SwingDialogs.press(help, "OK");
    }

    @Test
    void webLinksIgnoreABrowserThatCannotOpen() throws Exception {
        newFrame();
        for (String link : new String[] {"url_NRSCLabel", "url_BHUVANLabel"}) {
            // Dispatching MOUSE_CLICKED with a click count of 1 runs the label's listener
            // synchronously inside invokeAndWait, so any exception it let through would fail the
            // test here.
            JLabel label = component(link, JLabel.class);
            // Runs the click handler; a failure to browse must not escape it.
            SwingUtilities.invokeAndWait(() -> label.dispatchEvent(
                    new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        }
    }

    @Test
    void outputFileGetsTifAndAnExistingFileIsReplacedOnlyOnYes() throws Exception {
        newFrame();
        click("FUSIONDatasetButton");
        // A name without an extension is stored and shown as fused.tif, as an absolute path.
        choose("Select Output Fused File", new File(dir, "fused"));
        assertEquals(new File(dir, "fused.tif").getAbsolutePath(), text("FusedDatasetFileTextField"));
        assertEquals(new File(dir, "fused.tif"), frame.FusedDatasetFile.getFileObject());

        File existing = new File(dir, "existing.tif");
        // createNewFile returns false if the file already exists; in the fresh directory it must
        // create it.
        assertTrue(existing.createNewFile());
        click("FUSIONDatasetButton");
        choose("Select Output Fused File", existing);
        JDialog confirm = SwingDialogs.waitFor("Confirm Save As", 30);
        // No clears both the field and the stored file, instead of keeping the earlier fused.tif
        // choice.
        SwingDialogs.press(confirm, "No");
        assertEquals("", text("FusedDatasetFileTextField"));
        assertNull(frame.FusedDatasetFile.getFileObject());

        click("FUSIONDatasetButton");
        choose("Select Output Fused File", existing);
        SwingDialogs.press(SwingDialogs.waitFor("Confirm Save As", 30), "Yes");
        assertEquals(existing.getAbsolutePath(), text("FusedDatasetFileTextField"));
        assertTrue(existing.exists());
        // Yes keeps the path, and the directory still holds only existing.tif: choosing an output
        // neither deletes the file nor creates fused.tif.
        assertArrayEquals(new String[] {"existing.tif"}, dir.list());
    }

    /** Runs testDatasetFile, which must refuse the file with the dialog of this title. */
    private void assertRefused(File file, int requiredBands, String title) throws Exception {
        // A refusal shows a modal dialog before testDatasetFile returns false, so the call runs on
        // a common-pool thread while the test thread checks the message names the file's absolute
        // path, presses OK, and then expects false within 30 s.
        CompletableFuture<Boolean> accepted = CompletableFuture.supplyAsync(() -> frame.testDatasetFile(TestRasters.details(file), requiredBands));
        JDialog refusal = SwingDialogs.waitFor(title, 30);
        assertTrue(SwingDialogs.message(refusal).contains(file.getAbsolutePath()));
        SwingDialogs.press(refusal, "OK");
        assertFalse(accepted.get(30, TimeUnit.SECONDS));
    }

    @Test
    void testDatasetFileAcceptsPanAndMxAndRefusesOtherBandCountsAndTypes() throws Exception {
        newFrame();
        File pan = TestRasters.pan(dir, TestRasters.PAN);
        File mx = TestRasters.mx(dir);
        // Two UInt16 bands: refused as PAN, which needs 1 band, and as MX, which needs 3, under
        // different titles.
        File twoBands = TestRasters.write(new File(dir, "two.tif"), gdalconstConstants.GDT_UInt16, 8, 8, 2, TestRasters.ORIGIN_X, TestRasters.ORIGIN_Y, 4, TestRasters.TEXTURE);
        // One band of Byte samples, which has the right band count but is refused for its type.
        File bytes = TestRasters.write(new File(dir, "byte.tif"), gdalconstConstants.GDT_Byte, 8, 8, 1, TestRasters.ORIGIN_X, TestRasters.ORIGIN_Y, 1, (band, x, y) -> x + y);

        assertTrue(frame.testDatasetFile(TestRasters.details(pan), 1));
        assertTrue(frame.testDatasetFile(TestRasters.details(mx), 3));
        assertRefused(twoBands, 1, "Source Dataset is Multi Band");
        assertRefused(twoBands, 3, "Less No Bands in Source File");
        assertRefused(bytes, 1, "Unsupported Data Type");
        File text = new File(dir, "text.tif");
        java.nio.file.Files.write(text.toPath(), "not a raster".getBytes("US-ASCII"));
        FileDetails unreadable = TestRasters.details(text);
        // Called straight from the test thread, so a dialog here would block the test; an
        // unreadable file is refused without one and leaves the file object null.
        assertFalse(frame.testDatasetFile(unreadable, 1));
        assertNull(unreadable.getFileObject());
    }

    @Test
    void panAndMxSelectButtonsShowAcceptedFilesAndRefuseOthers() throws Exception {
        newFrame();
        File pan = TestRasters.pan(dir, TestRasters.PAN);
        File mx = TestRasters.mx(dir);
        click("PANDatasetButton");
        choose("Select PAN Dataset File", pan);
        assertEquals(pan.getAbsolutePath(), text("PANDatasetFileTextField"));
        click("MXDatasetButton");
        choose("Select MX Dataset File", mx);
        assertEquals(mx.getAbsolutePath(), text("MXDatasetFileTextField"));

        click("PANDatasetButton");
        // Swapping the inputs: the 4-band MX is refused as PAN and the 1-band PAN as MX, and each
        // refusal clears the field and the stored file.
        choose("Select PAN Dataset File", mx);
        SwingDialogs.press(SwingDialogs.waitFor("Source Dataset is Multi Band", 30), "OK");
        assertEquals("", text("PANDatasetFileTextField"));
        assertNull(frame.PANDatasetFile.getFileObject());
        click("MXDatasetButton");
        choose("Select MX Dataset File", pan);
        SwingDialogs.press(SwingDialogs.waitFor("Less No Bands in Source File", 30), "OK");
        assertEquals("", text("MXDatasetFileTextField"));
        assertNull(frame.MXDatasetFile.getFileObject());
    }

    @Test
    void generateChecksPassAMatchingPairAndRefuseOtherProjectionsAreasAndTypes() throws Exception {
        newFrame();
        FileDetails mx = TestRasters.details(TestRasters.mx(dir));
        FileDetails pan = TestRasters.details(TestRasters.pan(dir, TestRasters.PAN));
        // Same size as the PAN but 100 m east of the MX origin; the MX is 32 x 4 = 128 m wide, so
        // this raster reaches 196 m and leaves the MX.
        FileDetails outside = TestRasters.details(TestRasters.write(new File(dir, "outside.tif"), gdalconstConstants.GDT_UInt16, 96, 96, 1,
                TestRasters.ORIGIN_X + 100, TestRasters.ORIGIN_Y - 16, 1, TestRasters.PAN));
        // The usual PAN grid in Int16, so only the data type differs from the pair that passes.
        FileDetails signed = TestRasters.details(TestRasters.write(new File(dir, "signed.tif"), gdalconstConstants.GDT_Int16, 96, 96, 1,
                TestRasters.ORIGIN_X + 16, TestRasters.ORIGIN_Y - 16, 1, TestRasters.PAN));
        // Latitude/longitude files have no PROJECTION node.
        FileDetails firstGeographic = TestRasters.geographic(new File(dir, "first.tif"));
        FileDetails secondGeographic = TestRasters.geographic(new File(dir, "second.tif"));

        assertTrue(frame.DoesDatasetsBelongsToSameProjection(mx, pan));
        // Two geographic files match each other, but a geographic and a projected file don't match
        // in either order.
        assertTrue(frame.DoesDatasetsBelongsToSameProjection(firstGeographic, secondGeographic));
        assertFalse(frame.DoesDatasetsBelongsToSameProjection(firstGeographic, mx));
        assertFalse(frame.DoesDatasetsBelongsToSameProjection(mx, secondGeographic));
        assertTrue(frame.DoesDatasetsBelongsToSameArea(mx, pan));
        assertTrue(frame.DoesDatasetsBelongsToSameDataType(mx, pan));
        assertFalse(frame.DoesDatasetsBelongsToSameArea(mx, outside));
        assertFalse(frame.DoesDatasetsBelongsToSameDataType(mx, signed));
    }

    @Test
    void generateRefusesWithTheDialogOfTheFirstFailingCheck() throws Exception {
        newFrame();
        click("GenerateFusedDatasetButton");
        // With nothing chosen, the first failing check is the missing MX file.
        SwingDialogs.press(SwingDialogs.waitFor("MX Dataset File is null", 30), "OK");

        // Setting names directly skips the choosers' testDatasetFile, so the out-of-area PAN
        // reaches Generate's area check, which must refuse before fused.tif is written.
        frame.MXDatasetFile.setFileName(TestRasters.mx(dir).getAbsolutePath());
        frame.PANDatasetFile.setFileName(TestRasters.write(new File(dir, "outside.tif"), gdalconstConstants.GDT_UInt16, 96, 96, 1,
                TestRasters.ORIGIN_X + 100, TestRasters.ORIGIN_Y - 16, 1, TestRasters.PAN).getAbsolutePath());
        frame.FusedDatasetFile.setFileName(new File(dir, "fused.tif").getAbsolutePath());
        click("GenerateFusedDatasetButton");
        SwingDialogs.press(SwingDialogs.waitFor("PAN Datasets Doesn't fall inside MX Dataset", 30), "OK");
        assertFalse(new File(dir, "fused.tif").exists());
    }

    @Test
    void generateFusedDatasetMakesTheOutputOfTheChosenTechnique() throws Exception {
        newFrame();
        File pan = TestRasters.pan(dir, TestRasters.PAN);
        File mx = TestRasters.mx(dir);
        File output = new File(dir, "fused.tif");
        click("PANDatasetButton");
        choose("Select PAN Dataset File", pan);
        click("MXDatasetButton");
        choose("Select MX Dataset File", mx);
        click("FUSIONDatasetButton");
        choose("Select Output Fused File", output);
        JComboBox<?> techniques = component("FusionTypeComboBox", JComboBox.class);
        // Brovey is selected on the dispatch thread before Generate is clicked.
        SwingUtilities.invokeAndWait(() -> techniques.setSelectedItem("Brovey"));
        click("GenerateFusedDatasetButton");

        // The fusion runs in the background; up to 600 s are allowed for its closing dialog.
        JDialog over = SwingDialogs.waitFor("Output Fused File Creation Over", 600);
        SwingDialogs.press(over, "OK");
        JButton generate = component("GenerateFusedDatasetButton", JButton.class);
        long end = System.currentTimeMillis() + 30000;
        // The button may be re-enabled after the dialog is answered, so this polls for up to 30 s.
        while (!generate.isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(generate.isEnabled());
        assertEquals("", text("FusedDatasetFileTextField"));
        // After a successful run the field is cleared and the product has three bands.
        assertEquals(3, TestRasters.read(output).length);
    }
}
